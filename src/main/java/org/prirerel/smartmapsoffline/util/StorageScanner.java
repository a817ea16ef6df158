/*
 * Builds the list of storage locations shown to the user, each with its sizes already loaded.
 * scanStorages first adds the primary external storage if it is mounted. On API 19 and up it then
 * tries the one removable volume derived from the app's external files directories. Only if that
 * yields nothing listable does it probe a fixed series of known mount paths, adding every one that
 * can be listed. setContext must be called before scanStorages, and the same ArrayList is cleared,
 * refilled and returned on each scan, so a list handed out earlier changes when the scanner runs
 * again.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.prirerel.smartmapsoffline.R;

public class StorageScanner {
    /**
     * Reused across scans and created lazily on the first scanStorages call.
     */
    private ArrayList<StorageInfo> storages;
    private Context context;
    /**
     * Assigned only when the primary storage is mounted; otherwise it keeps the value from the
     * previous scan.
     */
    private StorageInfo externalStorage;

    private void addStorage(StorageInfo storageInfo){
        // Appends without checking for an existing entry with the same path.
        storages.add(storageInfo);
    }

    /**
     * For each non-emulated app directory outside the primary storage (which scanStorages adds
     * already), cuts the path back to the volume root. For example,
     * "/storage/XXXX-XXXX/Android/data/pkg/files" has parent ".../Android/data/pkg", and removing
     * "Android/data/pkg" leaves "/storage/XXXX-XXXX/". The last matching entry wins. If
     * "/Android/data/" is absent, the index is 0, the whole string is removed and "" is returned.
     */
    private String findExternalSdPath(Context context){
        String sdCardPath = "";
        // getExternalFilesDirs exists from API 19, so scanStorages calls this only behind the
        // KITKAT check; entries can be null for volumes that are not available.
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        if (externalFilesDirs != null && externalFilesDirs.length > 0) {
            for (File file : externalFilesDirs) {
                // Appending the separator makes this a test for paths strictly inside the primary
                // storage root, so a root "/a" does not claim a sibling "/ab/...".
                if (file != null && !file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator)) {
                    // Paths containing "emulated" are skipped too, even when they lie outside the
                    // primary root.
                    if (!file.getAbsolutePath().contains("emulated")) {
                        String storageDirectory = file.getParent();
                        // The +1 skips the leading slash of "/Android/data/", so the volume root
                        // that remains keeps its trailing slash.
                        String removeRestOfPath = storageDirectory.substring(storageDirectory.lastIndexOf("/Android/data/")+1);
                        sdCardPath = storageDirectory.replace(removeRestOfPath, "");
                    }
                }
            }
        }
        return sdCardPath;
    }

    public void setContext(Context ctx){
        // Must be called before scanStorages; the context is also handed to each StorageInfo
        // through loadStats.
        this.context = ctx;
    }

    public ArrayList<StorageInfo> scanStorages(){
        // Clearing instead of replacing keeps the same list object that earlier callers hold.
        if(storages == null){
            storages  = new ArrayList<StorageInfo>();
        } else {
            storages.clear();
        }

        // Only the fully mounted state counts; a read-only mount is left out.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // The path gets a trailing separator, matching the form of the card paths below; label
            // and summary stay null here but are empty strings for cards.
            externalStorage  = new StorageInfo(context.getResources().getString(R.string.storage_external), Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator, null, null);
            externalStorage.loadStats(context);
            addStorage(externalStorage);
        }


        // Set only when the derived card is actually added, so a derived path that cannot be
        // listed still leads to the fixed-path probe.
        boolean sdCardFound = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String sdCardPath = findExternalSdPath(context);
            // An empty result means no secondary volume was found, or the path held no
            // "/Android/data/".
            if(!TextUtils.isEmpty(sdCardPath)){
            final StorageInfo sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), sdCardPath, "", "");

            if(sdCard.isAccessible()){
            sdCard.loadStats(context);
            addStorage(sdCard);
            sdCardFound = true;
        }
            }
        }

        // Fallback probe, and the only path below API 19. Every candidate is tried in order, and
        // each one that can be listed is added with the same storage_card name, so several can be
        // added in one scan.
        if (!sdCardFound){
            // Each probe constructs, checks and loads a new StorageInfo; loadStats repeats the
            // listing check and the StatFs queries several times for each accepted path.
            StorageInfo sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard1/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard2/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/external_sd/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/external_sd1/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/external_sd2/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }


            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/ext_sd/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/extSdCard/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard-ext/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard1-ext/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard2-ext/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sd/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sd1/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sd2/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/sdcard0/external_sdcard/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            // Candidates under /mnt and other roots follow the /storage ones, and the order here
            // sets their order in the returned list.
            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/mnt/extsdcard/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/mnt/sdcard/external_sd/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/mnt/media_rw/sdcard1/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/removable/microsd/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/mnt/emmc/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/removable/sdcard1/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            // These paths sit under /data but are not exactly "/data", so isAccessible still
            // requires them to be listable.
            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/data/sdext/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/data/sdext2/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/data/sdext3/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/data/sdext4/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            // Paths at the file system root, outside /storage and /mnt.
            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/sdcard1/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/sdcard2/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }

            // Last candidate; after it the list holds the primary storage, if mounted, and every
            // listable fallback path.
            sdCard = new StorageInfo(context.getResources().getString(R.string.storage_card), "/storage/microsd/", "", "");
            if(sdCard.isAccessible()){
                sdCard.loadStats(context);
                addStorage(sdCard);
            }
        }

        // Returns the field itself, not a copy; an empty list means nothing was mounted or
        // listable.
        return storages;
    }
}
