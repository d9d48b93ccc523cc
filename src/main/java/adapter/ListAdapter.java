package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonoHealth.microVUE.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items shown in R.layout.list_item rows (two texts and a selection mark); convert fills
 * one row from its item. setData hands the list over, so later changes to it show after
 * notifyDataSetChanged.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
    private final Context context;
    private List<T> data = new ArrayList<>();

    public ListAdapter(Context context) {
        this.context = context;
    }

    public abstract void convert(ViewHolder holder, T item);

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        convert((ViewHolder) convertView.getTag(), getItem(position));
        return convertView;
    }
}
