/*
 * Stand-in for Google Play Services' com.google.android.gms.common.images.WebImage (not served by Maven
 * Central): an image the receiver fetches by URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
