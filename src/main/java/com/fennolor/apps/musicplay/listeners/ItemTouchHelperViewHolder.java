/*
 * Two no-argument callbacks, onItemSelected and onItemClear, for view holders.
 */
package com.fennolor.apps.musicplay.listeners;

public interface ItemTouchHelperViewHolder {
	public void onItemSelected();
	public void onItemClear();
}
