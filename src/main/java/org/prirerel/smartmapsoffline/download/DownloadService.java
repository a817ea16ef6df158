/*
 * Runs queued map downloads one at a time inside an Android service, with each download's state
 * kept in a database row read and written through DownloadDao. onStartCommand calls
 * processPendingRequests when no row is active; that method picks the next pending row and starts
 * a ServiceDownloadTask. The task's callbacks copy progress into currentDownload, save it, send
 * local refresh broadcasts and post notifications. onComplete unpacks the downloaded zip and
 * records the map, then it and onFailure call processPendingRequests again to chain the next row;
 * onFinished stops the service instead. Local broadcasts carrying a command extra can cancel a
 * queued row or pause the running task.
 */
package org.prirerel.smartmapsoffline.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.FileUtils;
import org.prirerel.smartmapsoffline.util.HttpUtils;
import org.prirerel.smartmapsoffline.util.Intents;
import org.prirerel.smartmapsoffline.util.NotificationFactory;
import org.prirerel.smartmapsoffline.util.SoapClient;
import org.prirerel.smartmapsoffline.util.SystemUtils;

public class DownloadService extends Service
{
	/**
	 * -1 (or any value <= 0) means idle; while a download runs it holds the row id, which is also
	 * cast to int for the notification id and the PendingIntent request code.
	 */
	public volatile static long		activeRowId = -1;  // currently active download-rowId
	/**
	 * True only from the start of extraction in onComplete until the final notice has been posted,
	 * so code on other threads can tell unpacking from downloading.
	 */
	public volatile static boolean	unzipping   = false;
	public volatile static boolean	serviceRunning   = false;

	private CommandReceiver 	commandReceiver;
	private LocalBroadcastManager broadcaster;
	private ServiceDownloadTask	downloadTask;

	private DownloadItem		currentDownload;	// item to be currently downloaded
	/**
	 * Set when the start intent names a RowId; then the first completion or failure clears
	 * keepRunning, so the next pass stops the service after that single row.
	 */
	private boolean				singleRowRequest;
	/**
	 * Checked at the top of processPendingRequests; once false, the next pass calls stopSelf
	 * instead of starting another row.
	 */
	private boolean				keepRunning;


	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		serviceRunning = true;
		unzipping = false;

		super.onCreate();
		// a sticky restart may run in a new process, where no activity has set the user agent up
		HttpUtils.initUserAgent(this);
		commandReceiver = new CommandReceiver();
		broadcaster = LocalBroadcastManager.getInstance(this);
		broadcaster.registerReceiver(commandReceiver,
				new IntentFilter("org.prirerel.smartmapsoffline.ActionDownloadCommand"));

		// The channel is made here, before any download can post a progress or failure notice.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)	{
			NotificationChannel channel = new NotificationChannel("DownloadNotificationSmartMaps", "SmartMapsOffline", NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		broadcaster.unregisterReceiver(commandReceiver);

		if (downloadTask != null)
			downloadTask.cancel();

		serviceRunning = false;
		unzipping = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			stopForeground(STOP_FOREGROUND_DETACH);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A start command that arrives while a row is active is ignored apart from returning
		// START_STICKY, so a second task is never started beside the running one.
		if (activeRowId <= 0)
		{
			keepRunning = true;
			singleRowRequest = (intent != null &&
					intent.getLongExtra("RowId", -1) != -1);
			processPendingRequests();
		}
		return START_STICKY;
	}

	private void cancelDownload(long rowId)
	{
		// The active row is left alone here, so it keeps downloading; only queued rows are marked
		// CANCELLED. Stopping the running row goes through pauseDownload.
		if (rowId == activeRowId)
			AppLog.verbose("IGNORED CANCEL ID=%d", rowId);
		else
		{
			AppLog.verbose("CANCEL ID=%d", rowId);
			DownloadDao.updateStatus(getContentResolver(), rowId, DownloadStatus.CANCELLED);
		}
	}


	private void pauseDownload()
	{
		AppLog.verbose("PAUSE");
		// Cancelling the task ends the current transfer; the task then reports back through its
		// own callbacks.
		if (downloadTask != null)
			downloadTask.cancel();
	}


	// --------------------------------------------------------

	public void processPendingRequests()
	{
		AppLog.verbose("Process Pending Request...");

		// The finished or failed notice shares the foreground id: detached, it stays when the
		// service stops.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			stopForeground(STOP_FOREGROUND_DETACH);

		// Runs on every pass, including passes that end in stopSelf, before the keepRunning and
		// network checks.
		DownloadDao.requeueWaiting(getContentResolver());

	    if (! keepRunning)
		{
			AppLog.verbose("Do not continue received. Stopping Service...");
	       stopSelf();
		   return;
		}

		// A network type of 0 is taken as no connection; the service then stops without touching
		// the queue.
		if (SystemUtils.getNetworkType(this) == 0)
		{
			AppLog.verbose("No connection. Stopping Service...");
			stopSelf();	// no network, no download
			return;
		}

		// Rows that have already failed three times are skipped: each one is marked
		// FAILURE_SERVER_RETRY_COUNT_REACHED and the pending query runs again, until a row with
		// retryCount 0–2 starts or none is left.
		while (true)
		{
			currentDownload = DownloadDao.getPending(getContentResolver());
			activeRowId = currentDownload!=null ? currentDownload.rowId : -1;

			if (activeRowId == -1)
			{
				AppLog.verbose("No more pending downloads. Stopping Service...");
				stopSelf();
				return;
			}

			if (currentDownload.retryCount < 3)
			{
				AppLog
						.verbose("Service starting download... RowId = " + activeRowId);
				downloadTask = new ServiceDownloadTask(currentDownload);
				downloadTask.start();
				break;
			}

			DownloadDao.updateStatus(getContentResolver(),
					activeRowId,
					DownloadStatus.FAILURE_SERVER_RETRY_COUNT_REACHED);
		}
	}



	public class ServiceDownloadTask extends org.prirerel.smartmapsoffline.download2.DownloadTask
	{
		/**
		 * Time of the last database write of progress; onResume sets it, so the first periodic
		 * save comes fifteen seconds after the transfer resumes.
		 */
		private long lastSaveTime;

		public ServiceDownloadTask(DownloadItem item)
		{
			super(DownloadService.this,item);
		}


		@Override
		protected void onSetup(long waitMillis)
		{
			// The WAITING status and the wait time are saved to the database here, while onWait
			// only broadcasts the shrinking time.
			AppLog.verbose("OnWaitStart for RowID = " + activeRowId + ", TimeLeft = " + waitMillis);

			// Update Values
			currentDownload.status    = DownloadStatus.WAITING;
			currentDownload.timeLeft = waitMillis;

			DownloadDao.updateItem(getContentResolver(), currentDownload);	// Save changes in Database
			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));
	     }


		@Override
		protected void onWait(long waitMillis)
		{
			AppLog.verbose("OnWaitUpdate for RowID = " + activeRowId + ", TimeLeft = " + waitMillis);

			currentDownload.timeLeft = waitMillis;

			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));	// Publish Intent
		}

		@Override
		protected void onProgress(long bytesTotal, long bytesDownloaded, long bytesPerSecond, long timeLeft)
		{
			// Update Values
			currentDownload.bytesTotal = bytesTotal;
			currentDownload.bytesDownloaded    = bytesDownloaded;
			currentDownload.speed           = bytesPerSecond;
			currentDownload.timeLeft       = timeLeft;

			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));
			long currentTimeMillis = System.currentTimeMillis();

			// Progress is broadcast on every call but written at most once per window; for
			// example, with lastSaveTime at 100000 ms, calls at 110000 and 114000 are only
			// broadcast, and one at 115001 is saved.
			if (currentTimeMillis - lastSaveTime > 15L * DateUtils.SECOND_IN_MILLIS)  // every fifteen seconds
			{
				DownloadDao.updateItem(getContentResolver(), currentDownload);
				lastSaveTime = currentTimeMillis;
			}

		}



		@Override
		protected void onResume(long bytesTotal, long bytesDownloaded, String eTag)
		{
			AppLog.verbose("OnDownloadStart for RowID = " + activeRowId + ", Total = "
						+ bytesTotal + ", Downloaded = " + bytesDownloaded + ", ETag = " + eTag);

			lastSaveTime = System.currentTimeMillis();

			// Update Values
			currentDownload.status = DownloadStatus.RUNNING;

			currentDownload.bytesTotal = bytesTotal;
			currentDownload.bytesDownloaded = bytesDownloaded;
			currentDownload.headerETag = eTag;

			currentDownload.speed = -1;
			currentDownload.timeLeft = -1;

			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));	// Publish Intent
			DownloadDao.updateItem(getContentResolver(), currentDownload);

			// Moving to Foreground

			Intent notificationIntent = new Intent(getApplicationContext(), DownloadActivity.class);
			notificationIntent.putExtra("DownloadStarted", true);
			// The row id as request code gives each row its own PendingIntent, so
			// FLAG_UPDATE_CURRENT only replaces the extras of that row's intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, (int)activeRowId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			Notification notification = NotificationFactory.buildNotification(getApplicationContext(),
					pendingIntent,
					currentDownload.mapName,
					getResources().getString(R.string.notification_text_progress),
					R.drawable.smartmaps_notify);

			// The earlier notice for this row, such as a failure notice from a previous try, is
			// removed before the progress notice is posted under the same id.
			notificationManager.cancel((int) activeRowId);
			notificationManager.notify((int) activeRowId, notification);

			// The service is kept in the foreground for the whole download and extraction, until
			// processPendingRequests detaches the notice that replaces this notification.
			DownloadService.this.startForeground((int) activeRowId, notification);

		}



		@Override
		protected void onComplete(File file, long bytesTotal, long bytesPerSecond, long timeTotal)
		{
			AppLog.verbose("onSuccess for RowID = " + activeRowId + ", Total = " + bytesTotal + ", AvgSpeed = " + bytesPerSecond + ", Time = " + timeTotal + " ms");

			// Update Values
			currentDownload.status    = DownloadStatus.UNZIPPING;
			currentDownload.file  = file;
			currentDownload.bytesTotal = bytesTotal;
			currentDownload.bytesDownloaded = bytesTotal;

			// UNZIPPING is saved and broadcast before extraction begins, because extraction blocks
			// this callback until it finishes.
			DownloadDao.updateItem(getContentResolver(), currentDownload);
			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));	// Publish Intent

			Intent notificationIntent = new Intent(getApplicationContext(),DownloadActivity.class);
			notificationIntent.putExtra("DownloadUnzipping", true);
			unzipping = true;

			PendingIntent.getActivity(DownloadService.this, (int)activeRowId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			currentDownload.speed = bytesPerSecond;

			// Collect download statistics
			int networkType = SystemUtils.getNetworkType(DownloadService.this);
			// Stats are stored only when speed, time and network are all known; the byte count is
			// rebuilt from the average, e.g. 200000 B/s over 5000 ms gives 200000 * 5000 / 1000 =
			// 1000000 bytes.
			if (bytesPerSecond > 0 && timeTotal > 0 && networkType > 0)	// Do not save statistics without network
			{
				long actualBytesTotal = bytesPerSecond * timeTotal / 1000;
				DownloadDao.insertStats(getContentResolver(), System.currentTimeMillis(), networkType, actualBytesTotal, timeTotal);
			}

			// Unpack Zip File

			File outFile = new File(String.valueOf(currentDownload.file));
			boolean installed = false;

			if (outFile.exists())
			{
				SettingsStore settings	= SettingsStore.getInstance(getApplicationContext());

				String strZipFile  = outFile.getAbsolutePath();
				// Maps are unpacked straight into the user's configured download path from
				// SettingsStore.
				String destinationPath = settings.downloadPath;

				ZipFile zipfile = null;
				ProgressMonitor progressMonitor = null;

	      		try
				{
					zipfile = new ZipFile(strZipFile);

					if (zipfile.isValidZipFile())
					{
						// With run-in-thread set, zip4j's extractAll returns at once and extracts
						// on its own thread; the loop below polls the progress monitor until it
						// leaves the busy state, so the result read afterwards is final.
						zipfile.setRunInThread(true);
						if (zipfile.isEncrypted())
							zipfile.setPassword("");

						progressMonitor = zipfile.getProgressMonitor();
						zipfile.extractAll(destinationPath);


						while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY)
						{
							String message="File: "+progressMonitor.getFileName()+", percent done: "+progressMonitor.getPercentDone();
							progressMonitor.getCurrentOperation();
						}

						// The unzip statistic is sent only when the file passed the zip validity
						// check and extraction was started.
						SoapClient.send(getResources().getString(R.string.parameter_statistics_unzip) + currentDownload.mapImage);
					}

				}
				catch (ZipException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (progressMonitor!=null && progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR && progressMonitor.getException()!= null)
						progressMonitor.getException().printStackTrace();
				}

				// Zip File deleten
				if (progressMonitor!= null && progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS)
				{
					outFile.delete();

					settings.saveMapInfo(currentDownload.mapZipfilename,
									     currentDownload.mapPid,
										 currentDownload.mapVersion,
									     currentDownload.mapFilename,
	                                     currentDownload.mapRu,
										 currentDownload.mapUk);

					settings.selectedCountry = currentDownload.mapFilename;
					settings.saveSelectedCountry();
					installed = true;
				}
			}
			else
				outFile.delete();


			// Update Values: a zip that did not unpack counts as a failed write
			currentDownload.status    = installed ? DownloadStatus.SUCCESS : DownloadStatus.FAILURE_DISK_WRITE_ERROR;
			currentDownload.file  = file;
			currentDownload.bytesTotal = bytesTotal;
			currentDownload.bytesDownloaded = bytesTotal;

			DownloadDao.updateItem(getContentResolver(), currentDownload);
			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));	// Publish Intent

			Intent notificationIntent2 = new Intent(getApplicationContext(),DownloadActivity.class);
			notificationIntent2.putExtra("DownloadCompleted", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, (int) activeRowId, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Notification notification = NotificationFactory.buildNotification(getApplicationContext(),
																			  pendingIntent,
														                      currentDownload.mapName,
															                  getResources().getString(installed ? R.string.notification_text_finished : R.string.notification_ticker_failed),
                                                                              R.drawable.smartmaps_notify);

			// Auto-cancel lets the user dismiss the finished or failed notice by tapping it, since
			// it is no longer the foreground notice.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
			// The sound URI comes from "Download_Notification", falling back to
			// "Download_NotificationDefault" and then the system default; an empty stored string
			// leaves the notice without a sound.
			String soundURIStr = settings.getString("Download_Notification", settings.getString("Download_NotificationDefault", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

			if(soundURIStr.length() > 0) {
				Uri soundURI = Uri.parse(soundURIStr);
				notification.sound = soundURI;
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify((int) activeRowId, notification);
			unzipping = false;


		    // Ready for next download
			activeRowId   = -1;
			downloadTask    = null;

			// For a single-row request the chained call below stops the service instead of
			// starting the next row.
			if (singleRowRequest)
				keepRunning = false;

			processPendingRequests();
		}



		@Override
		protected void onFailure(DownloadStatus status, long bytesTotal, long bytesDownloaded)
		{
			AppLog.verbose("onFailed for RowID = " + activeRowId + ", Total = " + bytesTotal + ", Downloaded = " + bytesDownloaded);

			// Update Values
			currentDownload.status = status;
			currentDownload.bytesTotal = bytesTotal;
			currentDownload.bytesDownloaded    = bytesDownloaded;
			currentDownload.speed    = -1;	// Remove miss-leading download speed
			currentDownload.timeLeft    = -1;	// remove miss-leading download time
			// The retry count rises on every failure, so after the third failure
			// processPendingRequests marks the row instead of starting it again.
			currentDownload.retryCount++;

			DownloadDao.updateItem(getContentResolver(), currentDownload);

			// A PENDING status means the transfer can resume later, so the partial temp file and
			// the target file are kept; every other status deletes both.
			if (status != DownloadStatus.PENDING) // a pending download keeps its files
			{
				FileUtils.deleteFile(currentDownload.tempFile);
				FileUtils.deleteFile(currentDownload.file);
			}

			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));	// Publish Intent


			Intent notificationIntent = new Intent(getApplicationContext(),DownloadActivity.class);
			notificationIntent.putExtra("DownloadFailed", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, (int)activeRowId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


			Notification notification = NotificationFactory.buildNotification(getApplicationContext(),
																			  pendingIntent,
																			  currentDownload.mapName,
																			  getResources().getString(R.string.notification_ticker_failed),
																			  R.drawable.smartmaps_notify);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify((int)activeRowId, notification);


			// Disk write and unknown failures stop the whole queue, since the next row would
			// likely hit the same problem; other failures let the next pending row start.
			if (status == DownloadStatus.FAILURE_DISK_WRITE_ERROR ||
				status == DownloadStatus.FAILURE_UNKNOWN)
				keepRunning = false;

			activeRowId = -1;
			downloadTask = null;

			if (singleRowRequest)
				keepRunning = false;

			processPendingRequests();
		}

		@Override
		protected void onFinished(long bytesTotal, long bytesDownloaded, long bytesPerSecond, long timeTotal)
		{
			AppLog.verbose("onStop for RowID = " + activeRowId + ", Total = " + bytesTotal + ", Downloaded = " + bytesDownloaded + ", AvgSpeed = " + bytesPerSecond + ", Time = " + timeTotal + " ms");

			// Update Values
			currentDownload.status = DownloadStatus.PENDING;
			currentDownload.bytesTotal = bytesTotal;
	        currentDownload.bytesDownloaded = bytesDownloaded;
			currentDownload.speed = bytesPerSecond;
			currentDownload.timeLeft = -1;
			currentDownload.lastModified -= 10000.0;

			DownloadDao.updateItem(getContentResolver(), currentDownload);

			int networkType = SystemUtils.getNetworkType(DownloadService.this);// Collect download statistics
			if (bytesPerSecond > 0 && timeTotal > 0 && networkType > 0)	// Do not save statistics without network
				DownloadDao.insertStats(getContentResolver(), System.currentTimeMillis(), networkType, bytesPerSecond * timeTotal / 1000, timeTotal);

			broadcaster.sendBroadcast(Intents.createRefreshIntent(currentDownload));	// Publish Intent

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The progress notice for this row is removed; no finished or failed notice replaces
			// it.
			notificationManager.cancel((int)activeRowId);


			activeRowId = -1;
			downloadTask = null;
			// Unlike completion and failure, a stop does not chain to the next row; the service
			// stops and the queue waits for the next start command.
			stopSelf();
		}


	}



	// ------------				INNER Classes				--------------


	private class CommandReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Command 100 cancels the row named by the RowId extra, command 101 pauses the running
			// download; other values are ignored.
			int command = intent.getIntExtra("ServiceCommand", -1);

			if (command == 100)
				cancelDownload(intent.getLongExtra("RowId", -1));

			else if (command == 101)
				pauseDownload();
		}
	}

}
