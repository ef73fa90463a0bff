package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.beacons.PublicBeacon;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.regions.wifi.WifiRegion;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an action triggered by exiting a defined region.
 */
public final class ExitAction
  extends Action
{
    // region INSTANCE METHODS ---------------------------------------------------------------------

    /**
     * Attempts to constructs an ExitAction from a JSONObject.
     *
     * @param actionJson JSONObject containing the JSON used to create this ExitAction.
     * @throws JSONException If there are any problems with the given JSON.
     */
    public ExitAction(@NonNull JSONObject actionJson)
      throws JSONException
    {
        // super constructor first
        super(actionJson);
    }

    /**
     * Determines whether a RegionEvent is an EXIT event.
     *
     * @param event RegionEvent to check.
     * @return Whether or not this RegionEvent is an EXIT event.
     */
    @Override
    public final boolean isTriggeredBy(RegionEvent event)
    {
        return event.eventType == SignalEventType.EXIT;
    }

  /**
   * Convenient method to determine if this ExitAction matches a given RegionEvent. Matching is meant
   * to be done here instead of ActionManager because every ExitAction manages the matching to its
   * own RegionEvents.
   *
   * @param event The RegionEvent to check if it matches this ExitAction.
   * @return A boolean indicating whether the given RegionEvent matches this ExitAction
   */
  @Override
  public final boolean matchesSignal(RegionEvent event)
  {
    // Each signal type uses its own match rule. Any type not listed below, such as PLACE, never
    // matches.
    boolean matches = false;

    switch (event.signal.getOriginType())
    {
      case BEACON:
        PublicBeacon publicBeacon = (PublicBeacon) event.signal;
        Logger2.debug("Exit Action " + this.description);

        // true once a region id matches the beacon
        boolean matchesIds = false;
        // stays true unless a matching beacon's region is inside
        boolean outside = true;
        // true if it were inside and then exited
        boolean matchedExit = false;

        // only if active
        if (super.isActive())
        {
          for (String id : regionIds)
          {
            // Beacon ids are compared exactly, without upper-casing, unlike the wifi ssid.
            if (id.equals(publicBeacon.id))
            {
              matchesIds = true;
              Logger2.debug("   matches beacon " + id);

              // The beacon's iBeacon region id, rather than the action id, is used for the inside
              // and flagged checks.
              PublicBeacon beacon = BeaconRegistry.getInstance().findById(id);
              if (beacon != null)
              {
                if (RegionManager.getInstance().isInside(beacon.ibeacon.getRegionId()))
                {
                  Logger2.debug("   inside region " + beacon.ibeacon.getRegionId() + " that matches exit action " + this.description);
                  // Still inside one matching region means this is not an exit, so the loop stops
                  // here.
                  outside = false;
                  break;
                }
                else if (RegionManager.getInstance().isRegionFlagged(beacon.ibeacon.getRegionId()))
                {
                  Logger2.debug("   have been inside region " + beacon.ibeacon.getRegionId() + " that matches exit action " + this.description);
                  matchedExit = true;
                }
              }
              else
                Logger2.warn("Matching beacon is null!");
            }
          }

          Logger2.debug("   beacon match: " + matchesIds + " outside all regions: " + outside + " have been inside matching: " + matchedExit);
          // Three conditions must all hold: the beacon matched, no matching region is inside, and
          // one was inside before (flagged).
          if (matchesIds && outside && matchedExit)
          {
            matches = true;
          }
        }
        break;

      case GEOFENCE:
        GeofenceRegion geoRegion = (GeofenceRegion) event.signal;
        matches = this.matchesGeofence(geoRegion);
        break;

      case WIFI:
        WifiRegion wifiRegion = (WifiRegion) event.signal;
        matches = this.matchesWifi(wifiRegion);
        break;
    }

    return matches;
  }

  @Override
  public final boolean isEnabled()
  {
    return true;
  }

  private boolean matchesWifi(WifiRegion region)
  {
    // if were an exit event
    if (super.isActive())
    {
      // if were not inside the region, fire
      for (String id : regionIds)
      {
        // check if were inside
        if (RegionManager.getInstance().isInside(id))
        {
          return false;
        }
      }

      // The ssid is upper-cased to match, so listed wifi ids must be upper case.
      String wifiId = region.ssid.toUpperCase();
      if (regionIds.contains(wifiId))
      {
        Logger2.debug("   matches wifi " + wifiId + " should fire");
        return true;
      }
    }

    return false;
  }

  private boolean matchesGeofence(@NonNull GeofenceRegion geoRegion)
  {
    // false by default
    boolean matchesRegion = false;
    boolean matchingRegionOut = false;
    // true if it were inside and then exited
    boolean matchedExit = false;

    // if were an exit event
    if (super.isActive())
    {
      // iterate over region ids, if we've matched one and none are inside then its true
      for (String id : regionIds)
      {
        // inside a matching region, so this is no exit
        if (RegionManager.getInstance().isInside(id))
        {
          return false;
        }
        else
        {
          // we're outside the matching region
          if (RegionManager.getInstance().isRegionFlagged(id))
          {
            // and we were inside the matching region
            matchingRegionOut = true;
          }
        }
      }

      // The geofence id is compared exactly as given.
      if (regionIds.contains(geoRegion.id))
      {
        matchesRegion = true;
        Logger2.debug("   matches georegion " + geoRegion.id + " should fire");
      }
      else
        Logger2.debug("   doesn't match any georegions");
    }

    matchedExit = matchesRegion && matchingRegionOut;

    return matchedExit;
  }

  @Override
  public final void reset()
  {
    // call super implementation
    super.reset();
  }
}
