package org.prirerel.smartmapsoffline.download;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.FileUtils;
import org.prirerel.smartmapsoffline.util.SystemUtils;

/**
 * Runs background housekeeping commands one at a time on a worker thread.
 */
public class AsyncService extends IntentService {

    /**
     * Instantiates a new IntentService instance
     */
    public AsyncService() {
        super("AsyncService");
    }

    /**
     * The row is read before it is deleted so the file path is still known afterwards. With no row
     * for the id, only the database delete runs.
     */
    protected void deleteDownload(long rowId) {
        DownloadItem item = DownloadDao.getById(getContentResolver(), rowId);
        DownloadDao.deleteById(getContentResolver(), rowId);

        if (item != null) {
            FileUtils.deleteFile(item.tempFile);
        }
    }

    protected void clearHistory() {
        DownloadDao.deleteHistory(getContentResolver());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Commands arrive as int codes. A missing extra gives -1, and it or any unknown code
            // does nothing.
            int command = intent.getIntExtra("ServiceCommand", -1);

            if (command == 10000) {
                runStartupTasks();
            } else if (command == 20002) {
                long rowId = intent.getLongExtra("RowId", -1L);

                deleteDownload(rowId);
            } else if (command == 20001) {
                clearHistory();
            }
        } catch (Throwable exc) {
            // a failed command ends here, logged
            AppLog.warning(exc, "AsyncService command failed");
        }
    }

    protected void runStartupTasks() {
        initializeInBackground();
        // A ringtone failure is caught inside, so stale-file cleanup still runs.
        removeStaleTempFiles();
    }

    /**
     * Deletes temp files that don't have a matching ref in the db.
     */
    protected void removeStaleTempFiles() {
        // get names from db in temp file path
        Cursor cursor = DownloadDao.queryQueue(getContentResolver());

        // put temp file names in a HashSet
        HashSet<String> set = new HashSet<String>(cursor.getCount());

        int tempColIndex = cursor.getColumnIndex("TempFilePath");

        try {
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(tempColIndex);

                // Only the bare file name is kept, because the comparison below is against names
                // inside the download directory.
                set.add(new File(filePath).getName());
            }
        } finally {
            cursor.close();
        }

        // foreach list item, remove if not present
        File downloadDir = FileUtils.getDownloadDir(getApplicationContext());

        for (File file : downloadDir.listFiles()) {
            String name = file.getName();

            // Any file in the download directory that no database row names as its temp file is
            // deleted.
            if (!set.contains(name)) {
                file.delete();
                AppLog.verboseDebug("Deleted stale temp file: " + name);
            }
        }
    }

    protected void initializeInBackground() {
        try {
            SystemUtils.ensureDefaultRingtone(this);
            AppLog.verbose("RequestService.backgroundInitialize ringtone ok");
        } catch (Exception exc) {
            AppLog.warn("RequestService.backgroundInitialize ringtone failure");
        }
    }
}
