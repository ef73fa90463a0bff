package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.PublicBeacon;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.ble.Proximity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProximityAction
  extends Action
{
    // region INSTANCE VARS ------------------------------------------------------------------------

    /**
     * Proximity to trigger on.
     */
    private Proximity proximity;

    // end region ----------------------------------------------------------------------------------

    // region INSTANCE METHODS ---------------------------------------------------------------------

    /**
     * Attempts to constructs a ProximityAction from a JSONObject.
     *
     * @param actionJson JSONObject containing the JSON used to create this ProximityAction.
     * @throws JSONException If there are any problems with the given JSON.
     */
    public ProximityAction(@NonNull JSONObject actionJson)
      throws JSONException
    {
        // super constructor
        super(actionJson);

        // Any event string other than far, near or immediate leaves the proximity UNKNOWN, which
        // never fires.
        String eventTypeStr = actionJson.getString("event");

        if (eventTypeStr.equalsIgnoreCase("far"))
        {
            this.proximity = Proximity.FAR;
        }
        else if (eventTypeStr.equalsIgnoreCase("near"))
        {
            this.proximity = Proximity.NEAR;
        }
        else if (eventTypeStr.equalsIgnoreCase("immediate"))
        {
            this.proximity = Proximity.IMMEDIATE;
        }
        else
        {
            this.proximity = Proximity.UNKNOWN;
        }
    }

    /**
     * Determines whether a RegionEvent is a PROXIMITY event.
     *
     * @param event RegionEvent to check.
     * @return Whether or not this RegionEvent is a PROXIMITY event.
     */
    @Override
    public final boolean isTriggeredBy(RegionEvent event)
    {
        return event.eventType == SignalEventType.PROXIMITY;
    }

    // end region ----------------------------------------------------------------------------------

    // region SIGNAL MATCHING ----------------------------------------------------------------------

    /**
     * Convenient method to determine if this ProximityAction matches a given RegionEvent. Matching is meant
     * to be done here instead of ActionManager because every ProximityAction manages the matching to its
     * own RegionEvents.
     *
     * @param event The RegionEvent to check if it matches this ProximityAction.
     * @return A boolean indicating whether the given RegionEvent matches this ProximityAction
     */
    @Override
    public final boolean matchesSignal(RegionEvent event)
    {
        boolean matches;

        // Only beacon signals carry a proximity reading, so every other signal type is rejected.
        switch (event.signal.getOriginType())
        {
            // only PublicBeacons are matched for ProximityActions
            case BEACON:
                PublicBeacon publicBeacon = (PublicBeacon)event.signal;
                Logger2.debug("Proximity Action " + this.description);

                if (!super.isActive())
                {
                    matches = false;
                }
                else
                {
                    // check if we match by identifiers
                    String matchingRegionId = null;
                    for (String id : regionIds)
                    {
                        // Beacon ids are compared exactly, case-sensitively, and the first listed
                        // id that matches is used.
                        if (id.equals(publicBeacon.id))
                        {
                            matchingRegionId = id;
                            break;
                        }
                    }

                    if (matchingRegionId != null)
                    {
                        Logger2.debug("   matches beacon " + matchingRegionId);

                        // check if the proximity condition for this action is satisfied
                        boolean fire = (this.proximity != Proximity.UNKNOWN) && (this.proximity.ordinal() >= publicBeacon.ibeacon.getProximity().ordinal());
                        if (fire)
                        {
                            Logger2.debug("   proximity value " + this.proximity + " matches current proximity " + publicBeacon.ibeacon.getProximity() + ", should fire");
                            matches = true;
                        }
                        else
                        {
                            Logger2.debug("   proximity value " + this.proximity + " doesn't match current proximity " + publicBeacon.ibeacon.getProximity());
                            matches = false;
                        }

                    }
                    else
                    {
                        Logger2.debug("   doesn't match any beacons");
                        matches = false;
                    }
                }
                break;

            // other cases are not matched since we're matching beacons only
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

    // end region ----------------------------------------------------------------------------------

}
