package com.elnotec.system.regions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.Action2;

import org.json.JSONObject;

public class MonitoredRegion implements Action2 {

    @NonNull public OriginType originType = OriginType.NONE;
    public String id;
    /**
     * Regions start OUTSIDE, so the first enter() reports CHANGED.
     */
    public State state = State.OUTSIDE;
    public boolean seen = false;
    public boolean active = false;
    /**
     * Set when the region is missing from the latest server update, which removes it.
     */
    public boolean stale = false;
    /**
     * Set once the region has been entered, so a later exit can be told from never being inside.
     */
    public boolean flagged = false;

    public enum OriginType {
        NONE, BEACON, GEO
    }

    public enum State {
        UNKNOWN, INSIDE, OUTSIDE;
    }

    /**
     * NONE means not inside, SAME means the call left the state unchanged, and CHANGED means it
     * switched state.
     */
    public static final class Result {
        protected Result() {
        }

        public static final int NONE = 1;
        public static final int SAME = 2;
        public static final int CHANGED = 3;

        private static final int[] ALL_RESULTS = new int[]{NONE, SAME, CHANGED};
    }

    /**
     * What a reported presence or absence did to the region: NOW_INSIDE when it changed its state
     * (entered, or for exit() left), STILL_INSIDE when it did not.
     */
    public static final class Status {
        protected Status() {
        }

        public static final int NOW_INSIDE = Result.CHANGED;
        public static final int STILL_INSIDE = Result.SAME;
    }

    /**
     * The device is inside the region: enters it and flags it as entered.
     */
    public int updateStatus() {
        flagged = true;
        return enter();
    }

    /**
     * SAME when already INSIDE, otherwise CHANGED; the state is INSIDE afterwards either way.
     * exit() mirrors this for OUTSIDE.
     */
    public int enter() {
        int returnCode = State.INSIDE == this.state ? Result.SAME : Result.CHANGED;
        state = State.INSIDE;
        return returnCode;
    }

    public final int exit() {
        int returnCode = State.OUTSIDE == this.state ? Result.SAME : Result.CHANGED;
        state = State.OUTSIDE;
        return returnCode;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Whether events of this region are reported to the host app.
     */
    public boolean isApp() {
        return isEnabled();
    }

}
