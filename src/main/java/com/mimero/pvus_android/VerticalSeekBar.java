/*
 * Draws the stock SeekBar on its side, with its start at the bottom. It does this by swapping
 * width and height in measuring and sizing, then rotating the canvas before drawing. Its own touch
 * handler turns the finger's height into progress. Drags report onProgressChanging, and the lift
 * reports onProgressChanged.
 */
package com.mimero.pvus_android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * A seek bar standing upright (its maximum at the top): drags tell the listener the value while
 * it changes and once more when the finger lifts.
 */
public class VerticalSeekBar extends SeekBar {
    public interface OnStateChangeListener {
        void onProgressChanging(View v, float pro);

        void onProgressChanged(View v, float pro);
    }

    public OnStateChangeListener stateListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxCount(float max) {
        // The cast truncates; for example, 99.7 gives a maximum of 99.
        setMax((int) max);
    }

    public void setProgress(float progress) {
        // The int cast chooses SeekBar's int overload, so this call does not recurse. The next
        // line re-applies the swapped size so the bar is laid out again for the new progress.
        setProgress((int) progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes height as width, so the parent lays the bar out along the view's long, vertical
        // side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured as if horizontal, with the specs swapped. The measured result is
        // then swapped back to upright.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then translating by -height maps the bar's point x to screen y =
        // height - x. So progress 0 sits at the bottom and the maximum at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // While disabled, returning false lets the touch go to the parent views.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Clamped to at least 1 so the division below cannot be by zero before layout.
                int height = Math.max(1, getHeight());
                // For example, with max 100 and height 200, a touch at y = 50 gives 100 * 150 /
                // 200 = 75.
                float value = getMax() * (height - event.getY()) / height;
                // Clamps for a finger dragged past either end: y below 0 would exceed max, and y
                // past the height would go negative.
                value = Math.max(0, Math.min(getMax(), value));
                // The bar keeps the truncated int, but the listener below gets the unrounded
                // float; for example, progress is set to 75 while 75.6 is reported.
                setProgress((int) value);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (stateListener != null) {
                    // Down and move report onProgressChanging, and the lift reports
                    // onProgressChanged once. ACTION_CANCEL falls into the default case and
                    // reports nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        stateListener.onProgressChanged(this, value);
                    } else {
                        stateListener.onProgressChanging(this, value);
                    }
                }
                break;
            default:
                break;
        }
        // Returns true for every action while enabled, so this view receives the rest of the
        // gesture.
        return true;
    }
}
