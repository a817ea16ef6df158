/*
 * Helpers for HTTP downloading: rate arithmetic, URL checks and resolution, user-agent selection,
 * and building an AndroidHttpClient. initUserAgent reads the device user agent once from a WebView
 * and caches it in a static field. getUserAgent returns that cached string, or a fixed desktop
 * browser string for type 1, and createHttpClient passes that choice to the client. The client's
 * https scheme is re-registered on port 443 with TlsSocketFactory, which creates sockets from a
 * TLS SSLContext using the platform's default trust managers, and connect and read timeouts are
 * set. If any of that setup throws, a warning is logged and the client is still returned.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;

/**
 * Utility methods for interacting with remote servers via HTTP.
 */
public class HttpUtils {

    /**
     * Calculates the bytes/second download speed.
     */
    public static long calculateSpeed(long totalBytesRead, long timeElapsed) {
        // Time is in milliseconds, hence the factor 1000: 5,000,000 bytes in 2,000 ms gives
        // 2,500,000 B/s. Zero or negative time gives -1.
        return timeElapsed > 0 ? 1000 * totalBytesRead / timeElapsed : -1;
    }

    /**
     * volatile, so the string cached by initUserAgent is visible to other threads calling
     * getUserAgent.
     */
    private static volatile String userAgent = null;

    /**
     * Initializes the user agent for this application. Must be called before {@code getUserAgent(int)}
     * is used with the device user agent.
     */
    public static void initUserAgent(Context context) {
        // Only the first call pays for creating a WebView; later calls return at once.
        if (userAgent == null) {
            WebView webView = new WebView (context);
            userAgent = webView.getSettings().getUserAgentString();
            // The WebView serves only to read the string and is destroyed straight away.
            webView.destroy();
        }
    }

    /**
     * Checks whether a download URI is a valid HTTP or HTTPS URI.
     */
    public static boolean isHttpUrl(String uri) {
        // Null or empty input is rejected before parsing. The scheme comparison is case-sensitive,
        // so an upper-case "HTTP" scheme returns false.
        if (TextUtils.isEmpty(uri)) return false;
        String protocol = Uri.parse(uri).getScheme();
        return "http".equals(protocol) || "https".equals(protocol);
    }

    /**
     * Calculates the bytes/second download rate.
     */
    public static long calculateRate(long totalBytesRead, long timeTaken) {
        // Uses the same arithmetic as calculateSpeed.
        return timeTaken > 0 ? 1000 * totalBytesRead / timeTaken : -1;
    }


    public static AndroidHttpClient createHttpClient(int extUserAgentType) {
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance(getUserAgent(extUserAgentType));
        try {
            // The empty keystore of the default type only satisfies the SSLSocketFactory
            // constructor. The sockets themselves come from the SSLContext inside
            // TlsSocketFactory.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            SSLSocketFactory socketFactory = new TlsSocketFactory(keyStore);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // The existing https scheme is removed first, so the registration below replaces it.
            httpclient.getConnectionManager().getSchemeRegistry().unregister("https");
            httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));

            //set timeout
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
            // Allows 10 s to connect and 20 s of socket inactivity before a read fails.
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 20000);
        } catch (Exception e) {
            AppLog.warning(e, "Unable to set custom HTTPS handling");
        }

        return httpclient;
    }

    /**
     * Gets the device's user-agent string
     */
    public static String getUserAgent(int extUserAgentType) {
        String agentString = "";
        // Type 1 selects a fixed desktop browser string. Any other value needs initUserAgent to
        // have run first, otherwise it throws IllegalStateException.
        if (extUserAgentType == 1) {
            agentString = "Mozilla/5.0 (Windows NT 6.0) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.63 Safari/535.7";
        } else {
            if (userAgent == null) {
                throw new IllegalStateException("Setup user agent fist by calling setupUserAgent");
            }
            agentString = userAgent;
            AppLog.verboseDebug("UserAgent: %s", userAgent);
        }
        return agentString;
    }

    public static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * The initializer creates the context before the constructor body runs init on it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected sockets come from the TLS context rather than the superclass's own
            // socket factory.
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The layered form wraps an already connected socket in TLS for the given host and
            // port.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

    }

    /**
     * Resolves relativeUrl against base by java.net.URI rules, so a base ending in /maps/list with
     * "item" gives .../maps/item. A malformed base is rethrown as a ParseException at offset -1.
     */
    public static String resolveUrl(String base, String relativeUrl) throws ParseException {
        try {
            final URI baseUri = new URI(base);
            return baseUri.resolve(relativeUrl).toString();
        } catch (URISyntaxException e) {
            throw new ParseException(e.getMessage(), -1);
        }
    }


}
