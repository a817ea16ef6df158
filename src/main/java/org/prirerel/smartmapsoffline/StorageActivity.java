/*
 * Lets the user pick a storage volume for downloaded maps and moves the existing map files there.
 * onCreate measures the current download folder and fills a sticky-header list with the volumes. A
 * tap either refuses, when it is the same volume or there is too little free space, or asks for
 * confirmation. After confirmation a background thread creates <volume>/Android/data/<package>/,
 * saves it as the download path, and moves every .map and .smdb file from the old folder. On any
 * failed move it moves the moved files back and restores the old path, and the UI thread then
 * closes the screen or shows a failure message.
 */
package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.util.IoUtils;
import org.prirerel.smartmapsoffline.util.StorageInfo;
import org.prirerel.smartmapsoffline.util.StorageListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StorageActivity extends Activity {
    private StickyListHeadersListView storageList;
    private SettingsStore settingsStore;
    /**
     * Measured once in onCreate and not updated after a move.
     */
    private long mapsFolderBytes = 0;

    /**
     * Joins path and name directly, so path must end with a separator. A failure is only logged,
     * not reported to the caller.
     */
    private void deleteFile(String path, String name) {
        try {

            File file = new File(path + name);
            file.delete();

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Copies inputFile into outputPathStr in 1 KB chunks, then deletes the source. Both paths are
     * joined directly to the file name, so each must end with a separator. Errors are logged and
     * give false, and the source is deleted only after a full copy.
     */
    private boolean moveFile(String inputPathStr, String inputFile, String outputPathStr) {

        InputStream in = null;
        OutputStream out = null;
        try {

            // Creates the target folder tree if needed. The result of mkdirs is not checked, so a
            // failure shows up when the output stream is opened.
            File f = new File(outputPathStr);
            if (!f.exists()) {
                f.mkdirs();
            }
            in = new FileInputStream(inputPathStr + inputFile);
            out = new FileOutputStream(outputPathStr + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

            // The source is removed only after both streams closed without error. An exception
            // earlier keeps the source and returns false, and a partial target file may remain.
            new File(inputPathStr + inputFile).delete();
            return true;

        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return false;
    }

    /**
     * Shows a dialog with one button whose OK closes the activity, so every message shown this way
     * ends the screen.
     */
    static void showMessage(final StorageActivity activity, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);
        builder.setNeutralButton(activity.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        activity.finish();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Recursively sums file lengths, and a missing directory counts as 0. Example: a 100-byte file
     * plus a subfolder holding a 50-byte file gives 150.
     */
    private static long folderSize(File directory) {
        long length = 0;
        if (directory.exists()) {
            File[] files = directory.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    length += folderSize(files[i]);
                } else {
                    length += files[i].length();
                }
            }
        }
        return length;

    }

    /**
     * Created on the UI thread in the confirm handler and dismissed from the worker thread through
     * runOnUiThread.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectstorage);

        settingsStore = SettingsStore.getInstance(this);

        final String downloadPath = settingsStore.downloadPath;
        final File downloadDir = new File(downloadPath);
        // mapsFolderBytes holds the bytes the current download folder uses. A target volume is accepted
        // only if it has more free bytes than that.
        mapsFolderBytes = folderSize(downloadDir);

        storageList = findViewById(R.id.oamStorageList);
        StorageListAdapter adapter = new StorageListAdapter(this, downloadPath);
        storageList.setAdapter(adapter);
        storageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final StorageActivity activity = this;

        storageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, int position, long arg) {
                final StorageInfo storageInfo = (StorageInfo) storageList.getItemAtPosition(position);

                // Substring test: the current path counts as on this volume when it contains the
                // volume's path. For example, "/storage/sdcard0/Android/data/..." contains
                // "/storage/sdcard0/".
                if (downloadPath.contains(storageInfo.path)) {
                    showMessage(activity, getResources().getString(R.string.storage_already_set));
                } else {
                    // Needs strictly more free bytes than the current folder uses. With 1000 bytes
                    // used, a volume with exactly 1000 bytes free is refused.
                    if (storageInfo.freeBytes > mapsFolderBytes) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getResources().getString(R.string.storage_move_file));
                        builder.setTitle(activity.getResources().getString(R.string.warning));

                        // The neutral OK button starts the move, while the positive button
                        // labelled cancel only closes the screen.
                        builder.setNeutralButton(activity.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {

                                        progressDialog = new ProgressDialog(activity);
                                        // Not cancelable, so the user cannot leave the screen
                                        // while files are being moved.
                                        progressDialog.setCancelable(false);
                                        progressDialog.setMessage(getResources().getString(R.string.moving_maps));
                                        progressDialog.show();

                                        final Runnable runnable = new Runnable() {
                                            // Becomes false if any single move fails. The
                                            // UI-thread block reads it afterwards to choose
                                            // between finishing and showing the error message.
                                            private boolean moved = true;

                                            @Override
                                            public void run() {

                                                // Target folder on the chosen volume. It ends in a
                                                // separator, as moveFile needs.
                                                String path = storageInfo.path
                                                        + "Android" + File.separator + "data"
                                                        + File.separator
                                                        + PackageNameHelper.getPackageName() + File.separator;

                                                boolean isExist = false;

                                                File file = new File(path);
                                                // isExist marks a folder that was there before. Only
                                                // a folder that was missing gets the extra
                                                // writability probe on KITKAT and later.
                                                if (file.exists() && file.isDirectory()) {
                                                    isExist = true;
                                                } else {
                                                    file.mkdirs();
                                                }

                                                if (!isExist
                                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    if (!SmartMapsApplication.isDirWritable(file)) {
                                                        File[] extFolders = SmartMapsApplication
                                                                .getExternalDirs(activity);
                                                        if (extFolders.length > 0) {
                                                            SmartMapsApplication.isDirWritable(file);
                                                        }
                                                    }
                                                }

                                                // Proceeds if the folder exists, or on KITKAT and
                                                // later if a temp file can be written there.
                                                // Otherwise nothing is saved or moved, moved stays
                                                // true, and the screen simply closes.
                                                if ((file.exists() && file.isDirectory())
                                                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                                        && SmartMapsApplication.isDirWritable(file)) {

                                                    // The new path is saved before any file is moved; a
                                                    // failed move brings the moved maps back and puts
                                                    // the old path back.
                                                    settingsStore.downloadPath = path;
                                                    settingsStore.saveDownloadPath();

                                                    // The old folder must be a directory, or writable on
                                                    // KITKAT and later, before its entries are listed.
                                                    if ((downloadDir.exists() && downloadDir.isDirectory())
                                                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                                            && SmartMapsApplication.isDirWritable(downloadDir)) {

                                                        List<File> mapFiles = new ArrayList<File>();
                                                        for (File entry : downloadDir.listFiles()) {
                                                            // Only plain files ending in .map or .smdb are
                                                            // moved. Subfolders and all other files stay in the
                                                            // old folder.
                                                            if (!entry.isDirectory() && (entry.getName().endsWith(".map") || entry.getName().endsWith(".smdb"))) {
                                                                mapFiles.add(entry);

                                                            }
                                                        }

                                                        // moveFile removes each source file after copying it
                                                        Iterator<File> iterator = mapFiles.iterator();
                                                        while (iterator.hasNext()) {
                                                            // &= keeps going after a failure, so every file is
                                                            // tried. For example, with three files where the
                                                            // second fails, the first and third are still moved
                                                            // and moved ends false.
                                                            moved &= moveFile(downloadPath, iterator.next().getName(), path);
                                                        }

                                                        // the same iterator is already exhausted here
                                                        while (iterator.hasNext()) {
                                                            deleteFile(downloadPath, iterator.next().getName());
                                                        }

                                                        // Rollback: a listed file no longer present in the
                                                        // old folder was moved, so it is copied back. A file
                                                        // whose move failed still exists there and is
                                                        // skipped. The old path is then saved again.
                                                        if (!moved) {
                                                            for (File entry : mapFiles) {
                                                                if (!entry.exists()) {
                                                                    moveFile(path, entry.getName(), downloadPath);
                                                                }
                                                            }
                                                            settingsStore.downloadPath = downloadPath;
                                                            settingsStore.saveDownloadPath();
                                                        }
                                                    }
                                                }

                                                // Dismissing the dialog, finishing and showing
                                                // messages must happen on the UI thread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();

                                                        if (moved) {
                                                            activity.finish();
                                                        } else {
                                                            showMessage(activity, getResources().getString(R.string.storage_move_failed));
                                                        }
                                                    }
                                                });
                                            }

                                        };

                                        // The files are moved on a separate thread so the UI
                                        // thread stays responsive during large copies.
                                        new Thread(runnable).start();

                                    }

                                });

                        builder.setPositiveButton(activity.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {

                                        activity.finish();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {

                        // Shown when the target volume does not have more free bytes than the maps
                        // folder uses.
                        showMessage(activity, getResources().getString(R.string.storage_enough_memory));
                    }
                }
            }
        });
    }
}
