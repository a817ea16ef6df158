/*
 * Describes one storage location by path and display strings, and fills in its total, free and
 * used sizes from StatFs, both as byte counts and as formatted text. Call loadStats before reading
 * the size fields; until then they are 0 or null.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

public class StorageInfo extends BaseItem {

    public String path,  label, summary;
    public boolean accessible;
    public String name, usedMemoryText;
    public String freeMemoryText, totalMemoryText;
    public long freeBytes, totalBytes, usedBytes;
    public Context context;

    public StorageInfo(String name, String path, String label, String summary) {
        this.name = name;
        this.path = path;
        this.label = label;
        this.summary = summary;
    }

    public void loadStats(Context context) {
        // context must be set first, because each format method passes it to
        // Formatter.formatFileSize.
        this.context = context;
        this.accessible = isAccessible();
        this.totalMemoryText = formatTotalMemory();
        this.totalBytes = totalMemory();
        this.freeMemoryText = formatFreeMemory();
        this.freeBytes = freeMemory();
        this.usedMemoryText = formatUsedMemory();
        this.usedBytes = usedMemory();
    }

    /**
     * Free blocks times block size; for example, 1000 blocks of 4096 bytes gives 4,096,000. A path
     * that StatFs rejects gives 0.
     */
    public long freeMemory() {
        long size = 0;
        try {
            final StatFs stat = new StatFs(path);
            final long freeBlocks = stat.getFreeBlocks();
            final long blockSize = stat.getBlockSize();
            size = freeBlocks * blockSize;
        } catch (IllegalArgumentException ignored) {
            // Nothing to do, size is already 0
        }
        return size;
    }

    public long totalMemory() {
        long size = 0;
        try {
            final StatFs stat = new StatFs(path);
            final long blockCount = stat.getBlockCount();
            final long blockSize = stat.getBlockSize();
            size = blockCount * blockSize;
        } catch (IllegalArgumentException ignored) {
            // Nothing to do, size is already 0
        }
        return size;
    }

    public String formatTotalMemory() {
        // Returns "?" without querying StatFs when isAccessible is false.
        String size = "?";
        if(isAccessible()){
            size = Formatter.formatFileSize(context, totalMemory());
        }

        return size;
    }

    public String formatFreeMemory() {
        String size = "?";
        if(isAccessible()){
            size = Formatter.formatFileSize(context, freeMemory());
        }

        return size;
    }

    public long usedMemory() {
        // Each call queries StatFs twice, so the result can shift if space changes between the two
        // reads; an unreadable path gives 0 - 0 = 0.
        return totalMemory() - freeMemory();
    }

    public String formatUsedMemory() {
        String size = "?";
        if(isAccessible()){
            size = Formatter.formatFileSize(context, usedMemory());
        }

        return size;
    }

    public boolean isAccessible(){
        // "/data" always counts as accessible; other paths must be listable
        return path.equals("/data") || new File(path).list() != null;
    }
}
