package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.places.PlaceAction;
import com.elnotec.sdk.beacons.PublicBeacon;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.regions.wifi.RegionMonitor;
import com.elnotec.sdk.regions.wifi.WifiRegion;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires on entering one of its regions, but only when no other listed region is already occupied.
 */
public class EntryAction extends Action
{

  public EntryAction(@NonNull JSONObject actionJson)
    throws JSONException
  {
    // super constructor
    super(actionJson);
  }

  /**
   * Determines whether a RegionEvent is an ENTRY event.
   *
   * @param event RegionEvent to check.
   * @return Whether or not this RegionEvent is an ENTRY event.
   */
  @Override
  public final boolean isTriggeredBy(RegionEvent event)
  {
    return event.eventType == SignalEventType.ENTRY;
  }

  // end region ----------------------------------------------------------------------------------

  // region SIGNAL MATCHING ----------------------------------------------------------------------

  /**
   * Convenient method to determine if this EntryAction matches a given RegionEvent. Matching is meant
   * to be done here instead of ActionManager because every EntryAction manages the matching to its
   * own RegionEvents.
   *
   * @param event The RegionEvent to check if it matches this EntryAction.
   * @return A boolean indicating whether the given RegionEvent matches this EntryAction
   */
  @Override
  public final boolean matchesSignal(RegionEvent event)
  {
    boolean matches;

    // Signal ids are upper-cased before lookup, so regionIds must hold upper-case values to match.
    switch (event.signal.getOriginType())
    {
      case BEACON:
        PublicBeacon publicBeacon = (PublicBeacon)event.signal;
        Logger2.debug("Entry Action " + this.description);

        matches = this.matchesRegion(publicBeacon.id.toUpperCase());
        break;

      case GEOFENCE:
        GeofenceRegion geoRegion = (GeofenceRegion)event.signal;

        matches = this.matchesRegion(geoRegion.id.toUpperCase());
        break;

      case WIFI:
        WifiRegion wifiRegion = (WifiRegion)event.signal;

        matches = this.matchesRegion(wifiRegion.ssid.toUpperCase());
        break;

      case PLACE:
        // For PLACE signals, the signal itself is a PlaceAction, and its placeId is matched.
        PlaceAction place = (PlaceAction)event.signal;
        matches = this.matchesRegion(place.placeId.toUpperCase());
        break;

      default:
        matches = false;
    }

    return matches;
  }

  @Override
  public final boolean isEnabled()
  {
    return true;
  }

  /**
   * Fires only for the first matching region entered. With regionIds {A, B}, entering A while
   * inside B, or while connected to wifi B, gives false.
   */
  private boolean matchesRegion(String regionId)
  {
    boolean isEntryEvent = false;

    if (regionIds.contains(regionId))
    {
      // no entry if already inside another matching region
      for (String id : regionIds)
      {
        // The region being entered is skipped here, since it may already be marked inside.
        if (!id.equals(regionId))
        {
          // already inside another matching region
          if (RegionManager.getInstance().isInside(id))
          {
            Logger2.debug("   already inside region " + id + " that matches entry action " + this.description);
            return false;
          }
          // already connected to another matching wifi
          else if (RegionMonitor.currentWifi != null && id.equals(RegionMonitor.currentWifi.ssid.toUpperCase()))
          {
            Logger2.debug("   already inside region " + RegionMonitor.currentWifi.ssid + " that matches entry action " + this.description);
            return false;
          }
        }
      }

      Logger2.debug("EntryA -   matches georegion " + regionId + " should fire");
      isEntryEvent = true;
    }
    else
      Logger2.debug("EntryA -   doesn't match the given signal id");

    return isEntryEvent;
  }

  @Override
  public final void reset()
  {
    // call super implementation
    super.reset();
  }
}
