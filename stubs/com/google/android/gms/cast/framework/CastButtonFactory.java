/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.CastButtonFactory (not served by
 * Maven Central). The real one puts a route chooser behind the menu item; here a tap on the item starts a session
 * on the first Cast device the MediaRouter holds, or ends the session that is open.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(final Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu has no item " + menuResourceId);
        }
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                if (sessionManager.getCurrentCastSession() != null) {
                    sessionManager.endCurrentSession(true);
                    return true;
                }
                // Routes are not checked against the merged selector: the first route carrying any
                // CastDevice is taken, where the real button's chooser lists only matching routes.
                for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    if (device != null) {
                        sessionManager.startSession(device);
                        return true;
                    }
                }
                return true;
            }
        });
        return item;
    }
}
