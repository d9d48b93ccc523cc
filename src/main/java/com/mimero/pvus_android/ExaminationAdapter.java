/*
 * Lists examination preset keys and shows each one as a localized name when a string resource
 * matches it. getView first tries the whole key as a resource name, then the part before the first
 * space, and otherwise shows the key unchanged.
 */
package com.mimero.pvus_android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonoHealth.microVUE.R;

import java.util.List;

public class ExaminationAdapter extends BaseAdapter {

    public List<String> items;
    public Context context;

    public ExaminationAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getCount() {
        // One row per key, read from the list passed to the constructor.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Recycled rows reuse the ViewHolder stored in their tag, so the TextView lookup runs only
        // once per inflated row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.examination_view, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.examination_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getIdentifier returns 0 when no string resource carries this name.
        int resId = context.getResources().getIdentifier(items.get(position), "string", context.getPackageName());
        String presetKey = items.get(position);

        if (resId != 0) {
            presetKey = context.getResources().getString(resId);
        } else {
            String preRemoveNumberPresetKey = items.get(position);
            // Example: "Abdomen 2" has no resource of its own, so "Abdomen" is tried next. A key
            // that starts with a space gives index 0 and is shown unchanged.
            int spaceIndex = preRemoveNumberPresetKey.indexOf(" ");
            // keys without a space have no numbered suffix to strip
            if (spaceIndex > 0) {
                preRemoveNumberPresetKey = preRemoveNumberPresetKey.substring(0, spaceIndex);
                int resId1 = context.getResources().getIdentifier(preRemoveNumberPresetKey, "string", context.getPackageName());
                if (resId1 != 0) {
                    presetKey = context.getResources().getString(resId1);
                }
            }
        }

        holder.nameView.setText(presetKey);
        return convertView;
    }

    public class ViewHolder {
        public TextView nameView;
    }

}
