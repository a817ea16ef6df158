/*
 * Builds a dialog that browses the file system from the external storage root, lists folders
 * before files, and passes the chosen file's path to a FileSelectedListener when OK is pressed.
 * The constructor creates the title, the parent-folder row and the list. show() is what first
 * loads the entries and attaches the adapter, so the click handlers work only once the dialog has
 * been shown. currentPath, the files list and selectedIndex are shared by all handlers. Navigation
 * rewrites currentPath, reloads files in place and clears the selection, while tapping a file
 * toggles selectedIndex.
 */
package org.prirerel.smartmapsoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserDialog extends AlertDialog.Builder {

    /**
     * currentPath changes only through the parent row or a folder tap, and each change is followed
     * by refreshList.
     */
    private String currentPath;
    private FileSelectedListener listener;
    private FilenameFilter filenameFilter;
    /**
     * This is the backing list for the adapter built in show(). It is cleared and refilled in
     * place, so the adapter sees new entries without being replaced.
     */
    private List<File> files;
    private ListView listView;
    private TextView titleView;
    private Drawable folderIcon;
    private Drawable fileIcon;
    private String emptyMessage = "";
    /**
     * Holds the position of the selected file row, or -1 when none is selected. It is reset
     * whenever the list is reloaded, so an old position never points into a new folder.
     */
    private int selectedIndex = -1;

    public FileChooserDialog(Context context) {
        super(context);
        currentPath = Environment.getExternalStorageDirectory().getPath();

        files = new ArrayList<File>();

        titleView = createTitleView(context);
        updateTitle();

        LinearLayout layout = createLayout(context);

        layout.addView(createParentButton(context));

        listView = createListView(context);
        layout.addView(listView);

        setCustomTitle(titleView)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK does nothing unless a file row is selected and a listener is set.
                        // File.toString gives the file's path.
                        if (selectedIndex > -1 && listener != null) {
                            listener.onFileSelected(listView.getItemAtPosition(selectedIndex).toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
    }

    private static Display getDisplay(final Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static Point getScreenSize(final Context context) {
        final Point point = new Point();
        getDisplay(context).getSize(point);
        return point;
    }

    private static int getScreenHeight(final Context context) {
        return getScreenSize(context).y;
    }

    private LinearLayout createLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The minimum height equals the full display height in pixels, so the dialog body does not
        // shrink when a folder has few entries.
        linearLayout.setMinimumHeight(getScreenHeight(context));

        return linearLayout;
    }

    private int getListItemHeight(Context context) {
        final TypedValue typedValue = new TypedValue();
        final DisplayMetrics metrics = new DisplayMetrics();

        // Resolves the theme's small list item height and converts it to pixels with the display
        // metrics. Text rows use this value as their height.
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
        getDisplay(context).getMetrics(metrics);

        return (int) TypedValue.complexToDimension(typedValue.data, metrics);
    }

    private TextView createTitleView(Context context) {
        return createTextView(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
    }

    private TextView createParentButton(Context context) {
        TextView textView = createTextView(context, android.R.style.TextAppearance_DeviceDefault_Small);
        Drawable icon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_directions);
        // Icons are fixed at 60 by 60 pixels whatever the screen density.
        icon.setBounds(0, 0, 60, 60);
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(currentPath);

                File parentFile = file.getParentFile();

                // At the file system root getParentFile returns null, so the tap leaves the path
                // and the list as they are.
                if (parentFile != null) {
                    currentPath = parentFile.getPath();

                    // The cast relies on show() having installed a FileListAdapter.
                    FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
                    refreshList(adapter);
                }
            }
        });

        return textView;
    }

    private ListView createListView(Context context) {
        ListView listView = new ListView(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
                File file = adapter.getItem(position);

                // Tapping a folder enters it. Tapping a file selects it, and tapping the same file
                // again clears the selection: taps on rows 3, 3, 5 leave selectedIndex at 5 after
                // passing through -1.
                if (file.isDirectory()) {
                    currentPath = file.getPath();
                    refreshList(adapter);
                } else {
                    if(selectedIndex != position)
                        selectedIndex = position;
                    else
                        selectedIndex = -1;
                    // Redraws the rows so the highlight colour moves to the new selection.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return listView;
    }

    private void refreshList(ArrayAdapter<File> adapter) {
        // listFiles runs before files is cleared, so if it throws, the previous entries and
        // selection stay untouched.
        try {
            List<File> entries = listFiles(currentPath);
            files.clear();
            selectedIndex = -1;
            files.addAll(entries);
            adapter.notifyDataSetChanged();
            updateTitle();
        }
        catch (NullPointerException e)
        {
            // The toast shows emptyMessage when it holds text, otherwise the platform's
            // unknown-name string.
            String message = getContext().getResources().getString(android.R.string.unknownName);
            if (!emptyMessage.equals(""))
                message = emptyMessage;
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        }
    }

    private List<File> listFiles(String directory) {
        File file = new File(directory);
        File[] files = file.listFiles(filenameFilter);
        // File.listFiles returns null for a path that is not a readable directory. That case
        // becomes an empty list rather than an error.
        List<File> list = Arrays.asList(files != null ? files : new File[0]);

        // Directories first, then by path
        Collections.sort(list, new Comparator()
        {
            // Folders sort before files. Otherwise entries compare by full path with
            // String.compareTo, which is case-sensitive, so 'Zoo' comes before 'apple'.
            public int compareFiles(File file, File file2) {
                if (file.isDirectory() && file2.isFile())
                    return -1;
                else if (file.isFile() && file2.isDirectory())
                    return 1;
                else
                    return file.getPath().compareTo(file2.getPath());
            }
            @Override
            public int compare(Object obj1, Object obj2)
            {
                File file1 = (File)obj1;
                File file2 = (File)obj2;

                return compareFiles(file1, file2);
            }
        });
        return list;
    }

    private void updateTitle()

    {
        String path = currentPath;
        // The title may use 99 percent of the display width; at 1080 pixels that is 1069.
        Double screenValue = getScreenSize(getContext()).x * 0.99;
        int maxWidth = screenValue.intValue();

        if (measureTextWidth(path, titleView.getPaint()) > maxWidth) {
            // Leading path segments are dropped until the text with a '...' prefix fits. indexOf
            // from position 2 skips the leading slash, so '/storage/emulated/0' becomes
            // '/emulated/0'. With no later slash, two characters are cut instead.
            while (measureTextWidth("..." + path, titleView.getPaint()) > maxWidth) {
                int i = path.indexOf("/", 2);

                if (i > 0) {
                    path = path.substring(i);
                } else {
                    path = path.substring(2);
                }
            }

            path = "..." + path;
        }

        titleView.setText(path);
    }

    private TextView createTextView(Context context, int textAppearance)
    {
        TextView textView = new TextView(context);

        textView.setTextAppearance(context, textAppearance);

        int height = getListItemHeight(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        textView.setMinHeight(height);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(15, 0, 0, 0);

        return textView;
    }

    public int measureTextWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Adds 80 pixels of margin to the ink width plus its left offset, so text 500 pixels wide
        // with left 2 measures 582.
        return bounds.width() + bounds.left + 80;
    }

    public FileChooserDialog setOnFileSelectedListener(FileSelectedListener listener)
    {
        this.listener = listener;
        return this;
    }

    public FileChooserDialog setFilter(final String filterValue) {
        filenameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(String.format("%s/%s", dir.getPath(), filename));
                // Only plain files must match filterValue as a whole-name regular expression:
                // '.*\.map' accepts 'a.map' but not 'a.txt'. Folders always pass so they can still
                // be entered.
                return file.isFile() ? file.getName().matches(filterValue) : true;
            }
        };

        return this;
    }

    @Override
    public AlertDialog show() {
        // Each show reloads entries from currentPath and wraps the same files list in a new
        // adapter.
        files.clear();
        files.addAll(listFiles(currentPath));
        ArrayAdapter<File> adapter = new FileListAdapter(getContext(), files);

        listView.setAdapter(adapter);

        return super.show();
    }

    public interface FileSelectedListener
    {
        void onFileSelected(String path);
    }

    /**
     * Shows each file by name only, using the platform's single-text-view row, with the current
     * selection marked by the background colour.
     */
    private class FileListAdapter extends ArrayAdapter<File> {

        public FileListAdapter(Context context, List<File> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        private void applyIcon(TextView view, Drawable icon) {
            // A null icon clears any drawable that a recycled row still carries.
            if (view != null) {
                if (icon != null) {
                    icon.setBounds(0, 0, 60, 60);
                    view.setCompoundDrawables(icon, null, null, null);
                } else {
                    view.setCompoundDrawables(null, null, null, null);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // simple_list_item_1 is a TextView, which the cast below depends on.
            View view = super.getView(position, convertView, parent);

            TextView textView = (TextView) view;
            File file = getItem(position);

            if (textView != null) {
                textView.setText(file.getName());

                if (file.isDirectory()) {
                    applyIcon(textView, folderIcon);
                    // Folder rows are never selected; a recycled row loses its selection colour.
                    textView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                } else {
                    applyIcon(textView, fileIcon);
                    // The selected file row is holo_blue_dark and the rest are transparent.
                    textView.setBackgroundColor(selectedIndex == position ? getContext().getResources().getColor(android.R.color.holo_blue_dark) : getContext().getResources().getColor(android.R.color.transparent));
                }
            }


            return view;
        }
    }
}
