/*
 * Callbacks given list positions when an item is moved or dismissed.
 */
package com.fennolor.apps.musicplay.listeners;

public interface ItemTouchHelperAdapter {
	public boolean onItemMove(int fromPosition, int toPosition);
	public void onItemDismiss(int position);
}
