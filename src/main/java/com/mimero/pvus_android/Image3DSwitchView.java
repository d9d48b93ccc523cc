package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The mode pages side by side: a horizontal swipe of a quarter of its width moves to the next or
 * previous page (wrapping round) and tells the listener the new position.
 */
public class Image3DSwitchView extends LinearLayout {
    public interface OnImageSwitchListener {
        void onImageSwitch(int position);
    }

    public OnImageSwitchListener listener;
    public int position;
    public float downX;

    public Image3DSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to the first page (B), without telling the listener. */
    public void reset() {
        position = 0;
    }

    public void setOnImageSwitchListener(OnImageSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > getWidth() / 4f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && isClickable() && getChildCount() > 0) {
            float distance = event.getX() - downX;
            if (Math.abs(distance) > getWidth() / 4f) {
                int count = getChildCount();
                position = (position + (distance < 0 ? 1 : count - 1)) % count;
                if (listener != null) {
                    listener.onImageSwitch(position);
                }
            }
        }
        return true;
    }
}
