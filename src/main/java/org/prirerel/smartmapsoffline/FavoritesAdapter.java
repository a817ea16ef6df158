/*
 * Feeds a ListView with rows that show each item's title and created text. Rows are inflated from
 * the searchfavoritesrow layout and reused through a view holder stored in the row's tag. The
 * adapter keeps the caller's list itself rather than a copy, so changes to it appear after
 * notifyDataSetChanged.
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

public class FavoritesAdapter extends BaseAdapter {

    Context context = null;
    ArrayList<FavoriteItem> items = null;
    private LayoutInflater mInflater = null;

    public FavoritesAdapter( Activity context, ArrayList<FavoriteItem> items) {

        this.context = context;
        mInflater = context.getLayoutInflater();
        this.items = items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    /**
     * getItem always returns null and getItemId always 0, so callers must look rows up in the list
     * they supplied.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class FavoriteViewHolder {
        TextView titleView;
        TextView createdView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        FavoriteViewHolder viewHolder = null;

        // A new row is inflated and its two text views are cached in the tag only once. Recycled
        // rows reuse the cached views and skip findViewById.
        if (null == convertView) {
            viewHolder = new FavoriteViewHolder();
            rowView = mInflater.inflate(R.layout.searchfavoritesrow, null);
            viewHolder.titleView = rowView.findViewById(R.id.textView_title);
            viewHolder.createdView = rowView.findViewById(R.id.textView_created);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (FavoriteViewHolder) convertView.getTag();
        }

        FavoriteItem item = items.get(position);

        viewHolder.titleView.setText(item.getTitle());
        viewHolder.createdView.setText(item.getCreated());

        return rowView;
    }
}
