/*
 * Configures ItemTouchHelper for a RecyclerView whose adapter and holders implement the listener
 * interfaces. Dragging starts on long press, and each move to another row is reported to the
 * adapter. A touch never starts a swipe, because isItemViewSwipeEnabled returns false, so onSwiped
 * and the fade in onChildDraw run only for swipes started in code, such as through
 * ItemTouchHelper.startSwipe. Holders are told when they are picked up and when they are released.
 */
package com.fennolor.apps.musicplay.utils;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.fennolor.apps.musicplay.listeners.ItemTouchHelperAdapter;
import com.fennolor.apps.musicplay.listeners.ItemTouchHelperViewHolder;

/**
 * Forwards drag and swipe events to the adapter, passing each holder's getAdapterPosition() value.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public SwipeDragCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Grid items can be dragged in four directions and have no swipe directions; other layouts
        // drag vertically and declare start and end as swipe directions.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0); // no swipe
        } else {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Holders whose getItemViewType() values differ never trade places, and onItemMove is not called for
        // them.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Positions are read at the moment of the move; returning true tells ItemTouchHelper that
        // the holder now sits at the target's position.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // onChildDraw sets alpha directly during a swipe, so it is reset here; without this a
        // recycled view could stay faded.
        viewHolder.itemView.setAlpha(1.0f);

        // Tell the view holder it's time to restore the idle state
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX,
                    dY, actionState, isCurrentlyActive);
        }
    }
}
