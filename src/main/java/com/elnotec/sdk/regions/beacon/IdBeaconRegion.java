/*
 * Region known only by an address, kept uppercased as its id.
 */
package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.regions.BaseRegion;

public final class IdBeaconRegion extends BaseRegion {

  public IdBeaconRegion(final String address) {
    super(address);
    id = address.toUpperCase();
  }

}
