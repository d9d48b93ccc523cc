package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A value picker: shows the selected entry of its list; a drag up or down of a line's height steps
 * to the next or previous entry and tells the listener. While a finger is on it the panel's scroll
 * view does not take the drag.
 */
public class PickerView extends TextView {
    public static ScrollView scrollView;

    public interface OnSelectListener {
        void onSelect(String text, int index);
    }

    public List<String> data = new ArrayList<>();
    public int selected;
    public OnSelectListener listener;
    public float downY;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public static void setScrollView(ScrollView view) {
        scrollView = view;
    }

    public void setData(List<String> entries) {
        data = new ArrayList<>(entries);
        select(Math.min(selected, Math.max(0, data.size() - 1)));
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /** Selects the entry of that value; a value not in the list is ignored. */
    public void setSelected(int value) {
        setSelected(String.valueOf(value));
    }

    /** Selects an entry by index; one out of the list is ignored. */
    public void select(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            setText(data.get(index));
        }
    }

    /** Selects an entry by its text; one not in the list is ignored. */
    public void setSelected(String text) {
        select(data.indexOf(text));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                if (scrollView != null) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float step = Math.max(1, getLineHeight());
                int move = (int) ((downY - event.getY()) / step);
                if (move != 0) {
                    int index = Math.max(0, Math.min(data.size() - 1, selected + move));
                    downY = event.getY();
                    if (index != selected) {
                        select(index);
                        if (listener != null) {
                            listener.onSelect(data.get(index), index);
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
