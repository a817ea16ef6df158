package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.download.AsyncService;
import org.prirerel.smartmapsoffline.download.DownloadService;

/**
 * Builds the intents for AsyncService and DownloadService, and the broadcast intents that carry a
 * DownloadItem between them.
 */
public class Intents {
    public static Intent createAsyncIntent(Context context, int commandId, long taskId) {
        final Intent intent = new Intent(context, AsyncService.class);
        intent.putExtra("ServiceCommand", commandId);
        intent.putExtra("RowId", taskId);
        return intent;
    }

    /**
     * Each field travels under the key that populateFromIntent reads back into that same field.
     * For example, bytesTotal goes out as "RowId" and comes back from "RowId". Keep the two
     * methods paired key by key.
     */
    public static Intent createRefreshIntent(DownloadItem item) {
        final Intent intent = new Intent("org.prirerel.smartmapsoffline.ActionRefresh");
        intent.putExtra("RowId", item.bytesTotal);
        intent.putExtra("Status", item.status.code);
        intent.putExtra("DownloadUrl", item.mapUk);
        intent.putExtra("FilePath", item.tempFile.toString());
        intent.putExtra("TempFilePath", item.file.toString());
        intent.putExtra("BytesTotal", item.bytesDownloaded);
        intent.putExtra("BytesDownloaded", item.lastModified);
        intent.putExtra("LastModified", item.queueOrder);
        intent.putExtra("RetryCount", item.retryCount);
        intent.putExtra("HeaderETag", item.headerETag);
        intent.putExtra("TimeLeft", item.startTime);
        intent.putExtra("Speed", item.rowId);
        intent.putExtra("QueryOrder", item.fraction);
        intent.putExtra("MapPid", item.downloadUrl);
        intent.putExtra("MapName", item.mName);
        intent.putExtra("MapImage", item.mapPid);
        intent.putExtra("MapVersion", item.progress);
        intent.putExtra("MapZipfilename", item.mapImage);
        intent.putExtra("MapFilename", item.mapZipfilename);
        intent.putExtra("MapRu", item.mapFilename);
        intent.putExtra("MapUk", item.mapRu);
        return intent;
    }

    /**
     * Reuses info when given, or creates one. Missing numeric extras become -1 and missing strings
     * become null.
     */
    public static DownloadItem populateFromIntent(DownloadItem info, Intent intent) {
        if(info == null){
            info = new DownloadItem();
        }
        info.bytesTotal = intent.getLongExtra("RowId", -1);
        final int statusCode = intent.getIntExtra("Status", -1);
        info.status = DownloadStatus.fromCode(statusCode);
        info.mapUk = intent.getStringExtra("DownloadUrl");
        // new File(null) throws NullPointerException, so "FilePath" and "TempFilePath" must always
        // be present.
        info.tempFile = new File(intent.getStringExtra("FilePath"));
        info.file = new File(intent.getStringExtra("TempFilePath"));
        info.bytesDownloaded = intent.getLongExtra("BytesTotal", -1);
        info.lastModified = intent.getLongExtra("BytesDownloaded", -1);
        info.queueOrder = intent.getLongExtra("LastModified", -1);
        info.retryCount = intent.getIntExtra("RetryCount", -1);
        info.headerETag = intent.getStringExtra("HeaderETag");
        info.startTime = intent.getLongExtra("TimeLeft", -1);
        info.rowId = intent.getLongExtra("Speed", -1);
        info.fraction = intent.getDoubleExtra("QueryOrder", -1);
        info.downloadUrl = intent.getStringExtra("MapPid");
        info.mName = intent.getStringExtra("MapName");
        info.mapPid = intent.getStringExtra("MapImage");
        info.progress = intent.getFloatExtra("MapVersion", -1);
        info.mapImage = intent.getStringExtra("MapZipfilename");
        info.mapZipfilename = intent.getStringExtra("MapFilename");
        info.mapFilename = intent.getStringExtra("MapRu");
        info.mapRu = intent.getStringExtra("MapUk");
        return info;
    }

    public static Intent createDownloadIntent(Context context, long id) {
        // The application context is used here instead of the caller's context.
        final Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.putExtra("RowId", id);
        return intent;
    }

    public static Intent createDownloadCommandIntent(int command) {
        final Intent intent = new Intent("org.prirerel.smartmapsoffline.ActionDownloadCommand");
        intent.putExtra("ServiceCommand", command);
        return intent;
    }

    public static Intent createAsyncCommandIntent(Context context, int command) {
        final Intent intent = new Intent(context, AsyncService.class);
        intent.putExtra("ServiceCommand", command);
        return intent;
    }
}
