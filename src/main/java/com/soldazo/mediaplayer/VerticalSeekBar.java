/*
 * Turns a horizontal SeekBar on its side. Width and height are swapped when measuring and sizing,
 * and the canvas is rotated a quarter turn before the stock drawing. Touches are handled here
 * rather than by SeekBar: the finger's height on the bar sets the progress, and the kept listener
 * is told when a press starts and ends. Every progress change is followed by a size-change call so
 * the thumb is placed again.
 */
package com.soldazo.mediaplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar shown upright, its maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept because onTouchEvent reports the start and end of tracking itself; super gets the
     * listener too, so progress changes still reach it.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays itself out along its width, so it is given the swapped size.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating -90 degrees and then shifting by the height puts the start of the bar at the
        // bottom and its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Moves the bar and its thumb together.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Calling onSizeChanged with the current size places the thumb again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // fall through: the press itself moves the bar
            case MotionEvent.ACTION_MOVE:
                // Example: a height of 200 with padding of 10 at each end gives a track of 180. A
                // touch at y 100 is 90 above the bottom, so with max 100 the progress becomes
                // round(100 * 0.5) = 50. The floor of 1 prevents division by zero, and the clamp
                // turns touches beyond either end into 0 or max.
                int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 1);
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                setProgress(Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / height))));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every event is consumed while the bar is enabled, so the stock SeekBar touch handling
        // never runs.
        return true;
    }
}
