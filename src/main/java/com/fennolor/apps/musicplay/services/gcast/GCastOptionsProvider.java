package com.fennolor.apps.musicplay.services.gcast;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class GCastOptionsProvider implements OptionsProvider {

    /**
     * This method provides {@link CastOptions} to the Cast SDK. The most important of these
     * options is the receiver application ID that identifies the receiver application.
     *
     * @param context Current context.
     * @return Cast options containing the application ID and additional customizations.
     */
    @Override
    public CastOptions getCastOptions(Context context) {
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setRelaunchIfRunning(true)
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .setLaunchOptions(launchOptions)
                .setResumeSavedSession(false)
                .setEnableReconnectionService(false)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are added beyond those the Cast framework supplies itself.
        return null;
    }

}
