package com.elnotec.sdk.actions;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.system.logging.Logger2;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an action that requires a dwell time in the trigger for it to fire.
 *
 */
public final class DwellAction extends EntryAction
{
    // region INSTANCE VARS ------------------------------------------------------------------------

    /**
     * How long the trigger area needs to be dwelt in in order to be fired.
     */
    private long requiredDwellSeconds;

    HashMap<String, Runnable> pendingRunnables = new HashMap<>();
    private String pendingId;

    // end region ----------------------------------------------------------------------------------

    // region INSTANCE METHODS ---------------------------------------------------------------------

    /**
     * Attempts to construct a DwellAction from a JSONObject.
     *
     * @param actionJson JSONObject containing the JSON used to create this DwellAction.
     * @throws JSONException If there are any problems with the given JSON.
     */
    public DwellAction(@NonNull JSONObject actionJson)
      throws JSONException
    {
        // super constructor
        super(actionJson);

        // Given in seconds. For example, 300 schedules the callback 300 * 1000 = 300000 ms after
        // entry.
        this.requiredDwellSeconds = actionJson.getLong("required_dwell");
    }

    /**
     * Try to fire this DwellAction with the given RegionEvent.
     *
     * @param event   The RegionEvent being used to try and fire this DwellAction.
     * @param action  The callback to run when the dwell completes.
     * @return Whether or not the event was handled.
     */
    @Override
    public final boolean tryFire(RegionEvent event, final Runnable action)
    {
        // This is EntryAction's region match, so region ids must be upper case. An entry also
        // fails while another listed region is inside.
        if (super.matchesSignal(event))
        {
            // On ENTRY or PLACE the callback is stored under a new id and a DwellRunnable for that id is
            // posted to run requiredDwell seconds later. On EXIT the pending callback is replaced with a no-op.

            switch(event.eventType) {
                case PLACE:
                case ENTRY:

                    // Returns true even when inactive, even though nothing is scheduled in that
                    // case.
                    if (isActive())
                    {
                        Logger2.debug("dwell action runnable scheduled");
                        // Every entry gets a fresh id, so an earlier entry that is still pending
                        // keeps its own stored callback.
                        pendingId = UUID.randomUUID().toString();

                        pendingRunnables.put(pendingId, action);

                        // the Handler posts to the Looper of the calling thread
                        new Handler().postDelayed(new DwellRunnable(this, pendingId), (this.requiredDwellSeconds * 1000L));
                    }
                    return true;

                case EXIT:
                    Runnable noOp = new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("empty runnable for aborted dwell action");
                            return;
                        }
                    };

                    // replace every pending one on exit with a no-op
                    for (String id : pendingRunnables.keySet()) {
                        pendingRunnables.put(id, noOp);
                    }

                    return true;
            }
        }

        // the signal didn't match or the event type isn't handled
        return false;
    }

    // end region ----------------------------------------------------------------------------------

}
