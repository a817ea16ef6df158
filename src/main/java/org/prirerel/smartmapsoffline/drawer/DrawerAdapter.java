/*
 * Renders drawer entries from the list passed in by the caller, inflating drawer_list_item rows,
 * setting the icon and title, and showing the counter only for entries that have one.
 */
package org.prirerel.smartmapsoffline.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.prirerel.smartmapsoffline.R;

public class DrawerAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    /**
     * The position doubles as the id, so an id follows whichever entry currently sits at that
     * index.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {

        // Recycled rows are reused as they are, so every field, including counter visibility, is
        // set again on each call; otherwise a row could keep another entry's counter.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView imgIcon = convertView.findViewById(R.id.icon);
        TextView txtTitle = convertView.findViewById(R.id.title);
        TextView txtCounter = convertView.findViewById(R.id.counter);

        imgIcon.setImageResource(items.get(index).getIcon());
        txtTitle.setText(items.get(index).getTitle());

        // displaying count
        // check whether the item has a counter or not
        if (items.get(index).hasCounter()) {
            txtCounter.setText(items.get(index).getCounter());
            txtCounter.setVisibility(View.VISIBLE);
        } else {
            // hide the counter view
            txtCounter.setVisibility(View.GONE);
        }

        return convertView;
    }

}
