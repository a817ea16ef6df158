/*
 * Returns the bytes available on the file system that holds an existing directory, or -1 for a
 * missing path or a plain file.
 */
package org.prirerel.smartmapsoffline.util;

import android.os.StatFs;

import java.io.File;

public class StorageUtils {
    public static long getAvailableBytes(File file) {
        if(file.exists() && file.isDirectory()){
            final StatFs stats = new StatFs(file.getPath());
            final long blockSize = stats.getBlockSize();
            return stats.getAvailableBlocks()*blockSize;
        }
        return -1;
    }

}
