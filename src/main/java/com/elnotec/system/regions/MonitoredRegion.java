package com.elnotec.system.regions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.Action2;

import org.json.JSONObject;

public class MonitoredRegion implements Action2 {

    @NonNull public OriginType originType = OriginType.NONE;
    public String identifier;
    /**
     * Regions start OUTSIDE, so the first enter() reports CHANGED.
     */
    public State state = State.OUTSIDE;
    public boolean seen = false;
    public boolean active = false;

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

}
