/*
 * Sends an HTTP POST with no body and a SOAP content type, and returns the response body as one
 * string. It returns null when the status is 400 or above or when any exception occurs. send
 * issues the same request and discards the result.
 */
package org.prirerel.smartmapsoffline.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class SoapClient {
	
	public static String postSoap(String url) {
		String response = null;
		
		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			URL urlConn = new URL(url);
			connection = (HttpURLConnection) urlConn.openConnection();
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			// Asks the server to close the connection, only on API levels above HONEYCOMB_MR2.
			if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2))
				connection.setRequestProperty("Connection", "close");
			
			// getResponseCode sends the request; an error status leaves response null, and the
			// error stream is fetched but never read.
			boolean isError = connection.getResponseCode() >= 400;
			
			if (isError) {
				is = connection.getErrorStream();
			} else {
				is = connection.getInputStream();
			}
			
			if (!isError) {
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine strips line terminators, so the lines are joined with no separator.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();
				connection.disconnect();
				
				response = sb.toString();
			}
		} catch (IOException e) {
			Log.e("WS", "network error" + e.toString());
		} catch (Exception e) {
			Log.e("WS", "network error" + e.toString());
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	/**
	 * Sends the same request as postSoap and ignores the answer (statistics pings).
	 */
	public static void send(String url) {
		postSoap(url);
	}
}
