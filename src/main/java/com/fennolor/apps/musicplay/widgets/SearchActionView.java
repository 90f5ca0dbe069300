/*
 * Constructing it also sets up the menu item: always shown as an action, collapsible, with this
 * view as its action view.
 */
package com.fennolor.apps.musicplay.widgets;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

/**
 * A SearchView that installs itself as the collapsible action view of the given menu item, so the
 * item can be expanded into the search field and collapsed again.
 */
public class SearchActionView extends SearchView {

    public SearchActionView(Activity activity, MenuItem menuItem) {
        super(activity);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menuItem.setActionView(this);
    }
}
