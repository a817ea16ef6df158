/*
 * Builds the Intents the download code uses to start AsyncService and DownloadService, to send
 * download commands, and to carry a full DownloadItem as extras. createRefreshIntent and
 * populateFromIntent are the two ends of one round trip: each writes or reads the same set of
 * string keys, so a change to either must be mirrored in the other. Every builder that sets a
 * command id or row id puts it under "ServiceCommand" or "RowId".
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.download.AsyncService;
import org.prirerel.smartmapsoffline.download.DownloadService;

public class Intents {
    /**
     * Unlike createAsyncCommandIntent, this also names the row the command applies to.
     */
    public static Intent createAsyncIntent(Context context, int commandId, long taskId) {
        final Intent intent = new Intent(context, AsyncService.class);
        intent.putExtra("ServiceCommand", commandId);
        intent.putExtra("RowId", taskId);
        return intent;
    }

    /**
     * Each field travels under the key that populateFromIntent reads back into that same field.
     * For example, queueOrder goes out as "LastModified" and comes back from "LastModified". Keep the two
     * methods paired key by key.
     */
    public static Intent createRefreshIntent(DownloadItem item) {
        // The intent has an action but no component, so it reaches whatever matches that action
        // string.
        final Intent intent = new Intent("org.prirerel.smartmapsoffline.ActionRefresh");
        intent.putExtra("RowId", item.rowId);
        intent.putExtra("Status", item.status.code);
        intent.putExtra("DownloadUrl", item.downloadUrl);
        // file and tempFile must be non-null here, since toString is called on each.
        intent.putExtra("FilePath", item.file.toString());
        intent.putExtra("TempFilePath", item.tempFile.toString());
        intent.putExtra("BytesTotal", item.bytesTotal);
        intent.putExtra("BytesDownloaded", item.bytesDownloaded);
        intent.putExtra("LastModified", item.queueOrder);
        intent.putExtra("RetryCount", item.retryCount);
        intent.putExtra("HeaderETag", item.headerETag);
        intent.putExtra("TimeLeft", item.timeLeft);
        intent.putExtra("Speed", item.speed);
        intent.putExtra("QueryOrder", item.lastModified);
        intent.putExtra("MapPid", item.mapPid);
        intent.putExtra("MapName", item.mapName);
        intent.putExtra("MapImage", item.mapImage);
        intent.putExtra("MapVersion", item.mapVersion);
        intent.putExtra("MapZipfilename", item.mapZipfilename);
        intent.putExtra("MapFilename", item.mapFilename);
        intent.putExtra("MapRu", item.mapRu);
        intent.putExtra("MapUk", item.mapUk);
        return intent;
    }

    public static DownloadItem populateFromIntent(DownloadItem info, Intent intent) {
        if(info == null){
            // Passing null creates a fresh DownloadItem; otherwise every field below is
            // overwritten in place on the given item, and that same object is returned.
            info = new DownloadItem();
        }
        // Missing numeric extras fall back to -1, so an intent without these keys yields rowId -1,
        // bytesTotal -1 and so on.
        info.rowId = intent.getLongExtra("RowId", -1);
        final int statusCode = intent.getIntExtra("Status", -1);
        info.status = DownloadStatus.fromCode(statusCode);
        info.downloadUrl = intent.getStringExtra("DownloadUrl");
        // FilePath and TempFilePath must be present, because new File(null) throws
        // NullPointerException.
        info.file = new File(intent.getStringExtra("FilePath"));
        info.tempFile = new File(intent.getStringExtra("TempFilePath"));
        info.bytesTotal = intent.getLongExtra("BytesTotal", -1);
        info.bytesDownloaded = intent.getLongExtra("BytesDownloaded", -1);
        info.queueOrder = intent.getLongExtra("LastModified", -1);
        info.retryCount = intent.getIntExtra("RetryCount", -1);
        info.headerETag = intent.getStringExtra("HeaderETag");
        info.timeLeft = intent.getLongExtra("TimeLeft", -1);
        info.speed = intent.getLongExtra("Speed", -1);
        info.lastModified = intent.getDoubleExtra("QueryOrder", -1);
        info.mapPid = intent.getStringExtra("MapPid");
        info.mapName = intent.getStringExtra("MapName");
        info.mapImage = intent.getStringExtra("MapImage");
        info.mapVersion = intent.getFloatExtra("MapVersion", -1);
        info.mapZipfilename = intent.getStringExtra("MapZipfilename");
        info.mapFilename = intent.getStringExtra("MapFilename");
        info.mapRu = intent.getStringExtra("MapRu");
        info.mapUk = intent.getStringExtra("MapUk");
        return info;
    }

    public static Intent createDownloadIntent(Context context, long id) {
        // The component is built from the application context's package, and only the row id is
        // sent.
        final Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.putExtra("RowId", id);
        return intent;
    }

    public static Intent createDownloadCommandIntent(int command) {
        // This intent carries only an action, like the refresh intent, so no service class is
        // named here.
        final Intent intent = new Intent("org.prirerel.smartmapsoffline.ActionDownloadCommand");
        intent.putExtra("ServiceCommand", command);
        return intent;
    }

    public static Intent createAsyncCommandIntent(Context context, int command) {
        // Same target as createAsyncIntent, but with no RowId extra.
        final Intent intent = new Intent(context, AsyncService.class);
        intent.putExtra("ServiceCommand", command);
        return intent;
    }
}
