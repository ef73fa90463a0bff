package com.elnotec.sdk.actions;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.places.PlaceAction;
import com.elnotec.sdk.beacons.PublicBeacon;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.location.LocationFix;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.wifi.RegionListener;
import com.elnotec.sdk.regions.wifi.RegionMonitor;
import com.elnotec.sdk.regions.wifi.WifiRegion;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.util.Clock;
import com.elnotec.system.exceptions.IncorrectROXIMITYJSON;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the fetched actions in four lists by kind and offers every region event to
 * each of them. It also listens to its own RegionMonitor for wifi scan and connection changes.
 */
public final class ActionManager
  implements RegionListener
{

  // region SINGLETON INSTANCE -------------------------------------------------------------------

  // action manager singleton
  @Nullable
  public static ActionManager instance = null;

  /**
   * Created and started in the constructor, with this manager already registered as a listener.
   */
  public RegionMonitor regionMonitor;

  // region INSTANCE VARS ------------------------------------------------------------------------

  /**
   * Map keyed by UUID; not used by this class.
   */
  @NonNull
  private Map<UUID, Object> idMap;

  /**
   * Proximity actions.
   */
  @NonNull
  private List<ProximityAction> proximityActions;

  @NonNull
  private List<EntryAction> entryActions;

  @NonNull
  private List<ExitAction> exitActions;

  @NonNull
  private List<PlaceAction> placeActions;

  // end region ----------------------------------------------------------------------------------

  // region INSTANCE METHODS ---------------------------------------------------------------------

  protected ActionManager()
  {
    this.idMap = new HashMap<>();

    // Each action lives in exactly one of these lists, chosen by its class. A DwellAction goes
    // into entryActions because it extends EntryAction.
    this.proximityActions = new ArrayList<>();
    this.entryActions = new ArrayList<>();
    this.exitActions = new ArrayList<>();
    this.placeActions = new ArrayList<>();

    this.regionMonitor = new RegionMonitor();
    // The listener is added before start() so that any results delivered once monitoring starts
    // reach this manager.
    regionMonitor.listeners.add(this);
    regionMonitor.start();
  }

  /**
   * Singleton getter for ActionManager.
   *
   * @return The ActionManager singleton.
   */
  public static ActionManager getInstance()
  {
    // Created lazily. The first call also starts wifi monitoring, through the constructor.
    if ( instance == null )
    {
      instance = new ActionManager();
    }

    return instance;
  }

  // end region ----------------------------------------------------------------------------------

  // region FETCHED-ACTION STUFF -----------------------------------------------------------------

  /**
   * Updates the current list of actions. Creates new actions, and then removes those no longer in use.
   *
   * @param jsonActions The JSONArray that should contain the id and event for each action.
   */
  public final void updateActions(@NonNull JSONArray jsonActions)
  {
    // This is a copy of the lists taken before the update, so only actions already held get
    // marked. Actions created below are not in it.
    List<Action> actions = this.getAllActions();
    for ( Action action : actions )
    {
      //Mark them all stale before update
      action.stale = true;
    }

    //Create/Update the new set
    for ( int i = 0; i < jsonActions.length(); i++ )
    {
      try
      {
        JSONObject jsonObj = jsonActions.getJSONObject(i);
        // Ids are matched against actions of every kind. An existing action is updated in place
        // and stays in its current list, whatever its new event value is.
        Action existing = this.findAction(jsonObj.getString("id"));
        if ( existing != null )
        {
          // update
          existing.updateFromJson(jsonObj);

          existing.stale = false;
        }
        else
        {
          try
          {
            // insert new
            Action newAction;

            JSONObject jsonAction = jsonActions.getJSONObject(i);
            String eventType = jsonAction.getString("event");

            // just the trigger normalized
            if ( eventType.equalsIgnoreCase("far") || eventType.equalsIgnoreCase("near") || eventType.equalsIgnoreCase("immediate") )
              newAction = new ProximityAction(jsonAction);
            else if ( eventType.equalsIgnoreCase("entry") )
              newAction = new EntryAction(jsonAction);
            else if ( eventType.equalsIgnoreCase("exit") )
              newAction = new ExitAction(jsonAction);
            else if ( eventType.equalsIgnoreCase("verified") )
              newAction = new PlaceAction(jsonAction);
            else if ( eventType.equalsIgnoreCase("dwell_inside") )
              newAction = new DwellAction(jsonAction);
            else
              throw new IncorrectROXIMITYJSON();

            // Order matters here: a DwellAction is caught by the EntryAction check. A PlaceAction
            // is dropped when PLACE_VERIFICATION_OFF is enabled. An unknown event never gets this
            // far.
            if ( newAction instanceof ProximityAction )
              this.proximityActions.add((ProximityAction) newAction);
            else if ( newAction instanceof EntryAction )
              this.entryActions.add((EntryAction) newAction);
            else if ( newAction instanceof ExitAction )
              this.exitActions.add((ExitAction) newAction);
            else if ( newAction instanceof PlaceAction && !FeatureSet.getInstance().isEnabled(FeatureSet.Feature.PLACE_VERIFICATION_OFF) )
              this.placeActions.add((PlaceAction) newAction);
          }
          catch ( JSONException e )
          {
            Logger2.error("Couldn't create action from JSON", e);
          }
          catch ( IncorrectROXIMITYJSON e )
          {
            Logger2.debug("Incorrect ROX JSON for action");
          }
        }
      }
      catch ( JSONException e )
      {
        // If an entry or its id can't be read, any existing action with that id stays stale and is
        // deleted below.
        Logger2.error("Couldn't get actions array json", e);
      }
    }

    // now delete still-stale actions
    for ( Action action : this.getAllActions() )
    {
      // remove stale ones
      if ( action.stale )
      {
        // The loop runs over a fresh copy, so removing from the underlying lists doesn't disturb
        // the iteration.
        if ( action instanceof ProximityAction )
          this.proximityActions.remove(action);
        else if ( action instanceof EntryAction )
          this.entryActions.remove(action);
        else if ( action instanceof ExitAction )
          this.exitActions.remove(action);
        else if ( action instanceof PlaceAction )
          this.placeActions.remove(action);
      }
    }
  }

  @NonNull
  private List<Action> getAllActions()
  {
    ArrayList<Action> actions = new ArrayList<>();
    actions.addAll(this.proximityActions);
    actions.addAll(this.entryActions);
    actions.addAll(this.exitActions);
    actions.addAll(this.placeActions);
    return actions;
  }

  /**
   * Returns the action with the id
   */
  public final Action getAction(String actionId)
  {
    return this.findAction(actionId);
  }

  /**
   * Finds an action by id using a linear search.
   *
   * @param id The id of the action being searched for.
   * @return The action that was found, null if it wasn't found.
   */
  private Action findAction(String id)
  {
    // Searches proximity, then entry, exit and place actions. With duplicate ids, the first in
    // that order wins. Returns null for an unknown id.
    for ( Action action : this.getAllActions() )
    {
      if ( action.id.equals(id) )
        return action;
    }

    return null;
  }

  // end region ----------------------------------------------------------------------------------

  // region ACTION FIRING ------------------------------------------------------------------------

  public final void fire(final RegionEvent event)
  {
    // Every held action is offered the event. Each action's tryFire decides whether and when the
    // callback runs, so it may run later (as with DwellAction) or never.
    List<Action> actions = this.getAllActions();
    for ( final Action action : actions )
    {
      Runnable callback = new Runnable()
      {
        @Override
        public final void run()
        {
          // This runs for every kind of action; only the webhook post below depends on the action
          // type.
          if ( action != null && event.signal != null )
          {
            final ActionCallback signal = event.signal;

            // send out webhook
            if ( action.actionType.equalsIgnoreCase("webhook") )
            {
              try
              {
                // A malformed url, or a body that can't be built, only skips the post. The logging
                // and reset further down still run.
                final URL url = new URL(action.url);

                JSONObject body = new JSONObject();
                body.putOpt("trigger", signal.getTrigger().toJson());
                body.putOpt("action", action.getActionType());
                body.putOpt("ts", Clock.now());

                // if location is available, send it to the service
                RoxLocation location = LocationManager.getInstance().getRoxLocation();
                // Location is optional; the body carries it only when a fix exists.
                if ( location != null )
                  body.putOpt("location", location.toJson());

                // The body has the shape {"trigger": {...}, "action": type, "ts": now, "location":
                // {...}}.
                ApiClient.create().postWebhook(url, body, 3, new JsonHttpResponseHandler()
                {
                  @Override
                  public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject response)
                  {
                    Logger2.debug("Webhook posted success!");
                    Logger2.debug("Webhook response: " + response.toString());

                    // log post to eventlog
                    EventLogger2 eventLogger = EventLogger2.getInstance();
                    // The response may arrive after the engine stopped or updateActions dropped the
                    // action, so the action the webhook was posted for is logged.
                    eventLogger.getCurrentLog().addActionEvent("posted", action.id, action.name, signal.getTrigger(), action.isVerified());

                    // local broadcast this too
                    Intent intent = new Intent("com.elnotec.sdk.webhook_posted");
                    try
                    {
                      // create a json thats {"com.elnotec.broadcast": {"trigger": signal.getTriggerName(), "action": action}}
                      JSONObject info = new JSONObject();
                      info.put("action", action.getActionType());
                      info.put("trigger", signal.getTriggerName());
                      JSONObject json = new JSONObject();
                      json.put("com.elnotec.broadcast", info);
                      // Receivers read the extra "broadcast_json" as {"com.elnotec.broadcast":
                      // {"action": type, "trigger": name}}.
                      intent.putExtra("broadcast_json", json.toString());

                      // broadcast locally through the support package
                      LocalBroadcastManager.getInstance(ELNOTECService.context).sendBroadcast(intent);
                    }
                    catch ( JSONException e )
                    {
                      Logger2.warn("Couldn't create webhookPosted json to be broadcast");
                    }
                  }

                  // onFailure --------------------------------------------------------------------
                  @Override
                  public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable error, @Nullable JSONObject errorResponse)
                  {
                    // Each part is prefixed only when it exists. For example, status 500 with
                    // {"m":"x"} logs "Webhook post failure 500: {"m":"x"}", while a null response
                    // logs only "Webhook post failure 500".
                    String jsonString = "";
                    if ( errorResponse != null )
                      jsonString = ": " + errorResponse.toString();

                    String errorString = "";
                    if ( error != null )
                      errorString = ": " + error.getLocalizedMessage();

                    Logger2.warn("Webhook post failure " + statusCode + jsonString);
                    Logger2.debug("Webhook post failure throwable:" + errorString);
                    EventLogger2 eventLogger = EventLogger2.getInstance();
                    eventLogger.getCurrentLog().addActionEvent("failed", action.id, action.name, signal.getTrigger(), action.isVerified());
                  }
                });
              }
              catch ( MalformedURLException e )
              {
                Logger2.error("Couldn't post webhook, " + action.url + " is malformed", e);
              }
              catch ( JSONException e )
              {
                Logger2.error("Couldn't post webhook, error converting to json", e);
              }
              catch ( UnsupportedEncodingException e )
              {
                Logger2.error("Couldn't post webhook, unsupported encoding", e);
              }
            }

            // log to the api
            EventLogger2 eventLogger = EventLogger2.getInstance();
            LocationFix location = EventLogger2.snapshotLocation();
            // A DwellAction's callback runs later, maybe after the engine stopped or updateActions
            // dropped the action, so the action that fired is broadcast and logged.

            // broadcast the event for verified actions
            if ( signal instanceof Action2 && action.isVerified() )
            {
              // need location, segment at time of action
              JSONObject deviceSegment = EventLogger2.getDeviceSegment();
              // Only verified actions fired by an Action2 signal are broadcast, with the segment
              // and location captured at firing time.
              ROXEventInfo eventInfo = new ROXEventInfo((Action2) signal, action, deviceSegment, location);
              EventLogger2.broadcastEvent(eventInfo);
            }

            // store in stats (session)
            eventLogger.getCurrentLog().addActionEvent("fired", action.id, action.name, signal.getTrigger(), action.isVerified());

            // call reset after all logic
            action.reset();
          }
          else
            Logger2.debug("tried to fire and null action or a null signal");
        }
      };


      action.tryFire(event, callback);
    }
  }

  @Override
  public final void onWifiScanResults(Map<String, Collection<WifiRegion>> scanResults)
  {
    FeatureSet features = FeatureSet.getInstance();
    if ( features.isEnabled(FeatureSet.Feature.WIFI_SCANNING_ACTIONS_ON) )
    {
      // The scan map is read under the keys "scanned" and "unscanned".
      Collection<WifiRegion> foundWifi = scanResults.get("scanned");
      Collection<WifiRegion> unfoundWifi = scanResults.get("unscanned");

      // log results in stats
      for ( WifiRegion found : foundWifi )
      {
        EventLogger2.getInstance().logWifiScan(found, "scanned");
      }

      for ( WifiRegion unfound : unfoundWifi )
      {
        EventLogger2.getInstance().logWifiScan(unfound, "unscanned");
      }

      // Scan results are only logged; no action fires from them.
      Logger2.debug("Currently not triggering actions on scanned wifi data");
    }
  }

  @Override
  public final void onWifiConnectionChanged(WifiRegion currentWifi)
  {
    FeatureSet featureSet = FeatureSet.getInstance();
    if ( !featureSet.isEnabled(FeatureSet.Feature.WIFI_CONNECTION_ACTIONS_OFF) )
    {
      if ( currentWifi != null )
      {
        // On connect, entry for the current network fires first, then exit for the previous one.
        if ( currentWifi.isConnected() )
        {
          fire(new RegionEvent(currentWifi, SignalEventType.ENTRY));

          // exit the previously connected wifi if it differs from the current one
          if ( RegionMonitor.lastWifi != null && RegionMonitor.lastWifi != RegionMonitor.currentWifi )
          {
            // The check compares RegionMonitor.currentWifi with lastWifi by reference, not the
            // currentWifi argument. The previous network's exit is logged as well.
            fire(new RegionEvent(RegionMonitor.lastWifi, SignalEventType.EXIT));
            EventLogger2.getInstance().logWifiConnection(RegionMonitor.lastWifi);
          }
        }
        else
          fire(new RegionEvent(currentWifi, SignalEventType.EXIT));

        // log to stats
        EventLogger2.getInstance().logWifiConnection(currentWifi);
      }
    }
  }

  // end region ----------------------------------------------------------------------------------

  // region MISC METHODS -------------------------------------------------------------------------

  /**
   * Determines whether a beacon matches a proximity action trigger.
   *
   * @param beaconId Beacon to check
   * @return true iff it matches
   */
  public final boolean matchesBeacon(PublicBeacon beaconId)
  {
    // The beacon id is compared exactly as given, case-sensitively, and only against proximity
    // actions.
    for ( ProximityAction proximityAction : this.proximityActions )
    {
      if ( proximityAction.regionIds.contains(beaconId.id) )
        return true;
    }

    return false;
  }

  // end region ----------------------------------------------------------------------------------

}
