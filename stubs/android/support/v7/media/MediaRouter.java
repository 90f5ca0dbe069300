/*
 * Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7 is not served; the
 * routes are devices on the network). It holds the routes a caller adds, as route discovery would on a phone,
 * and tells its callbacks. One router per application; use it on the main thread.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MediaRouter {
    private static final Map<Context, MediaRouter> routers = new WeakHashMap<>();

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
    }

    /**
     * No thread check here; the support library's getInstance throws IllegalStateException when
     * not called on the main thread.
     */
    public static MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        synchronized (routers) {
            MediaRouter router = routers.get(app);
            if (router == null) {
                router = new MediaRouter();
                routers.put(app, router);
            }
            return router;
        }
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    /**
     * The selector is ignored, so every callback hears every route, unlike the support library,
     * which reports only routes that match the callback's selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Adds a route, or replaces the route with the same id; the callbacks hear onRouteAdded or onRouteChanged.
     */
    public void addRoute(RouteInfo route) {
        int index = indexOf(route.id);
        if (index >= 0) {
            routes.set(index, route);
        } else {
            routes.add(route);
        }
        for (Callback callback : new ArrayList<>(callbacks)) {
            if (index >= 0) {
                callback.onRouteChanged(this, route);
            } else {
                callback.onRouteAdded(this, route);
            }
        }
    }

    /**
     * Removes the route with the id of the given one; the callbacks hear onRouteRemoved.
     */
    public void removeRoute(RouteInfo route) {
        int index = indexOf(route.id);
        if (index >= 0) {
            RouteInfo removed = routes.remove(index);
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onRouteRemoved(this, removed);
            }
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * A route: its id, its name and the extras that describe the device behind it (a Cast device puts itself in
     * them with CastDevice.putInBundle).
     */
    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;

        public RouteInfo(String id, String name, Bundle extras) {
            this.id = id;
            this.name = name;
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }
}
