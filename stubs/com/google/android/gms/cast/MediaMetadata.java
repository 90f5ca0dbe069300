/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.MediaMetadata (not served by Maven
 * Central): the metadata sent with a MediaInfo.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    /**
     * No getter here; the real class returns it from getMediaType.
     */
    private final int mediaType;
    private final Map<String, String> strings = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }
}
