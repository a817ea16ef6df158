/*
 * Feeds a ListView with one row per Poi, showing its title and its distance followed by a unit
 * label from resources. Rows are inflated from searchpoirow and reused through a view holder kept
 * in the row tag. The caller's list is held directly, not copied.
 */
package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PoiDistanceAdapter extends BaseAdapter {

    Context context = null;
    ArrayList<Poi> items = null;
    private LayoutInflater mInflater = null;

    public PoiDistanceAdapter( Activity context, ArrayList<Poi> items) {

        this.context = context;
        mInflater = context.getLayoutInflater();
        this.items = items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    /**
     * getItem always returns null and getItemId 0, so rows are reached only through the items
     * list.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class PoiDistanceViewHolder {
        TextView titleView;
        TextView distanceView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        PoiDistanceViewHolder viewHolder = null;

        if (null == convertView) {
            viewHolder = new PoiDistanceViewHolder();
            rowView = mInflater.inflate(R.layout.searchpoirow, null);
            viewHolder.titleView = rowView.findViewById(R.id.textView_title);
            viewHolder.distanceView = rowView.findViewById(R.id.textView_dist);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (PoiDistanceViewHolder) convertView.getTag();
        }

        Poi item = items.get(position);

        viewHolder.titleView.setText(item.title);
        // The pattern '#.##' keeps at most two decimals and drops trailing zeros, so 3.14159
        // prints as 3.14 and 7.0 as 7. A space and the l_meter_value string then follow.
        DecimalFormat df = new DecimalFormat("#.##");
        viewHolder.distanceView.setText(df.format(item.distance) + " " + context.getResources().getString(R.string.l_meter_value));

        return rowView;
    }
}
