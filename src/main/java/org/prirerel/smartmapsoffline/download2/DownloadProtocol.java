package org.prirerel.smartmapsoffline.download2;

import org.apache.http.client.HttpClient;
import org.prirerel.smartmapsoffline.data.ServerStatus;

/**
 * Implement a download protocol
 */
public interface DownloadProtocol {
	/**
	 * @param sourceUrl
	 *            URL to download from
	 * @param client
	 *            HTTP Client, if the Protocol is using HTTP in some form
	 * @return The actual URL to download from and the time to wait before
	 *         accessing the URL
	 */
	public ProtocolResult open(String sourceUrl, HttpClient client) throws ProtocolException;

	/**
	 * When false, the task discards stored progress and ETag before opening, so the download
	 * restarts at byte zero.
	 */
	public boolean supportsResume();

	/**
	 * url is the address to fetch from. waitMillis is the delay before fetching it.
	 */
	public class ProtocolResult {
		public final String url;
		public final long waitMillis;
		public final ServerStatus status = ServerStatus.OK;

		public ProtocolResult(String url, long waitTime) {
			this.url = url;
			this.waitMillis = waitTime;
		}
	}

	public class ProtocolException extends Exception {

	}
}
