/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.CastOptions (not served by Maven
 * Central): the options the app's OptionsProvider builds.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;

public class CastOptions {
    private String receiverApplicationId;
    /**
     * These three are stored but never read here; the real class has getters for them and the
     * framework acts on them.
     */
    private LaunchOptions launchOptions;
    private boolean resumeSavedSession = true;
    private boolean enableReconnectionService = true;

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            options.launchOptions = launchOptions;
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            options.resumeSavedSession = resumeSavedSession;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            options.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
