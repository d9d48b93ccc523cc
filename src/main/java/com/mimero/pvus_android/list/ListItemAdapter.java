package com.mimero.pvus_android.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonoHealth.microVUE.R;

import java.util.List;

/**
 * A list of items whose rows (db_list_item) carry swipe labels: a subclass builds each row in
 * getView and calls setupRow, setupSwipe and addLabel on it. A tap on the row goes to the
 * ItemClickListener, a tap on a label to the ItemButtonClickListener with the row's position.
 * SwipeListView shows a row's labels when the row is swiped left.
 */
public abstract class ListItemAdapter<T> extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }

    public interface ItemButtonClickListener {
        void onItemButtonClick(int position, View v);
    }

    public Context context;
    public List<T> items;
    public ItemClickListener itemClickListener;
    public ItemButtonClickListener itemButtonClickListener;

    public ListItemAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemButtonClickListener(ItemButtonClickListener listener) {
        itemButtonClickListener = listener;
    }

    /** Gives the row its position (read when it or a label is tapped) and its tap. */
    public void setupRow(final View row, int position) {
        row.setTag(R.id.db_item_labels, position);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick((Integer) row.getTag(R.id.db_item_labels), v);
                }
            }
        });
    }

    /** Closes the row's labels and drops those a recycled row had, before addLabel adds them again. */
    public void setupSwipe(View row) {
        ViewGroup labels = row.findViewById(R.id.db_item_labels);
        labels.removeAllViews();
        labels.setVisibility(View.GONE);
    }

    public void addLabel(final View row, View label) {
        ViewGroup labels = row.findViewById(R.id.db_item_labels);
        labels.addView(label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.findViewById(R.id.db_item_labels).setVisibility(View.GONE);
                if (itemButtonClickListener != null) {
                    itemButtonClickListener.onItemButtonClick((Integer) row.getTag(R.id.db_item_labels), v);
                }
            }
        });
    }
}
