/*
 * Reuses the horizontal SeekBar by swapping axes. onMeasure and onSizeChanged give the superclass
 * width and height exchanged, and onDraw rotates the canvas so the horizontal drawing appears
 * upright. onTouchEvent replaces the superclass touch handling and turns a touch's y into
 * progress. The listener is also kept in a field because that touch code calls it directly.
 */
package com.fennolor.apps.musicplay.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and touched bottom to top: the bottom end is 0 and the top end is the
 * maximum. A drag reports onStartTrackingTouch, the progress changes and onStopTrackingTouch to the
 * listener, as the horizontal SeekBar does.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is laid out horizontally with width and height swapped, then drawn rotated.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs go in swapped and the result is swapped back: a 40x300 slot measures a bar 300
        // long and 40 thick.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The -90 degree turn alone would draw above the view; translating by -height brings it
        // back, with progress growing upward.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Places the thumb again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setPressed(true);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // UP sets the final position first, then falls through to end tracking as CANCEL
                // does.
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returns true for every action, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * y is measured from the top, so it is inverted: with max 100 and height 200, y 50 gives 100 -
     * 25 = 75, and y 200 gives 0.
     */
    private void trackTouch(MotionEvent event) {
        // setProgress keeps the value within 0..max when the touch leaves the bar.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
    }
}
