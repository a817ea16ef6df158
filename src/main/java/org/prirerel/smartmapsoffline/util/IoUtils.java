/*
 * Small stream helpers: copying characters from a Reader to a Writer, reading a whole InputStream
 * into a String, and closing streams, channels and files while ignoring null and any IOException
 * from close.
 */
package org.prirerel.smartmapsoffline.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;

public class IoUtils {
    public static int copy(Reader reader, Writer writer) throws IOException {
        // Copies in 4096-char chunks until read returns -1; neither side is closed or flushed
        // here, and the int total wraps past Integer.MAX_VALUE characters.
        char[] buffer = new char[4 * 1024];
        int total = 0;
        while (true) {
            int read = reader.read(buffer);
            if (-1 == read) break;
            writer.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    public static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(FileChannel channel) {
        if(channel != null){
            try {
                channel.close();
            } catch (IOException e){

            }
        }
    }

    public static String readToString(InputStream in) throws IOException {
        StringWriter writer = new StringWriter();
        // InputStreamReader without a charset decodes with the platform default, and the caller
        // still owns and must close in.
        IoUtils.copy(new InputStreamReader(in), writer);
        return writer.toString();
    }

    public static void closeQuietly(RandomAccessFile randomAccessFile) {
        if(randomAccessFile != null){
            try {
                randomAccessFile.close();
            } catch (IOException e){

            }
        }
    }
}
