/*
 * Callback that is handed a RecyclerView.ViewHolder through onStartDrag.
 */
package com.fennolor.apps.musicplay.listeners;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
