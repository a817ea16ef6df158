/*
 * Copies the files of one folder of the app's bundled assets into a folder on the file system. The
 * constructor fixes the asset root and the destination root. Callers can check and create the
 * destination with destExists and createDestFolder, then call copyAssets with subfolders relative
 * to both roots. Each listed asset is streamed into a file of the same name; a failed copy is
 * logged and skipped, so the remaining files are still copied.
 */
package org.prirerel.smartmapsoffline;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.prirerel.smartmapsoffline.util.IoUtils;

public class AssetCopier {
    private AssetManager assetManager;
    private String assetPath = null;
    private String destPath = null;

    public AssetCopier(String assetPath, String destPath, AssetManager assetManager) {
        super();
        this.assetPath = assetPath;
        this.destPath = destPath;
        this.assetManager = assetManager;
    }

    /**
     * Creates one directory level with mkdir rather than mkdirs, so the parent must already exist.
     * With isFullPath false, the name is taken relative to destPath.
     */
    private void createFolder(String folderName, boolean isFullPath) {
        if (!isFullPath)
            folderName = destPath + "/" + folderName;
        File newdir = new File(folderName);
        if (!newdir.exists())
            if (newdir.mkdir())
                Log.d("folder", "Folder " + newdir.getAbsolutePath() + " is created!");
            else
                Log.d("folder", "Folder is not created.");
        else
            Log.d("folder", "Folder " + newdir.getAbsolutePath() + " is exist");
    }

    /**
     * Copies with a 1 KB buffer until read returns -1. Neither stream is closed here.
     */
    private void copyStream(InputStream src, OutputStream dst) throws IOException {
        // Transfer bytes from in to out
        byte[] buffer = new byte[1024];
        int len;
        while ((len = src.read(buffer)) != -1) {
            dst.write(buffer, 0, len);
        }
    }

    public boolean fileExists(String file) {
        File f = new File(file);
        if (f.exists())
            return true;
        return false;
    }

    /**
     * A blank subfolder argument means the root itself; for example ("maps", "") reads
     * assetPath/maps and writes into destPath. Subfolders inside the asset folder are not walked.
     * The destination folder must already exist, because FileOutputStream does not create parents.
     */
    public void copyAssets(String srcSubFolder, String dstSubFolder) {
        if (srcSubFolder.trim().length() == 0)
            srcSubFolder = assetPath;
        else
            srcSubFolder = assetPath + "/" + srcSubFolder;

        if (dstSubFolder.trim().length() == 0)
            dstSubFolder = destPath;
        else
            dstSubFolder = destPath + "/" + dstSubFolder;

        String[] files = null;
        try {
            files = assetManager.list(srcSubFolder);
        } catch (IOException e) {
        }

        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(srcSubFolder + "/" + filename);
                Log.d("tag", "in file " + filename);
                File outFile = new File(dstSubFolder, filename);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
                // Closed explicitly so that flush and close errors reach the catch. The quiet
                // closes in finally matter only for streams left open by an exception.
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
            }
        }
    }

    public boolean destExists() {
        return fileExists(destPath);
    }

    public void createDestFolder() {
        createFolder(destPath, true);
    }

}
