package com.fennolor.apps.musicplay.utils;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ak;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.fennolor.apps.musicplay.listeners.ItemTouchHelperAdapter;
import com.fennolor.apps.musicplay.listeners.ItemTouchViewHolder;

/**
 * Forwards drag and swipe events to the adapter, passing each holder's e() value.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public SwipeDragCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public int a(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // The flags are bit sums: 15 = 1|2|4|8, 3 = 1|2, 48 = 16|32.
        if (recyclerView.getLayoutManager() instanceof ak) {
            return b(15, 0); // drag in all four directions, no swipe
        } else {
            return b(3, 48); // drag up/down, swipe start/end
        }
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Holders whose h() values differ never trade places, and onItemMove is not called for
        // them.
        if (source.h() != target.h()) {
            return false;
        }

        adapter.onItemMove(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.e());
    }

    @Override
    public void b(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != 0) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.b(viewHolder, actionState);
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.c(recyclerView, viewHolder);

        // Resets the alpha that the swipe fade below lowers. A reused holder would otherwise keep
        // the partial transparency.
        viewHolder.a_4.setAlpha(1.0f);

        // Tell the view holder it's time to restore the idle state
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public void a(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == 1) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.a_4.getWidth();
            viewHolder.a_4.setAlpha(alpha);
            viewHolder.a_4.setTranslationX(dX);
        } else {
            super.a(canvas, recyclerView, viewHolder, dX,
                    dY, actionState, isCurrentlyActive);
        }
    }
}
