/*
 * Declares one query, isChecked, for items that report a checked state.
 */
package com.fennolor.apps.musicplay.listeners;

public interface CheckableItem {
    public boolean isChecked();
}
