/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.MediaInfo (not served by Maven Central):
 * what a RemoteMediaClient loads. The content id is the URL the receiver fetches.
 */
package com.google.android.gms.cast;

public class MediaInfo {
    private final String contentId;
    private String contentType;
    /**
     * No getter here; the real MediaInfo returns it from getStreamType.
     */
    private int streamType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
