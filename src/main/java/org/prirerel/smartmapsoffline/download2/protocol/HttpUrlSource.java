/*
 * Handles http and https URLs: matches tests the scheme case-insensitively, open rejects other
 * schemes and returns the URL unchanged with 0L, and resume is reported as supported.
 */
package org.prirerel.smartmapsoffline.download2.protocol;

import android.net.Uri;

import org.apache.http.client.HttpClient;
import org.prirerel.smartmapsoffline.download2.DownloadProtocol;

public class HttpUrlSource implements DownloadProtocol {
    public static boolean matches(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean supportsResume() {
        return true;
    }

    @Override
    public ProtocolResult open(String url, HttpClient client) {
        if(!matches(url)) {
            throw new IllegalArgumentException("Wrong URL: " + url);
        }
        return new ProtocolResult(url, 0L);
    }
}
