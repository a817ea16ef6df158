package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.UUID;

import org.prirerel.smartmapsoffline.database.SettingsStore;

/**
 * Utility methods for working with files.
 */
public class FileUtils {

    /**
     * Seeded from the clock and used only for the name gaps in getUniqueFile.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Copy the content of an InputStream to a File
     * @param src
     * @param dest
     * @return the number of bytes actually copied
     * @throws IOException
     */
    public static long copyStreamToFile(InputStream src, File dest) throws IOException {
        if (src == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (dest == null) {
            throw new NullPointerException("Destination must not be null");
        }

        File parent = dest.getParentFile();
        if (parent != null) {
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // separates that case from a real failure.
            if (!parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Destination '" + parent + "' directory cannot be created");
            }
        }
        if (dest.exists() && !dest.canWrite()) {
            throw new IOException("Destination '" + dest + "' exists but is read-only");
        }
        if (dest.exists() && dest.isDirectory()) {
            throw new IOException("Destination '" + dest + "' exists but is a directory");
        }

        OutputStream fos = null;
        try {
           fos = new FileOutputStream(dest);
            final byte[] buffer = new byte[16 * 1024];
            long count = 0;
            int n = 0;
            while (-1 != (n = src.read(buffer))) {
                fos.write(buffer, 0, n);
                count += n;
            }
            return count;
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(src);
        }
    }

    /**
     * Returns a new file with a random name and the ".download" extension
     * in the download directory.
     */
    public static File newDownloadFile(Context context) {
        // The name is a random UUID. The file itself is not created here.
        return new File(getDownloadDir(context), UUID.randomUUID().toString() + ".download");
    }

    public static File getDownloadDir(Context context) {
        return new File(SettingsStore.getInstance(context).downloadPath, "/downloads");
    }

    /**
     * Copies a file.
     * <p/>
     * This method copies the contents of the specified source file
     * to the specified destination file.
     * The directory holding the destination file is created if it does not exist.
     * If the destination file exists, then this method will overwrite it.
     *
     * @param sourceFile      the file to be copied
     * @param destinationFile the output file of the copy
     * @throws NullPointerException if source or destination is {@code null}
     * @throws java.io.IOException  if source or destination is invalid
     * @throws java.io.IOException  if an IO error occurs during copying
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        if (sourceFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destinationFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (!sourceFile.exists()) {
            throw new FileNotFoundException("Source '" + sourceFile + "' does not exist");
        }
        if (sourceFile.isDirectory()) {
            throw new IOException("Source '" + sourceFile + "' exists but is a directory");
        }
        // Comparing canonical paths catches the same file reached through different paths. Opening
        // the output would otherwise truncate the source before it is read.
        if (sourceFile.getCanonicalPath().equals(destinationFile.getCanonicalPath())) {
            throw new IOException("Source '" + sourceFile + "' and destination '" + destinationFile + "' are the same");
        }
        File parentFile = destinationFile.getParentFile();
        if (parentFile != null) {
            if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
        }
        if (destinationFile.exists() && !destinationFile.canWrite()) {
            throw new IOException("Destination '" + destinationFile + "' exists but is read-only");
        }
        if (destinationFile.exists() && destinationFile.isDirectory()) {
            throw new IOException("Destination '" + destinationFile + "' exists but is a directory");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destinationFile);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                // Moves at most 16 KiB per call. For example, 40000 bytes go as 16384, 16384 and
                // 7232. transferFrom may move fewer bytes than asked, so pos advances by the count
                // actually returned.
                count = size - pos > (1 << 14) ? (1 << 14) : size - pos;
                pos += output.transferFrom(input, pos, count);
            }
        } finally {
            // Channels are closed before their streams.
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(fis);
        }

        // Checked after closing, so a short copy fails instead of passing silently.
        if (sourceFile.length() != destinationFile.length()) {
            throw new IOException("Failed to copy full contents from '" +
                    sourceFile + "' to '" + destinationFile + "'");
        }
    }

    /**
     * Moves a file.
     * <p/>
     * If renaming fails, the file is copied and the original deleted.
     *
     * @param source      the file to be moved
     * @param destination the destination file
     * @throws NullPointerException if source or destination is {@code null}
     * @throws java.io.IOException  if source or destination is invalid
     * @throws java.io.IOException  if an IO error occurs moving the file
     */
    public static void moveFile(File source, File destination) throws IOException {
        if (source == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destination == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (!source.exists()) {
            throw new FileNotFoundException("Source '" + source + "' does not exist");
        }
        if (source.isDirectory()) {
            throw new IOException("Source '" + source + "' is a directory");
        }
        // An existing destination is never overwritten.
        if (destination.exists()) {
            throw new IOException("Destination '" + destination + "' already exists");
        }
        if (destination.isDirectory()) {
            throw new IOException("Destination '" + destination + "' is a directory");
        }
        // When renaming fails, the file is copied and the source deleted. If the source cannot be
        // deleted, the copy is removed again so that only one file remains.
        boolean rename = source.renameTo(destination);
        if (!rename) {
            copyFile(source, destination);
            if (!source.delete()) {
                deleteSafely(destination);
                throw new IOException("Failed to delete original file '" + source +
                        "' after copy to '" + destination + "'");
            }
        }
    }

    public static void deleteFile (File file){
        file.delete();
    }

    /**
     * Deletes a file.
     *
     * @param file The file to delete.
     * @return true if the file was successfully deleted, false otherwise.
     */
    public static boolean deleteSafely(File file) {
        // A null file or any exception from delete gives false rather than throwing.
        if (file == null) {
            return false;
        }

        try {
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes a directory, including any necessary but nonexistent parent
     * directories.
     *
     * @param directory the directory to make
     * @throws IOException if a file cannot be made a directory
     */
    public static void forceMkdir(File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                String message =
                        "File " + directory + " exists and is " +
                        "not a directory. Unable to create directory.";
                throw new IOException(message);
            }
        } else {
            if (!directory.mkdirs()) {
                // Double-check that some other thread or process hasn't made
                // the directory in the background
                if (!directory.isDirectory()) {
                    String message = "Unable to create directory " + directory;
                    throw new IOException(message);
                }
            }
        }
    }

    public static File getUniqueFile(File originalFile) throws FileNotFoundException {
        if (!originalFile.exists()) {
            return originalFile;
        }
        final String fileName = originalFile.getName();
        // The extension starts at the first dot. "map.tar.gz" gives ".tar.gz", and a name starting
        // with a dot gets no extension.
        final int dotPos = fileName.indexOf('.');
        final String extension = dotPos > 0 ? fileName.substring(dotPos) : "";
        // For example, "/dir/map.zip" gives the base "/dir/map-".
        final String baseName = originalFile.getPath()
                .substring(0, originalFile.getPath().length() - extension.length()) + "-";
        // Try sequence numbers with random gaps that grow by a factor of ten every nine attempts
        int sequence = 1;
        // Nine tries per magnitude from 1 up to 10^8, so 81 tries in all. The first nine are "-1"
        // to "-9", and after that the gaps are random and widen tenfold every nine tries.
        for (int magnitude = 1; magnitude < 1000000000; magnitude *= 10) {
            for (int i = 0; i < 9; i++) {
                final File newFile = new File(baseName + sequence + extension);
                if (!newFile.exists()) {
                    return newFile;
                }
                sequence += random.nextInt(magnitude) + 1;
            }
        }
        throw new FileNotFoundException("Failed to generate unique file name");
    }

    public static long getFreeSpace(File file) {
        StatFs stat = null;
        try {
            stat = new StatFs(file.getParent());
            // Leaves out 4 blocks. For example, 4096-byte blocks with 100 available give 96 × 4096
            // = 393216. Fewer than 4 available blocks give a negative result.
            return ((long) stat.getBlockSize()) * (((long) stat.getAvailableBlocks()) - 4);
        } catch (IllegalArgumentException e) {
            // A path StatFs rejects reports unlimited space instead of failing.
            return Long.MAX_VALUE;
        }

    }

    public static File getCompletionSoundFile() {
        // Fixed name in the public notifications directory. Nothing is created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "download_blazer_completed.ogg");

    }

}
