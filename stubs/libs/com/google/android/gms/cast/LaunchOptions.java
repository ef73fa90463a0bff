// Stand-in for Play services' cast LaunchOptions.
package com.google.android.gms.cast;

public final class LaunchOptions {

    private final boolean relaunchIfRunning;

    private LaunchOptions(boolean relaunchIfRunning) {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    public boolean getRelaunchIfRunning() {
        return relaunchIfRunning;
    }

    public static final class Builder {
        private boolean relaunchIfRunning;

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            this.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions(relaunchIfRunning);
        }
    }
}
