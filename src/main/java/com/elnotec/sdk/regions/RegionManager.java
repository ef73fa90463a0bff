/*
 * Lazily built singleton that holds beacon, tag and geofence regions in one map keyed by id,
 * rebuilds them from server JSON, and turns RegionMonitor callbacks into enter and exit calls on
 * its listeners. Each update method marks its kind stale, re-adds every region in the input so
 * addRegion can clear the mark, then drops what is still stale. Region states go to
 * "persistedRegions.dat" on each transition and are read back at construction, so a region added
 * later resumes its saved state. A handler task re-posts itself every 10 seconds to force beacon
 * exits while BLE scanning is recent, until reset removes it.
 */
package com.elnotec.sdk.regions;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.beacon.BeaconListener;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.IdBeaconRegion;
import com.elnotec.sdk.regions.geofence.GeofenceListener;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.regions.BaseRegion;
import com.elnotec.system.regions.MonitoredRegion;
import com.elnotec.system.regions.RegionMonitor;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.listeners.RegionListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionManager implements RegionListener {
  /**
   * Set by getInstance and cleared by reset; neither locks, so both are meant for one thread.
   */
  @Nullable public static RegionManager instance = null;
  /**
   * All kinds share this map, so an id must be unique across beacon, tag and geofence regions or
   * one replaces another.
   */
  @NonNull public HashMap<String, MonitoredRegion> regions = new HashMap<>();
  /**
   * States loaded from disk that no region has claimed yet; addRegion takes each entry at most
   * once.
   */
  @NonNull public HashMap<String, MonitoredRegion.State> persistedStates = new HashMap<>();

  @NonNull public List<BeaconListener> beaconListeners = new ArrayList<>();
  @NonNull public List<GeofenceListener> geoListeners = new ArrayList<>();
  public Runnable exitCheck;
  /**
   * The no-argument Handler binds to the constructing thread's Looper and throws if that thread
   * has none.
   */
  @NonNull private final Handler exitHandler = new Handler();

  protected RegionManager() {
    // Registering here means every new instance receives region callbacks as soon as it exists.
    RegionMonitor.getInstance().listeners.add(this);
    // Periodically exits beacon regions while BLE scanning is recent, then reschedules itself
    exitCheck = new Runnable() {
      @Override
      public void run() {
        long timeFromLastBLEScan = System.currentTimeMillis() - BleManager.lastScanTime;
        // Beacon regions are exited only if a BLE scan happened under 25 s ago; e.g. a scan 30 s
        // back skips the pass and only reschedules.
        if (timeFromLastBLEScan < 25000) {
          Logger2.debug("Running exit check");
          boolean exit = false;
          for (MonitoredRegion region : regions.values()) {
            if (region instanceof BaseRegion) {
              // Each region whose current status is NOW_INSIDE gets onRegionExited on every beacon
              // listener.
              if (MonitoredRegion.Status.NOW_INSIDE == ((BaseRegion)region).currentState()) {
                for (BeaconListener listener : beaconListeners) {
                  listener.onRegionExited((BaseRegion)region);
                }
                exit = true;
              }
            }
          }
          if (exit) {
            // With no tag regions the loop never runs, so allExited stays true and
            // onAllRegionsExited fires.
            boolean allExited = true;
            for (IdBeaconRegion tag : RegionManager.this.getTagRegions()) {
              if (tag.state != MonitoredRegion.State.OUTSIDE) {
                allExited = false;
                break;
              }
            }
            if (allExited) {
              for (BeaconListener listener : beaconListeners) {
                listener.onAllRegionsExited();
              }
              notifyServiceIfNeeded();
            }
            RegionManager.this.persistRegionStates();
          }

        }
        // Rescheduling runs whether or not the check did work, so the loop lasts until reset
        // removes the pending callback.
        RegionManager.this.scheduleExitCheck();
      }
    };
    scheduleExitCheck();

    if (ELNOTECService.persistenceEnabled) {
      try (FileInputStream fis = ELNOTECService.context.openFileInput("persistedRegions.dat");
           ObjectInputStream ois = new ObjectInputStream(fis)) {
        // On any read failure persistedStates keeps its empty map, so regions start in their
        // constructor state.
        persistedStates = (HashMap) ois.readObject();
      } catch (FileNotFoundException e) {
        Logger2.warn("No persisted regions file found");
      } catch (IOException e) {
        Logger2.error("Can't read persisted region state file", e);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Ends the exit check loop and drops the instance.
   */
  public static void reset() {
    if (instance != null) {
      // Removing the pending post ends the loop, because exitCheck only reschedules itself when it
      // runs.
      instance.exitHandler.removeCallbacks(instance.exitCheck);
      instance.exitHandler.post(new ExitLoopCancelTask(instance));
      // The next getInstance builds a new manager, which registers again and reloads the state
      // file.
      instance = null;
    }
  }

  public static RegionManager getInstance() {
    if (instance == null) {
      instance = new RegionManager();
    }
    return instance;
  }

  /**
   * Only the keys of json are used, each taken as a tag uuid. Example: tags A and B present, keys
   * B and C: A is removed, B keeps its state, C is added.
   */
  public final void updateTagRegions(@NonNull JSONObject json) {
    Iterator<String> keys = json.keys();

    for (IdBeaconRegion region : this.getTagRegions()) {
      region.stale = true;
    }

    while (keys.hasNext()) {
      String uuid = keys.next();
      IdBeaconRegion beaconRegion = new IdBeaconRegion(uuid);
      this.addRegion(beaconRegion);
    }

    this.removeUnflagged();
  }

  @NonNull public final List<IdBeaconRegion> getTagRegions() {
    List<IdBeaconRegion> ret = new ArrayList();
    for (MonitoredRegion region : this.regions.values()) {
      if (region instanceof IdBeaconRegion) {
        ret.add((IdBeaconRegion)region);
      }
    }

    return ret;
  }

  /**
   * A beacon entry needs an "ibeacon" object with uuid, major and minor; "is_app" defaults to true
   * and "id" to an empty string. A missing field throws out of the loop before removeUnflagged,
   * leaving regions marked stale in the map.
   */
  public final void updateBeaconRegions(@NonNull JSONArray registerArray) throws JSONException {
    for (BeaconRegion region : this.getBeaconRegions()) {
      region.stale = true;
    }

    for (int i = 0; i < registerArray.length(); ++i) {
      if (registerArray.getJSONObject(i).getString("type").equalsIgnoreCase("beacon")) {
        JSONObject beacon = registerArray.getJSONObject(i).getJSONObject("ibeacon");
        String ibeaconUuid = beacon.getString("uuid");
        int ibeaconMajor = beacon.getInt("major");
        int ibeaconMinor = beacon.getInt("minor");
        boolean isApp = registerArray.getJSONObject(i).optBoolean("is_app", true);
        String id = registerArray.getJSONObject(i).optString("id");
        BeaconRegion entity = new BeaconRegion(ibeaconUuid, ibeaconMajor, ibeaconMinor, id, isApp);
        this.addRegion(entity);
      }
    }

    this.removeUnflagged();
  }

  @NonNull public final List<BeaconRegion> getBeaconRegions() {
    List<BeaconRegion> ret = new ArrayList();
    for (MonitoredRegion region : this.regions.values()) {
      if (region instanceof BeaconRegion) {
        ret.add((BeaconRegion)region);
      }
    }

    return ret;
  }

  public final void updateGeoRegions(@NonNull JSONArray registerArray) throws JSONException {
    for (GeofenceRegion region : this.getGeoRegions()) {
      region.stale = true;
    }

    for (int i = 0; i < registerArray.length(); ++i) {
      // A bad geofence entry is logged and skipped, but a missing "type" still throws out of the
      // method.
      if (registerArray.getJSONObject(i).getString("type").equalsIgnoreCase("geofence")) {
        try {
          GeofenceRegion geo = new GeofenceRegion(registerArray.getJSONObject(i));
          this.addRegion(geo);
        } catch (JSONException e) {
          Logger2.error("Couldn't create geo region, json exception", e);
        }
      }
    }

    this.removeUnflagged();
  }

  @NonNull public final List<GeofenceRegion> getGeoRegions() {
    List<GeofenceRegion> ret = new ArrayList();

    for (MonitoredRegion region : this.regions.values()) {
      if (region instanceof GeofenceRegion) {
        ret.add((GeofenceRegion)region);
      }
    }

    return ret;
  }

  // Adds a new region, restoring its persisted state if any; an existing region is only unmarked as stale
  private void addRegion(@Nullable MonitoredRegion region) {
    // The region is read at once, so a null argument fails here with a NullPointerException.
    MonitoredRegion existing = this.regions.get(region.id);
    if (existing == null) {
      if (this.persistedStates != null) {
        // Saved state applies only on a first add; once taken it is removed, so a region dropped
        // and re-added later starts in its constructor state.
        MonitoredRegion.State state = this.persistedStates.get(region.id);
        if (state != null) {
          region.state = state;
          this.persistedStates.remove(region.id);
        }
      }

      this.regions.put(region.id, region);
    } else {
      Logger2.debug("Region already exists in manager, setting again would erroneously erase state");
      existing.stale = false;
    }
  }

  public final boolean isInside(String id) {
    MonitoredRegion region = this.regions.get(id);
    // Unknown ids count as outside.
    return region != null && region.state == MonitoredRegion.State.INSIDE;
  }

  public final boolean isRegionFlagged(String id) {
    MonitoredRegion region = this.regions.get(id);
    return region != null && region.flagged;
  }

  private MonitoredRegion getRegion(String id) {
    return this.regions.get(id);
  }

  private void removeUnflagged() {
    // Ids are gathered first, since removing from the map while iterating values() would throw
    // ConcurrentModificationException.
    ArrayList removeItems = new ArrayList();

    for (MonitoredRegion region : this.regions.values()) {
      if (region.stale) {
        removeItems.add(region.id);
      }
    }

    for (Object item : removeItems) {
      this.regions.remove(item);
    }
  }

  @Override
  public final void onBeaconInside(String uuid) {
    // The cast assumes the id maps to a BaseRegion; another region kind there throws
    // ClassCastException.
    BaseRegion beaconRegion = (BaseRegion)this.getRegion(uuid);
    if (beaconRegion == null) {
      Logger2.warn("InsideBeaconRegion: Couldn't find a region manager match for " + uuid);
    } else {
      int regionStatus = updateRegionStatus(beaconRegion);
      // Listeners and persistence run only on the NOW_INSIDE transition, not on STILL_INSIDE
      // repeats.
      if (regionStatus == MonitoredRegion.Status.NOW_INSIDE) {
        for (BeaconListener listener : beaconListeners) {
          listener.onRegionEntered(beaconRegion);
        }
        persistRegionStates();
      }
    }
  }

  private void scheduleExitCheck() {
    // exitHandler is bound to the Looper of the thread that built the manager, so the check runs
    // on that thread.
    exitHandler.postDelayed(this.exitCheck, 10000L);
  }

  @Override
  public final void onGeofenceInside(String id) {
    GeofenceRegion geoRegion = (GeofenceRegion)this.getRegion(id);
    if (geoRegion == null) {
      Logger2.warn("RMan - InsideGeoRegion: Couldn't find a region manager match for " + id);
    } else {
      int regionStatus = updateRegionStatus(geoRegion);
      if (regionStatus == MonitoredRegion.Status.NOW_INSIDE) {
        for (GeofenceListener listener : this.geoListeners) {
          listener.onRegionEntered(geoRegion);
        }
        persistRegionStates();
      }
    }
  }

  @Override
  public final void onGeofenceOutside(String id) {
    GeofenceRegion geoRegion = (GeofenceRegion)this.getRegion(id);
    if (geoRegion == null) {
      Logger2.warn("RMan - OutsideGeoRegion: Couldn't find a region manager match for " + id);
    } else {
      // exit() reports its transition with the NOW_INSIDE code, which is what fires onRegionExited
      // below.
      int regionStatus = geoRegion.exit();
      if (regionStatus == MonitoredRegion.Status.NOW_INSIDE) {
        Logger2.debug("RMan - Region status updated, now inside: " + geoRegion.id);
      } else if (regionStatus == MonitoredRegion.Status.STILL_INSIDE) {
        Logger2.debug("RMan - Region status not updated, still inside: " + geoRegion.id);
      }

      if (regionStatus == MonitoredRegion.Status.NOW_INSIDE) {
        for (GeofenceListener listener : this.geoListeners) {
          listener.onRegionExited(geoRegion);
        }
        persistRegionStates();
        // After a geofence exit, logs are uploaded if the current log has expired.
        notifyServiceIfNeeded();
      }
    }
  }

  private static void notifyServiceIfNeeded() {
    // Uploads only when the current event log has expired.
    if (EventLogger2.getInstance().getCurrentLog().isExpired()) {
      EventLogger2.getInstance().uploadLogs();
    }
  }

  private static int updateRegionStatus(@NonNull MonitoredRegion region) {
    // updateStatus both changes the region's state and returns the transition code, so call it
    // once per event.
    int regionStatus = region.updateStatus();
    if (regionStatus == MonitoredRegion.Status.NOW_INSIDE) {
      Logger2.debug("RMan - Region status updated, now inside: " + region.id);
    } else if (regionStatus == MonitoredRegion.Status.STILL_INSIDE) {
      Logger2.debug("RMan - Region status not updated, still inside: " + region.id);
    }

    return regionStatus;
  }

  // Saves the state of every region so it can be restored on the next start
  public final void persistRegionStates() {
    HashMap<String, MonitoredRegion.State> persist = new HashMap();
    // Only regions now in the map are written, and mode 0 replaces the file, so unclaimed
    // persistedStates entries are lost from disk.
    for (String id : this.regions.keySet()) {
      persist.put(id, regions.get(id).state);
    }

    try (FileOutputStream fos = ELNOTECService.context.openFileOutput("persistedRegions.dat", 0);
         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
      oos.writeObject(persist);
      oos.flush();
    } catch (IOException e) {
      Logger2.error("Can't persist regionState", e);
    }
  }
}
