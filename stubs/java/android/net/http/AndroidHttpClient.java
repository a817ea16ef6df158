package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for Android's removed AndroidHttpClient: Apache HttpClient's DefaultHttpClient with
 * the given user agent.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
        // pooled like Android's: a retry after a redirect or 412 needs a second connection
        super(new PoolingClientConnectionManager());
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
