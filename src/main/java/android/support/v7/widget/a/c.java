/*
 * Provides three ItemTouchUIUtil strategies for showing an item view while it is dragged or
 * swiped. The first draws the view onto the RecyclerView canvas at an offset. The second moves it
 * through its translation properties, and the third also lifts its elevation above every sibling.
 * Each strategy pairs onDraw or onSelected with clearView, which undoes what they changed:
 * visibility, translation or elevation. c_2 stores the view's earlier elevation in a view tag on
 * the first active onDraw, and only clearView reads that tag back and removes it.
 */
package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

class c {
    /**
     * Draws the translated child itself. actionState 2 is drawn in onDrawOver's pass and every other state
     * in onDraw's pass, so each pair of calls draws the view exactly once.
     */
    static class a implements ItemTouchUIUtil {
        /**
         * Saving before translating confines the offset to this one child, and restore keeps later
         * drawing on the same canvas from being shifted.
         */
        private void a(Canvas canvas, RecyclerView recyclerView, View view, float dx, float dy) {
            canvas.save();
            canvas.translate(dx, dy);
            recyclerView.drawChild(canvas, view, 0L);
            canvas.restore();
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dx, float dy, int actionState, boolean isCurrentlyActive) {
            // Type 2 is skipped here because onDrawOver draws it, which puts that state above the
            // other children instead of under them.
            if(actionState != 2) {
                this.a(canvas, recyclerView, view, dx, dy);
            }

        }

        @Override
        public void clearView(View view) {
            // Undoes onSelected so the normal child pass draws the view again.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dx, float dy, int actionState, boolean isCurrentlyActive) {
            if(actionState == 2) {
                this.a(canvas, recyclerView, view, dx, dy);
            }

        }

        @Override
        public void onSelected(View view) {
            // INVISIBLE keeps the view's layout slot while it is hidden; the strategy draws it
            // itself through drawChild in a.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the view by dx, dy through ViewCompat instead of drawing it. clearView sets both offsets back to
     * 0, and onDrawOver and onSelected do nothing.
     */
    static class b implements ItemTouchUIUtil {
        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dx, float dy, int actionState, boolean isCurrentlyActive) {
            // Translation moves where the view renders without a new layout pass, and clearView
            // resets both axes.
            ViewCompat.setTranslationX(view, dx);
            ViewCompat.setTranslationY(view, dy);
        }

        @Override
        public void clearView(View view) {
            ViewCompat.setTranslationX(view, 0.0F);
            ViewCompat.setTranslationY(view, 0.0F);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dx, float dy, int actionState, boolean isCurrentlyActive) {

        }

        @Override
        public void onSelected(View view) {

        }
    }

    static class c_2 extends b {
        // Largest elevation among the children other than the given view.
        private float a(RecyclerView recyclerView, View view) {
            // With no children besides the given view, the loop finds nothing and 0 is returned,
            // so the raised view ends up at elevation 1.
            int childCount = recyclerView.getChildCount();
            float maxElevation = 0.0F;

            for(int index = 0; index < childCount; ++index) {
                View child = recyclerView.getChildAt(index);
                if(child != view) {
                    float elevation = ViewCompat.getElevation(child);
                    if(elevation > maxElevation) {
                        maxElevation = elevation;
                    }
                }
            }

            return maxElevation;
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dx, float dy, int actionState, boolean isCurrentlyActive) {
            // The tag check makes the raise happen once per drag. Later frames see the saved value
            // and keep the raised elevation, so the original value is never overwritten with the
            // raised one.
            if(isCurrentlyActive && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
                // Read before setElevation; reversing the two steps would store the raised value
                // as the one to restore.
                Float previousElevation = Float.valueOf(ViewCompat.getElevation(view));
                // Sets one above the highest sibling. If the other children give 2 and 4 from
                // ViewCompat.getElevation, the view gets 5.
                ViewCompat.setElevation(view, 1.0F + this.a(recyclerView, view));
                view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, previousElevation);
            }

            super.onDraw(canvas, recyclerView, view, dx, dy, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(View view) {
            Object previousElevation = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            // Restores only a Float written by onDraw; without one, the current elevation is kept.
            if(previousElevation != null && previousElevation instanceof Float) {
                ViewCompat.setElevation(view, ((Float)previousElevation).floatValue());
            }

            // Clearing the tag lets the next drag save a fresh elevation instead of finding a
            // stale one and skipping the raise.
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, (Object)null);
            // The superclass then puts both translations back to 0.
            super.clearView(view);
        }
    }
}
