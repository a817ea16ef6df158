/*
 * Runs one resumable HTTP download on its own thread, writing into a temporary file and moving it
 * to the destination when the stream ends. run first negotiates the protocol, which may wait and
 * give the real URL, then repeats GET requests until one completes; a RetryException restarts the
 * loop after a redirect or a lost resume. Every method shares the mutable DownloadInfo, which
 * carries offset, size, ETag and speed samples between requests. Failures travel as
 * StopRequestException: status PENDING leads to onFinished with the partial progress, and any
 * other status leads to onFailure. cancel from another thread sets a flag that the transfer loop
 * checks before each read.
 */
package org.prirerel.smartmapsoffline.download2;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.text.ParseException;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.FileUtils;
import org.prirerel.smartmapsoffline.util.FormatUtils;
import org.prirerel.smartmapsoffline.util.HttpUtils;
import org.prirerel.smartmapsoffline.util.IoUtils;
import org.prirerel.smartmapsoffline.util.SystemUtils;

public abstract class DownloadTask extends Thread {

	/**
	 * Progress and file state of the download, read and written only by this thread; cancel
	 * touches only stopRequested.
	 */
	private DownloadInfo info;

	/**
	 * Volatile so a flag set by cancel on another thread is seen by the transfer loop.
	 */
	private volatile boolean stopRequested;

	/**
	 * Used to get the power service for the wake lock and to locate the download directory.
	 */
	private Context mContext;

	/**
	 * Rejects any URL that HttpUtils.isHttpUrl refuses with IllegalStateException, so the thread
	 * never starts for it; the item's saved offset, size and ETag seed the resume.
	 */
	public DownloadTask(Context context, DownloadItem downloadItem) {
		if (!HttpUtils.isHttpUrl(downloadItem.downloadUrl))
			throw new IllegalStateException("Invalid HTTP/HTTPS URL: " + downloadItem.downloadUrl);
		stopRequested = false;
		mContext = context;
		info = new DownloadInfo(downloadItem);
	}

	/**
	 * resumeOffset and startTime stay -1 until transferData starts writing, and run checks them to
	 * know whether a rate can be computed.
	 */
	private static class DownloadInfo {
		public long totalBytes;
		public long bytesDownloaded;
		public String redirectUrl;
		public String etag;
		public File destFile;
		public File tempFile;
		public String sourceUrl;
		public RandomAccessFile tempFileAccess;
		InputStream responseStream;
		/**
		 * Parallel lists: the n-th time in timeHistory is when the n-th position in
		 * positionHistory was recorded, so both are always trimmed together.
		 */
		LinkedList<Long> positionHistory;
		LinkedList<Long> timeHistory;
		/**
		 * True until the first pass of the transfer loop, which reports onResume once instead of
		 * onProgress.
		 */
		boolean firstNotify;
		long lastNotifyTime;
		long startTime;
		long resumeOffset;

		public DownloadInfo(DownloadItem downloadItem) {
			this.sourceUrl = downloadItem.downloadUrl;
			this.destFile = downloadItem.file;
			this.tempFile = downloadItem.tempFile;
			this.totalBytes = downloadItem.bytesTotal;
			this.bytesDownloaded = downloadItem.bytesDownloaded;
			this.etag = downloadItem.headerETag;
			this.positionHistory = new LinkedList<>();
			this.timeHistory = new LinkedList<>();
			this.firstNotify = true;
			this.resumeOffset = -1;
			this.startTime = -1;
		}
	}

	/**
	 * Extends Throwable so that it passes through the try blocks that catch only IOException;
	 * finalStatus decides in run whether the stop counts as a pause or a failure.
	 */
	private static class StopRequestException extends Throwable {
		private static final long serialVersionUID = 8273001253307462822L;

		public final DownloadStatus finalStatus;

		public StopRequestException(DownloadStatus finalStatus, String message) {
			super(message);
			this.finalStatus = finalStatus;
		}

		public StopRequestException(DownloadStatus finalStatus, String message, Throwable throwable) {
			super(message, throwable);
			this.finalStatus = finalStatus;
		}
	}

	/**
	 * Tells the loop in run to build a new request from the updated redirectUrl, offset and ETag.
	 */
	private static class RetryException extends Throwable {
		private static final long serialVersionUID = 3485791530265661269L;
	}

	/**
	 * onSetup(-1) is called once at the start of negotiation, then onWait counts down any wait the
	 * protocol asks for.
	 */
	protected abstract void onSetup(long waitMillis);

	protected abstract void onWait(long waitMillis);

	protected abstract void onComplete(File file, long totalBytes, long speed, long time);

	protected abstract void onResume(long totalBytes, long resumeOffset, String etag);

	protected abstract void onProgress(long totalBytes, long bytesDownloaded, long rate, long time);

	protected abstract void onFailure(DownloadStatus failureStatus, long totalBytes, long bytesDownloaded);

	protected abstract void onFinished(long totalBytes, long bytesDownloaded, long rate, long time);

	/**
	 * The flag stops the transfer loop at its next chunk, and the interrupt breaks the protocol
	 * wait in negotiateProtocol, which then ends as PENDING.
	 */
	public void cancel() {
		stopRequested = true;
		interrupt();
	}

	/**
	 * Runs before the first request and sets redirectUrl, which buildRequest uses as the starting
	 * URL.
	 */
	private void negotiateProtocol(HttpClient httpClient) throws StopRequestException {
		onSetup(-1);
		try {
			DownloadProtocol protocol = DownloadProtocolFactory.forUrl(info.sourceUrl);
			// Without resume support the saved offset and ETag are dropped, so the first request
			// has no Range header and the download starts from zero.
			if (!protocol.supportsResume()) {
				info.bytesDownloaded = 0;
				info.etag = null;
			}
			DownloadProtocol.ProtocolResult result = protocol.open(info.sourceUrl, httpClient);
			info.redirectUrl = result.url;
			// The wait is polled every 150 ms, calling onWait with the time left; a 1000 ms wait
			// gives about seven onWait calls, then onWait(0) marks its end.
			long until = System.currentTimeMillis() + result.waitMillis;
			while (System.currentTimeMillis() < until) {
				onWait(until - System.currentTimeMillis());
				SystemUtils.pause(150);
			}
			onWait(0);
		} catch (DownloadProtocol.ProtocolException e) {
			throw new StopRequestException(DownloadStatus.FAILURE_SERVER_ERROR, "Protocol exception occured, Message: " + e.getMessage() + ", StackTrace: " + FormatUtils.stackTraceToString(e));
		} catch (InterruptedException e) {
			throw new StopRequestException(DownloadStatus.PENDING, "Wait interrupted");
		}
	}

	@Override
	public void run() {
		AndroidHttpClient httpClient = null;
		PowerManager.WakeLock wakeLock = null;
		try {
			// A partial wake lock keeps the CPU running while the screen is off, and lowest
			// priority keeps this thread from competing with the UI.
			setPriority(Thread.MIN_PRIORITY);
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartMapsOffline");
			wakeLock.acquire();
			httpClient = HttpUtils.createHttpClient(0);
			negotiateProtocol(httpClient);
			// Repeat the request after redirects or a restarted download
			while (true) {
				boolean retry = false;
				try {
					performDownload(httpClient, buildRequest(info.redirectUrl, info.bytesDownloaded, info.etag));
					retry = false;
				} catch (RetryException e) {
					retry = true;
				}
				if (!retry) {
					// Only bytes of this session count toward the rate: resuming at 4000 and
					// ending at 10000 measures 6000 bytes over the time since transferData
					// started.
					final long timeSpent = System.currentTimeMillis() - info.startTime;
					final long rate = HttpUtils.calculateSpeed(info.bytesDownloaded - info.resumeOffset, timeSpent);
					onComplete(info.destFile, info.totalBytes, rate, timeSpent);
					break;
				}
			}
		} catch (StopRequestException e) {
			AppLog.warning(e, "Received StopRequest finalStatus=" + e.finalStatus);
			// PENDING marks a pause, interruption or connection error, so the partial state is
			// reported as unfinished rather than failed.
			if (e.finalStatus != DownloadStatus.PENDING) {
				onFailure(e.finalStatus, info.totalBytes, info.bytesDownloaded);
			} else {
				final long timeSpent;
				final long rate;
				long totalBytes = info.totalBytes;
				long bytesDownloaded = info.bytesDownloaded;
				// If the stop came before transferData began, no session start exists, and time
				// and rate are reported as -1.
				if (info.resumeOffset != -1 && info.startTime != -1) {
					timeSpent = System.currentTimeMillis() - info.startTime;
					rate = HttpUtils.calculateSpeed(info.bytesDownloaded - info.resumeOffset, timeSpent);
				} else {
					timeSpent = -1;
					rate = -1;
				}
				onFinished(totalBytes, bytesDownloaded, rate, timeSpent);
			}
		} catch (Throwable e) {
			AppLog.warning(e, "Received Unknown Throwable");
			onFailure(DownloadStatus.FAILURE_UNKNOWN, info.totalBytes, info.bytesDownloaded);
		} finally {
			// Runs on every outcome, so the temp file handle, the HTTP client and the wake lock
			// are all released.
			IoUtils.closeQuietly(info.tempFileAccess);
			if (httpClient != null)
				httpClient.close();
			if (wakeLock != null)
				wakeLock.release();
		}
	}

	/**
	 * With an offset of 5000 the header is "bytes=5000-", asking for the rest of the file;
	 * If-Match makes the server answer 412 when the file's ETag no longer matches, which
	 * openResponseStream turns into a restart.
	 */
	private HttpRequestBase buildRequest(String url, long bytesDownloaded, String oldETag) {
		HttpGet request = new HttpGet(url);
		if (bytesDownloaded > 0) {
			if (oldETag != null) {
				request.addHeader("If-Match", oldETag);
			}
			request.addHeader("Range", "bytes=" + bytesDownloaded + "-");
		}
		return request;
	}

	/**
	 * The order matters: the response must be opened before the disk-space check, because
	 * openResponseStream sets totalBytes from Content-Length; with a total of 10000 and 4000
	 * already saved, both the temp and the destination locations need 6000 bytes free.
	 */
	private void performDownload(HttpClient httpClient, HttpRequestBase request) throws RetryException, StopRequestException {
		try {
			FileUtils.forceMkdir(FileUtils.getDownloadDir(mContext));
			// a retry closes the handle it opened before
			IoUtils.closeQuietly(info.tempFileAccess);
			info.tempFileAccess = openOutputFile(info.tempFile);
		} catch (IOException e) {
			throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Error opening file for writing");
		}
		info.responseStream = openResponseStream(httpClient, request);
		long bytesLeft = info.totalBytes - info.bytesDownloaded;
		if (FileUtils.getFreeSpace(info.tempFile) < bytesLeft) {
			throw new StopRequestException(DownloadStatus.FAILURE_DISK_SPACE, "Not enough space for temporary file");
		}
		if (FileUtils.getFreeSpace(info.destFile) < bytesLeft) {
			throw new StopRequestException(DownloadStatus.FAILURE_DISK_SPACE, "Not enough space for output file");
		}
		transferData(info.responseStream, info.tempFileAccess);
		try {
			// destFile is replaced by the path FileUtils.getUniqueFile returns, and the file is
			// moved there, so onComplete in run reports that path.
			info.destFile = FileUtils.getUniqueFile(info.destFile);
			try {
				FileUtils.moveFile(info.tempFile, info.destFile);
			} catch (Throwable t) {
				throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Error moving temporary file", t);
			}
		} catch (IOException e) {
			throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Error moving temporary file");
		}
		// Aborting the request releases its connection after the body has been read to the end.
		request.abort();
		IoUtils.closeQuietly(info.responseStream);
		IoUtils.closeQuietly(info.tempFileAccess);
	}

	/**
	 * Writing resumes at bytesDownloaded, and the file is cut there, so a restart from zero keeps
	 * no bytes of the older file. A file shorter than that offset lacks the earlier data, so
	 * resuming is refused.
	 */
	private void transferData(InputStream in, RandomAccessFile out) throws StopRequestException {
		// Each pass reads up to 16 KiB, so a stop request is noticed within one chunk.
		byte[] buffer = new byte[1024 * 16];
		try {
			if (out.length() < info.bytesDownloaded)
				throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Problem with resuming the download");
			out.setLength(info.bytesDownloaded);
			out.seek(info.bytesDownloaded);
			// The offset where this session began, so run and onFinished rate only the bytes
			// fetched now.
			info.resumeOffset = info.bytesDownloaded;
			info.startTime = System.currentTimeMillis();
			while (true) {
				if (stopRequested)
					throw new StopRequestException(DownloadStatus.PENDING, "Pause requested");
				final long t = System.currentTimeMillis();
				info.timeHistory.add(t);
				info.positionHistory.add(info.bytesDownloaded);
				// Keep roughly the last minute of samples for the speed estimate
				while (info.timeHistory.size() > 2 && t - info.timeHistory.getFirst() > 1000 * 60) {
					info.timeHistory.removeFirst();
					info.positionHistory.removeFirst();
				}
				final long remainingBytes = info.totalBytes - info.bytesDownloaded;
				// Speed is bytes gained since the oldest kept sample over the time since then; on
				// the first pass both differences are zero.
				final long speed = HttpUtils.calculateSpeed(
						info.bytesDownloaded - info.positionHistory.getFirst(),
						t - info.timeHistory.getFirst());
				final long timeRemaining = HttpUtils.calculateRate(remainingBytes, speed);
				if (info.firstNotify) {
					onResume(info.totalBytes, info.bytesDownloaded, info.etag);
					info.lastNotifyTime = System.currentTimeMillis();
					info.firstNotify = false;
				} else if (info.lastNotifyTime + 150 < System.currentTimeMillis()) {
					onProgress(info.totalBytes, info.bytesDownloaded, speed, timeRemaining);
					info.lastNotifyTime = System.currentTimeMillis();
				}
				int bytesRead = -1;
				try {
					bytesRead = in.read(buffer);
				} catch (java.nio.channels.AsynchronousCloseException e) {
					throw new StopRequestException(DownloadStatus.PENDING, "Read interrupted");
				} catch (IOException e) {
					// A failed read ends as PENDING, treated like a pause so the download can
					// resume later from bytesDownloaded.
					throw new StopRequestException(DownloadStatus.PENDING, "Error while receiving data", e);
				}
				// End of stream closes both streams; performDownload then moves the temp file.
				if (bytesRead == -1) {
					IoUtils.closeQuietly(in);
					IoUtils.closeQuietly(out);
					return;
				} else {
					try {
						out.write(buffer, 0, bytesRead);
						// The counter grows only after the write succeeds, so bytesDownloaded
						// never counts bytes that are not in the file.
						info.bytesDownloaded += bytesRead;
					} catch (java.nio.channels.AsynchronousCloseException e) {
						throw new StopRequestException(DownloadStatus.PENDING, "Write interrupted");
					} catch (IOException e) {
						// A failed write is a disk failure rather than a pause, because retrying
						// would meet the same disk.
						throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Error while writing data", e);
					}
				}
			}
		} catch (IOException e) {
			throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Problem with resuming the download", e);
		}
	}

	private RandomAccessFile openOutputFile(File file) throws StopRequestException {
		try {
			return new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			throw new StopRequestException(DownloadStatus.FAILURE_DISK_WRITE_ERROR, "Error while opening file for writing", e);
		}
	}

	/**
	 * Returns the body stream only for 200 or 206; every other outcome leaves through a
	 * RetryException or a StopRequestException.
	 */
	private InputStream openResponseStream(HttpClient client, HttpRequestBase request) throws RetryException, StopRequestException {
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			AppLog.verboseDebug("HTTP Status Code: %d", statusCode);
			// For 301, 302, 303 and 307 the Location is resolved against the current URL and the
			// loop in run retries there with the same offset and ETag.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				Header locationHeader = response.getFirstHeader("Location");
				if (locationHeader != null) {
					String location = locationHeader.getValue();
					AppLog.info("HTTP Redirect Location: " + location);
					try {
						info.redirectUrl = HttpUtils.resolveUrl(info.redirectUrl, location);
					} catch (ParseException e) {
						throw new StopRequestException(DownloadStatus.FAILURE_SERVER_ERROR, "Error on evaluationg redirect location", e);
					}
				} else {
					throw new StopRequestException(DownloadStatus.FAILURE_SERVER_ERROR, "Missing 'Location' header on HTTP Redirect");
				}
				throw new RetryException();
			} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
				throw new StopRequestException(DownloadStatus.FAILURE_SERVER_FILE_FORBIDDEN, "File forbidden");
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				throw new StopRequestException(DownloadStatus.FAILURE_SERVER_FILE_NOT_FOUND, "File not found");
			} else if (statusCode == HttpStatus.SC_GONE) {
				throw new StopRequestException(DownloadStatus.FAILURE_SERVER_FILE_GONE, "File removed from server");
			} else if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
				// precondition failed occurs when resuming a partial
				// download and the ETag changed
				info.bytesDownloaded = 0;
				info.etag = null;
				// With offset zero and no ETag, the retried request has neither Range nor
				// If-Match, and transferData truncates the temp file to empty.
				throw new RetryException();
			} else if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new StopRequestException(DownloadStatus.FAILURE_SERVER_ERROR, "Server Respose Code: " + statusCode);
			}
			// A 200 reply to a request that carried Range means the server sent the whole file
			// instead of the rest, so the offset goes back to zero before the total is computed.
			final int expectedStatusCode = request.getFirstHeader("Range") == null ? HttpStatus.SC_OK : HttpStatus.SC_PARTIAL_CONTENT;
			if (statusCode == HttpStatus.SC_OK && statusCode != expectedStatusCode) {
				info.bytesDownloaded = 0;
				AppLog.verboseDebug("Server refused resume. Restarting download.");
			}
			Header header = response.getFirstHeader("Content-Length");
			if (header != null) {
				// Content-Length counts only this response's body, so the total adds the offset: a
				// 206 at offset 4000 with length 6000 gives 10000.
				info.totalBytes = info.bytesDownloaded + Long.parseLong(header.getValue());
			}
			header = response.getFirstHeader("ETag");
			if (header != null) {
				// The new ETag is kept so a later resume can send it in If-Match.
				info.etag = header.getValue();
			}
			return response.getEntity().getContent();
		} catch (org.apache.http.ParseException e) {
			throw new StopRequestException(DownloadStatus.FAILURE_SERVER_ERROR, "Error on evaluationg redirect location");
		} catch (HttpHostConnectException e) {
			// Connection and protocol errors end as PENDING, so the download stays resumable
			// instead of failing.
			throw new StopRequestException(DownloadStatus.PENDING, "Error while openning connection", e);
		} catch (ClientProtocolException e) {
			throw new StopRequestException(DownloadStatus.PENDING, "Error while openning connection", e);
		} catch (IOException e) {
			throw new StopRequestException(DownloadStatus.PENDING, "Error while openning connection", e);
		}
	}
}
