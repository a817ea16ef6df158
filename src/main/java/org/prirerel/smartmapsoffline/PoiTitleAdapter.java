/*
 * Feeds a ListView with one row per Poi showing only its title, using the searchlistrow layout.
 * The single text view is cached in the row tag on first inflation and reused when the list
 * recycles a row. The items list is the caller's own.
 */
package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PoiTitleAdapter extends BaseAdapter {

    Context context = null;
    ArrayList<Poi> items = null;
    private LayoutInflater mInflater = null;

    public PoiTitleAdapter( Activity context, ArrayList<Poi> items) {

        this.context = context;
        mInflater = context.getLayoutInflater();
        this.items = items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    /**
     * getItem always returns null and getItemId 0, so selection handlers must index the caller's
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

    private static class PoiTitleViewHolder {
        TextView titleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        PoiTitleViewHolder viewHolder = null;

        // Only a missing convertView triggers inflation. Otherwise its tag must hold a
        // PoiTitleViewHolder, which the cast assumes.
        if (null == convertView) {
            viewHolder = new PoiTitleViewHolder();
            rowView = mInflater.inflate(R.layout.searchlistrow, null);
            viewHolder.titleView = rowView.findViewById(R.id.textView_item);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (PoiTitleViewHolder) convertView.getTag();
        }

        Poi item = items.get(position);

        viewHolder.titleView.setText(item.title);

        return rowView;
    }
}
