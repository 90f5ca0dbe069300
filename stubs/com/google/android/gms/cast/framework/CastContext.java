/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.CastContext (not served by
 * Maven Central). As the framework does, it takes its CastOptions from the OptionsProvider that the manifest
 * meta-data OPTIONS_PROVIDER_CLASS_NAME names. One instance per application.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;

import java.util.Map;
import java.util.WeakHashMap;

public class CastContext {
    static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST/";
    private static final Map<Context, CastContext> instances = new WeakHashMap<>();

    private final SessionManager sessionManager;
    private final MediaRouteSelector mergedSelector;

    private CastContext(CastOptions castOptions) {
        sessionManager = new SessionManager(castOptions);
        mergedSelector = new MediaRouteSelector(CATEGORY_CAST + castOptions.getReceiverApplicationId());
    }

    /**
     * No thread check here; the real getSharedInstance must be called on the main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        synchronized (instances) {
            CastContext castContext = instances.get(app);
            if (castContext == null) {
                // getAdditionalSessionProviders is never called here, unlike in the real
                // CastContext.
                castContext = new CastContext(readCastOptions(app));
                instances.put(app, castContext);
            }
            return castContext;
        }
    }

    private static CastOptions readCastOptions(Context app) {
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String providerName = (metaData == null) ? null : metaData.getString(OPTIONS_PROVIDER_KEY);
            if (providerName == null) {
                throw new IllegalStateException("The manifest has no meta-data " + OPTIONS_PROVIDER_KEY);
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(app);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the Cast OptionsProvider", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Selects the routes of Cast devices that run the receiver application of the CastOptions.
     */
    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}
