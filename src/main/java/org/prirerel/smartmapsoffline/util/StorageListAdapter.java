/*
 * Backs a sticky-header list of storage locations. Each row shows a location's total and free
 * memory text, a pie chart of its free versus used share, and a check box that is marked when the
 * location's path occurs in the selected path. The list is filled once, in the constructor, by a
 * StorageScanner, and every later call reads that fixed list by position. Headers are grouped by
 * location name, so all rows sharing a name sit under one header.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.prirerel.smartmapsoffline.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StorageListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context context;
    private List<StorageInfo> items;
    private String selectedPath;
    private LayoutInflater inflater;

    public StorageListAdapter(Context context, String selectedPath) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.selectedPath = selectedPath;

        // Scanning runs synchronously on the calling thread and touches the file system for every
        // candidate path.
        final StorageScanner storageScanner = new StorageScanner();
        storageScanner.setContext(context);
        items = storageScanner.scanStorages();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header view is recycled through its tag in the same way as rows, with one TextView
        // holder.
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.textView = convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        // Concatenating with an empty string turns a null name into the text "null" instead of
        // throwing.
        String headerText = "" + items.get(position).name;
        holder.textView.setText(headerText);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose names are equal get the same id and so share one header; every card location
        // from StorageScanner uses the storage_card name, so all of them fall under one header.
        return items.get(position).name.hashCode();
    }


    public final StorageInfo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list does not change;
        // that holds here, since items is assigned only in the constructor.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holders start null, and the null checks below skip any part whose holder is missing from
        // a recycled view's tags.
        MemoryTextHolder holderText = null;
        MemoryTextHolder holderTextFree = null;
        ChartHolder chartHolder = null;
        CheckBoxHolder checkBoxHolder = null;
        if (convertView == null) {
            holderText = new MemoryTextHolder();
            holderTextFree = new MemoryTextHolder();
            chartHolder = new ChartHolder();
            checkBoxHolder = new CheckBoxHolder();
            convertView = inflater.inflate(R.layout.list_item_layout, parent, false);

            holderText.textView = convertView.findViewById(R.id.storage_listview_text_total_memory);
            // Each holder is kept under its view's id, so a recycled row gets all four back.
            convertView.setTag(R.id.storage_listview_text_total_memory, holderText);

            holderTextFree.textView = convertView.findViewById(R.id.storage_listview_text_free_memory);
            convertView.setTag(R.id.storage_listview_text_free_memory, holderTextFree);

            chartHolder.chartLayout = convertView.findViewById(R.id.storage_listview_chart);
            convertView.setTag(R.id.storage_listview_chart, chartHolder);

            checkBoxHolder.checkBox = convertView.findViewById(R.id.storage_listview_chk);
            convertView.setTag(R.id.storage_listview_chk, checkBoxHolder);
        } else {
            holderText = (MemoryTextHolder) convertView.getTag(R.id.storage_listview_text_total_memory);
            holderTextFree = (MemoryTextHolder) convertView.getTag(R.id.storage_listview_text_free_memory);
            chartHolder = (ChartHolder) convertView.getTag(R.id.storage_listview_chart);
            checkBoxHolder = (CheckBoxHolder) convertView.getTag(R.id.storage_listview_chk);
        }
        if (holderText != null) {
            // totalMemoryText is "?" for an unlistable location, which gives "Total memory ?".
            String textData = "Total memory " + items.get(position).totalMemoryText;
            holderText.textView.setText(textData);
        }

        if (holderTextFree != null) {
            String textData = "Free memory " + items.get(position).freeMemoryText;
            holderTextFree.textView.setText(textData);
        }

        if (chartHolder != null) {
            // These byte counts were fixed when the scan ran, and scrolling does not refresh them.
            long free = items.get(position).freeBytes;
            long total = items.get(position).totalBytes;
            long used = items.get(position).usedBytes;
            // Integer division truncates. For example, free=30 and total=120 gives 25, and the two
            // parts can add up to less than 100. A volume reporting no size shows an empty pie.
            int percentageFree = total == 0 ? 0 : (int) (100* free/total);
            // This is the used share; for example, used=90 and total=120 gives 75.
            int percentageUsed = total == 0 ? 0 : (int) (100* used/total);
            int[] values = {percentageFree,percentageUsed};
            CategorySeries dataSet = new CategorySeries("pie");
            dataSet.add("Free memory", values[0]);
            dataSet.add("Busy memory", values[1]);
            // Free is drawn green and used red; each color is matched to its series by the order
            // in which the series were added.
            int[] colors = new int[]{0xff00ff00,0xffff0000};

            DefaultRenderer rndr = new DefaultRenderer();

            // One renderer per series, in the same order as dataSet, so index i pairs colors[i]
            // with the i-th slice.
            for( int i =0;i<2;i++ ){
                SimpleSeriesRenderer rendererSimple = new SimpleSeriesRenderer();
                rendererSimple.setColor(colors[i]);
                rendererSimple.aE(false);
                rendererSimple.setStroke(BasicStroke.SOLID);
                rndr.addSeriesRenderer(rendererSimple);
            }

            rndr.aA(false);
            rndr.aC(false);
            rndr.aB(false);
            rndr.ax(false);
            rndr.setBackgroundColor(0xffffffff);
            rndr.ay(false);
            rndr.aD(false);
            rndr.az(false);

            // Replaces the chart a recycled row still shows.
            chartHolder.addChart(ChartFactory.getPieChartView(context, dataSet, rndr));
            // This is a substring match against selectedPath, so a path contained in a longer
            // selected path also counts as selected.
            if (checkBoxHolder != null) {
                // A location with an empty path would always be checked, because every string
                // contains the empty string.
                checkBoxHolder.checkBox.setChecked(selectedPath.contains(items.get(position).path));
            }
        }

        return convertView;
    }

    /**
     * View holders are cached in row tags so that getView and getHeaderView skip findViewById when
     * a view is reused.
     */
    class HeaderHolder {
        TextView textView;
    }
    class MemoryTextHolder {
        TextView textView;
    }
    class ChartHolder {
        LinearLayout chartLayout;

        public void addChart(GraphicalView graphicalView){
            chartLayout.removeAllViews();
            chartLayout.addView(graphicalView);
        }
    }
    class CheckBoxHolder {
        CheckBox checkBox;
    }


}
