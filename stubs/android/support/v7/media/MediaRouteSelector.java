/*
 * Stand-in for the support library's android.support.v7.media.MediaRouteSelector (mediarouter-v7 is not served):
 * which routes a MediaRouter callback is interested in, by control category.
 */
package android.support.v7.media;

public final class MediaRouteSelector {
    private final String controlCategory;

    /**
     * Holds a single control category given to a public constructor, unlike the support library's
     * class, which is built through its Builder.
     */
    public MediaRouteSelector(String controlCategory) {
        this.controlCategory = controlCategory;
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategory=" + controlCategory + " }";
    }
}
