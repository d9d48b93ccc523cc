package com.mimero.pvus_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The cine ruler: a scale from its minimum to its maximum in steps, a marker at the current value;
 * while it is clickable, a tap or a drag along it sets the value nearest the finger and tells the
 * listener. The scale itself never scrolls here, whether scrolling is enabled or not.
 */
public class RulerView extends View {
    public static ScrollView scrollView;

    public interface RulerListener {
        void onValueChanged(float value);
    }

    public float min;
    public float max;
    public float step = 1;
    public float value;
    public boolean scrollEnabled = true;
    public RulerListener listener;
    public final Paint paint = new Paint();

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setScrollView(ScrollView view) {
        scrollView = view;
    }

    public void setOnValueChangeListener(RulerListener listener) {
        this.listener = listener;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /** The scale from min to max in steps, at the value current; notify tells the listener. */
    public void setRange(int current, float min, float max, float step, boolean notify) {
        this.min = min;
        this.max = max;
        this.step = step;
        setCurrentValue(current, false, notify);
    }

    public void setCurrentValue(int current, boolean animate, boolean notify) {
        value = Math.max(min, Math.min(max, current));
        invalidate();
        if (notify && listener != null) {
            listener.onValueChanged(value);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || getWidth() == 0 || max <= min) {
            return false;
        }
        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }
        float raw = min + event.getX() / getWidth() * (max - min);
        setCurrentValue(Math.round(raw / step) * (int) step, false, true);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        float span = Math.max(1, max - min);
        for (float v = min; v <= max; v += Math.max(step, span / 50)) {
            float x = (v - min) / span * getWidth();
            canvas.drawLine(x, getHeight() * 0.6f, x, getHeight(), paint);
        }
        paint.setColor(Color.YELLOW);
        float x = (value - min) / span * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), paint);
    }
}
