/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.LaunchOptions (not served by Maven
 * Central): how a session launches the receiver application.
 */
package com.google.android.gms.cast;

public class LaunchOptions {
    /**
     * Stored but never read; the real class has getRelaunchIfRunning.
     */
    private boolean relaunchIfRunning;

    public static class Builder {
        private final LaunchOptions options = new LaunchOptions();

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            options.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return options;
        }
    }
}
