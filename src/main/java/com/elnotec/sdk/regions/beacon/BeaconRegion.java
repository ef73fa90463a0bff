/*
 * Beacon region identified by its uppercased address as id, and by an uppercased UUID_major_minor
 * key for BeaconRegistry lookups. Its JSON comes from the registered beacon when one matches the
 * address.
 */
package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.beacons.Keyed;
import com.elnotec.sdk.beacons.PublicBeacon;
import com.elnotec.system.regions.BaseRegion;

import org.json.JSONObject;

public final class BeaconRegion extends BaseRegion implements Keyed {

  public String address;
  private String cachedId;

  public BeaconRegion(final String proximityUUID, final int major, final int minor, final String address, final boolean seekable) {
    super(proximityUUID, major, minor, seekable);
    id = address.toUpperCase();
    this.address = address.toUpperCase();
  }

  @NonNull
  @Override
  public final String getKey() {
    // The key is built once and cached, then uppercased on each call, so uuid ab12 with major 1
    // and minor 2 returns AB12_1_2.
    if (cachedId == null) {
      cachedId = uuid + "_" + major + "_" + minor;
    }
    return cachedId.toUpperCase();
  }

  @Override
  public final JSONObject toJson() {
    final PublicBeacon beacon = BeaconRegistry.getInstance().findById(address);
    if (beacon != null) {
      return beacon.toPublicJson();
    } else {
      return super.toJson();
    }
  }

}
