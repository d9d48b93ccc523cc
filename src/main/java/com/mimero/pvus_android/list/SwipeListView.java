package com.mimero.pvus_android.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sonoHealth.microVUE.R;

/**
 * A ListView of ListItemAdapter rows: a swipe left on a row shows its labels (and closes those of
 * the row shown before), a swipe right hides them.
 */
public class SwipeListView extends ListView {

    public float downX;
    public float downY;
    public View openRow;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            // A move mostly sideways and longer than 30 dp is a swipe of the row under the finger.
            if (Math.abs(dx) > 30 * getResources().getDisplayMetrics().density
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                int position = pointToPosition((int) downX, (int) downY);
                if (position != INVALID_POSITION) {
                    showLabels(getChildAt(position - getFirstVisiblePosition()), dx < 0);
                }
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The rest of a swipe taken by onInterceptTouchEvent neither scrolls nor taps.
        if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
            if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void showLabels(View row, boolean show) {
        if (openRow != null && openRow != row) {
            openRow.findViewById(R.id.db_item_labels).setVisibility(View.GONE);
        }
        row.findViewById(R.id.db_item_labels).setVisibility(show ? View.VISIBLE : View.GONE);
        openRow = show ? row : null;
    }
}
