/*
 * Chooses the download protocol for a URL: an HttpUrlSource when HttpUrlSource.matches accepts it,
 * otherwise null.
 */
package org.prirerel.smartmapsoffline.download2;

import org.prirerel.smartmapsoffline.download2.protocol.HttpUrlSource;

public class DownloadProtocolFactory {
	public static DownloadProtocol forUrl(String sourceUrl) {
		if (HttpUrlSource.matches(sourceUrl)) {
			return new HttpUrlSource();
		} else {
			return null;
		}
	}
}
