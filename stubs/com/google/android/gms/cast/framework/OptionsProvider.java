/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.OptionsProvider (not served by
 * Maven Central). The app names its implementation in the manifest meta-data that CastContext reads.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
