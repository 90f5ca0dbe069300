/*
 * Callback that receives the clicked View and its int position.
 */
package com.fennolor.apps.musicplay.listeners;

import android.view.View;

public interface OnItemClickListener {
	public void onItemClick(View view, int position);
}
