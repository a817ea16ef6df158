/*
 * Lists offline map products from a remote JSON catalog, lets the user search and browse them in a
 * sectioned list, and downloads, extracts and registers the maps the user picks. Startup runs
 * billing setup. A successful setup starts an inventory query, and a successful query starts
 * ProductLoadTask on a background thread; that task rebuilds allProducts, and its onPostExecute
 * installs a new ProductListAdapter. Tapping a row can append the product to pendingQueue and wake
 * the ProductDownloader thread. That thread takes products one at a time, streams each zip into
 * downloadPath, extracts it and records it in AppPreferences and SettingsStore. The worker changes
 * product states directly and posts adapter refreshes through the handler, so the list is redrawn
 * on the UI thread.
 */
package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.billing.IabHelper;
import org.prirerel.billing.IabResult;
import org.prirerel.billing.Inventory;
import org.prirerel.billing.Purchase;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.SmartMapsProduct.ProductState;
import org.prirerel.smartmapsoffline.util.NetworkUtils;
import org.prirerel.smartmapsoffline.util.SoapClient;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Each adapter built here gets this activity as its PathCallback, so tapping a row's arrow calls
 * onPathSelected here to show that folder's sub-maps.
 */
public class MapsforgeActivity extends Activity implements PathCallback {
	
	
	private static final String TAG = "MapsforgeActivity";
	/**
	 * Created fresh by each startInventoryQuery. It is dismissed when the inventory query fails or
	 * when ProductLoadTask finishes.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds downloadPath, which onCreate copies from SettingsStore; downloads are written and
	 * extracted into it, and deleteDownload removes files from it.
	 */
	private AppPreferences mapsManager;
	/**
	 * Replaced rather than updated whenever the visible list changes (load, search, folder
	 * drill-down, back). Worker refreshes read this field when they run, so they reach whichever
	 * adapter is installed at that moment.
	 */
	private ProductListAdapter adapter;

	/**
	 * Created once in onCreate; the worker's outer loop keeps running only while this field still
	 * refers to it.
	 */
	private ProductDownloader downloader;

	// Products waiting to be downloaded
	private List<SmartMapsProduct> pendingQueue;

	/**
	 * Set by onResume and cleared by onPause; the worker checks it before the refresh that follows
	 * an extraction.
	 */
	private boolean resumed;
	/**
	 * Read from the launching intent's "key" extra; a value of 2 keeps only products with an
	 * update available when the catalog loads.
	 */
	private int mode = 0;
	/**
	 * True while a folder drill-down is shown; onBackPressed then restores the full list instead
	 * of leaving. Searching does not set it.
	 */
	private boolean filtering = false;
	/**
	 * Filled by ProductLoadTask, keyed by product id, with the same products that go into
	 * allProducts.
	 */
	private Map<String, SmartMapsProduct> productsById;
	/**
	 * Built while the activity is constructed on the UI thread, so runnables posted to it from the
	 * worker or the timer run on the UI thread.
	 */
	private Handler handler = new Handler();

	private IabHelper billingHelper;

	/**
	 * The original ListView which holds the whole list of products.
	 */
	private StickyListHeadersListView productList;

	/**
	 * Full catalog. ProductLoadTask assigns a new list on each load, and search and drill-down
	 * copy matching entries from it.
	 */
	private List<SmartMapsProduct> allProducts;
	/**
	 * One reused list for the current search or folder subset; it is cleared before each refill
	 * and then handed to a new adapter.
	 */
	private List<SmartMapsProduct> filteredProducts;

	/**
	 * The search field that filters the product list by name.
	 */
	private EditText searchField;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Holds a partial wake lock from the first queued product until a stop. It reports progress
	 * through notifier. When the queue runs empty after a successful last product, it ends the
	 * activity with RESULT_OK.
	 */
	private final class ProductDownloader extends Thread {
		/*
		 * Worker thread that downloads and extracts the queued products one
		 * at a time. When there is no work left it waits on a condition until
		 * startWork() signals it again.
		 */
		MapsforgeActivity activity;

		/**
		 * The lock and condition guard only the wait-for-work handshake; the queue itself is
		 * guarded by synchronizing on pendingQueue.
		 */
		private ReentrantLock lock;
		private Condition condition;
		/**
		 * Set by startWork and cleared after each wait. A wake-up sent while the worker is busy
		 * downloading therefore makes it skip its next wait instead of being lost.
		 */
		private boolean signaled;
		/**
		 * Checked before each product and after every buffer read; set by requestStop and cleared
		 * again by startWork.
		 */
		private volatile boolean stopRequested;
		/**
		 * True from taking a product off the queue until its cleanup ends; onBackPressed uses it
		 * to warn about a download in progress.
		 */
		private boolean busy;
		private Runnable notifier;
		/**
		 * Outcome of the latest product. It is set only after a successful extraction and
		 * registration, and cleared on cancellation, extraction failure and IO errors. It decides
		 * whether an empty queue finishes the activity.
		 */
		private boolean lastOk;
		private int retries;
		/**
		 * Created and released by runnables posted to the UI thread, except for the final release
		 * in run's finally block.
		 */
		private PowerManager.WakeLock wakeLock;
		private volatile boolean paused;
		/**
		 * Marks that the wake lock was requested, so the finally block in run knows to release it.
		 */
		boolean wakeHeld;

		/**
		 * Posted to the UI thread; it reads activity.adapter only when it runs, so it refreshes
		 * the adapter installed at that time.
		 */
		public class NotifyRunnable implements Runnable {
			MapsforgeActivity activity;

			public NotifyRunnable(MapsforgeActivity activity) {
				this.activity = activity;
			}

			@Override
			public void run() {
				activity.adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Builds the thread in its unstarted state; startWork starts it when the first download is
		 * queued.
		 */
		public ProductDownloader(MapsforgeActivity activity, int priority) {
			init(activity);
		}

		/**
		 * Safe to call from the worker and from the progress Timer, because only the posting
		 * happens here; the refresh itself runs on the UI thread.
		 */
		private void notifyUi() {
			activity.handler.post(notifier);
		}

		/**
		 * Resets every flag to its idle value and creates a new lock, condition and notifier; it
		 * must run before the thread starts.
		 */
		void init(MapsforgeActivity activity) {
			this.activity = activity;
			lock = new ReentrantLock();
			condition = lock.newCondition();
			signaled = false;
			stopRequested = false;
			wakeHeld = false;
			wakeLock = null;
			busy = false;
			notifier = new NotifyRunnable(activity);
			lastOk = false;
			retries = 0;
		}

		public final boolean isBusy() {
			return busy;
		}

		public final void requestStop() {
			stopRequested = true;
		}

		public final void setLastOk() {
			lastOk = true;
		}

		public final void clearLastOk() {
			lastOk = false;
		}

		public final boolean isLastOk() {
			return lastOk;
		}

		/**
		 * The first call starts the thread. Later calls wake it if it is waiting on the condition
		 * at the end of its loop. Clearing stopRequested first lets a newly queued download go
		 * ahead after an earlier stop request.
		 */
		public final void startWork() {
			stopRequested = false;
			Log.v(TAG, "StartTask work in Thread");
			if (!isAlive()) {
				start();
			} else {
				signaled = true; // Remembers the wake-up in case the worker is not waiting yet
				// The signal is sent while holding the lock the worker awaits under, as Condition
				// requires.
				lock.lock();
				condition.signal();
				lock.unlock();
			}
		}

		/**
		 * Each pass of the inner loop takes one product from the head of pendingQueue. It then
		 * either loops for the next product, finishes the activity, or waits for startWork. If an
		 * InterruptedException escapes the inner loop, the outer loop re-enters it while this
		 * thread is still the activity's downloader.
		 */
		@Override
		public void run() {
			Thread thread = Thread.currentThread();
			while (activity.downloader == thread) { // Runs as long as this thread is the activity's downloader
				HttpURLConnection connection = null;
				try {
					while (true) {
						do {
							if (paused)
								synchronized (this) {
									while (paused)
										wait(); // for pause event [ Wait for
									// Resume ]
								}
						} while (false);
						if (stopRequested)
							return; // a stop ends the worker; onDestroy and Exit request it
						// The queue size is read without the queue lock; only the removal below is
						// synchronized.
						if (activity.pendingQueue.size() > 0) {
							// The wake lock is created and acquired on the UI thread once, then
							// kept across products until a stop posts its release.
							activity.handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (wakeLock == null) {
											// Acquire SmartMaps Lock On Download
											PowerManager pm;
											pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
											wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
													.getClass().getName());
											wakeLock.acquire();
										}
										wakeHeld = true;
									} catch (Exception e) {
										e.printStackTrace();
										Log.e("SMAPS", ">>>> " + e.getMessage());
									}
								}
							});
							busy = true;
							SmartMapsProduct product;
							synchronized (activity.pendingQueue) {
								// Takes the oldest queued product. cancelDownload removes products
								// from the same list under the same lock, so a product is either
								// taken here or removed there.
								product = activity.pendingQueue.remove(0);
							}
							// The zip path is downloadPath followed directly by zipFilename, with
							// no separator added. downloadPath must therefore end with one, as the
							// fallback path built in onCreate's click handler does.
							File zipFile = new File(activity.mapsManager.downloadPath + product.zipFilename);
							// A leftover zip from an earlier attempt is removed before the new
							// transfer starts.
							if (zipFile.exists())
								zipFile.delete();

							try {
								URL url = new URL(product.url);
								connection = (HttpURLConnection) url.openConnection();
								connection.setUseCaches(false);
								connection.setDoInput(true);
								// Above HONEYCOMB_MR2 the request asks the server to close the
								// connection after the response instead of keeping it alive.
								if (android.os.Build.VERSION.SDK != null
										&& android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
									connection.setRequestProperty("Connection", "close");
								}
							} catch (MalformedURLException err) {
								product.state = ProductState.SmartMapsProduct_State_Download_Failed;
								notifyUi();
								err.printStackTrace();
								Log.v(TAG, "Download Failed in MalformedURLException");
							} catch (IOException err) {
								product.state = ProductState.SmartMapsProduct_State_Download_Failed;
								notifyUi();
								err.printStackTrace();
								Log.v(TAG, "Download Failed in IOException #1");
							}


							try {
								connection.connect();
							} catch (Exception err) {
								product.state = ProductState.SmartMapsProduct_State_Download_Failed;
								notifyUi();
								err.printStackTrace();
								Log.v(TAG, "Download Failed in Connect");
							}

							InputStream input = null;
							OutputStream output = null;
							Timer timer = null;
							try {
								// Any status other than 200 marks the product failed and skips the
								// transfer; the shared cleanup below still disconnects and
								// refreshes.
								final int respCode = connection.getResponseCode();
								if (respCode != HttpURLConnection.HTTP_OK) {
									product.state = ProductState.SmartMapsProduct_State_Download_Failed;
									notifyUi();
									Log.v(TAG, "Download Failed in Thread");
								} else {
									Log.v(TAG, "State Downloading in Thread");
									product.state = ProductState.SmartMapsProduct_State_Downloading;
									notifyUi();
									// Reset so the row's progress, computed as downloadedBytes *
									// 100 / zipSize, starts at zero. For example, 5 MB read of a
									// 20 MB zip shows 25.
									product.downloadedBytes = 0L;
									input = connection.getInputStream();

									output = new FileOutputStream(zipFile);
									int bytesRead = 0;
									// Read buffer; each read may fill only part of it, and only
									// bytesRead bytes are counted and written.
									byte[] buffer = new byte[1045768];

									timer = new Timer();
									// Refreshes the list once per second from the timer thread
									// while bytes are copied, so the row shows growing progress
									// without posting on every read.
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											notifyUi();
										}
									}, 0, 1000);

									boolean cancelled = false;
									// Cancellation is checked after each read, so the chunk just
									// read is dropped. A cancelled or stopped transfer is marked
									// failed, which deletes the partial zip below.
									while ((bytesRead = input.read(buffer)) != -1) {
										if ((product.cancelled) || stopRequested) {
											cancelled = true;
											break;
										}
										product.downloadedBytes += bytesRead;
										output.write(buffer, 0, bytesRead);
									}
									if (cancelled) {
										product.state = ProductState.SmartMapsProduct_State_Download_Failed;
										Log.v(TAG, "State Download Failed in Thread");
										if (input != null) {
											try {
												input.close();
												Log.v(TAG, "InputStream - Closed #1");
											} catch (IOException err) {
												err.printStackTrace();
											}
										}
										this.clearLastOk();
										notifyUi();
									}
									// The timer stops once the transfer ends, so periodic
									// refreshes do not run during extraction; the shared cleanup
									// cancels it again with no further effect.
									timer.cancel();
									timer.purge();
									try {
										// The zip must be flushed and closed before ZipFile opens
										// it for extraction.
										output.flush();
										output.close();
										Log.v(TAG, "OutputStream - Flush & Closed #1");
									} catch (IOException err) {
										err.printStackTrace();
									}

									if (input != null) {
										try {
											input.close();
											Log.v(TAG, "InputStream - Closed #2");
										} catch (IOException err) {
											err.printStackTrace();
										}

									}

									// Any failure state set during the transfer, including a
									// cancellation, discards the zip without extracting.
									if (product.state == ProductState.SmartMapsProduct_State_Download_Failed) {
										// do nothing - just delete ZIP file
										zipFile.delete();
									} else {
										Log.v(TAG, "State Extracting in Thread");
										if (zipFile.exists()) {
											String zipPath = zipFile.getAbsolutePath();
											String destinationPath = activity.mapsManager.downloadPath;
											ProgressMonitor progressMonitor = null;
											try {
												// With setRunInThread(true), zip4j extracts on its
												// own thread, so extractAll returns at once; the
												// monitor then reports progress and the final
												// result.
												ZipFile unzipHelper = new ZipFile(zipPath);
												// An invalid zip skips extraction and leaves
												// progressMonitor null, which makes the product end
												// as failed below.
												if (unzipHelper.isValidZipFile()) {
													unzipHelper.setRunInThread(true);
													if (unzipHelper.isEncrypted()) {
														unzipHelper.setPassword("");
													}
													progressMonitor = unzipHelper.getProgressMonitor();
													unzipHelper.extractAll(destinationPath);

													// The state changes to extracting only after
													// extraction has started; the row then shows an
													// indeterminate bar.
													product.state = ProductState.SmartMapsProduct_State_Extracting;
													notifyUi();

													// Wait while the monitor reports the busy state (1)
													while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
														// The loop body only reads progress values, so this
														// worker spins until zip4j's thread leaves the busy
														// state.
														String entryName = "File: "
																+ progressMonitor.getFileName()
																+ ", percent done: "
																+ progressMonitor.getPercentDone();
														progressMonitor.getCurrentOperation();
													}

													String paramStatUnzip;
													// After the wait, a statistics request carrying the
													// product's region is sent through SoapClient
													// whatever the extraction result was; its response
													// is not used.
													paramStatUnzip = activity.getResources()
															.getString(
																	R.string.parameter_statistics_unzip);
													SoapClient.postSoap(paramStatUnzip
															+ product.region);

												}
											} catch (ZipException ze1) {
												ze1.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
											}

											// Result 2 means the extraction failed, 0 that it succeeded
											if (progressMonitor != null
													&& progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
												if (progressMonitor.getException() != null) {
													progressMonitor.getException().printStackTrace();
												} else {
													System.err
															.println("An error occurred without any exception");
												}
											}
											// Only a successful result deletes the zip, registers
											// the map and sets lastOk. A null monitor or any other
											// result marks the product failed.
											if (progressMonitor != null
													&& progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {
												zipFile.delete();
												// The map is registered under zipFilename.
												// deleteDownload and ProductLoadTask look it up as
												// lower-cased filename plus ".zip", so the two names
												// must agree for the map to show as downloaded or to
												// be removed.
												activity.mapsManager
														.putMapInfo(MapsforgeActivity.this,
																product.zipFilename,
																product.productId,
																product.version,
																product.filename,
																product.nameRu, product.nameUk);
												// the map screen and the search read SettingsStore's registry
												SettingsStore.getInstance(MapsforgeActivity.this).saveMapInfo(product.zipFilename,
														product.productId, product.version, product.filename, product.nameRu, product.nameUk);
												product.state = ProductState.SmartMapsProduct_State_Downloaded;
												this.setLastOk();
											} else {
												product.state = ProductState.SmartMapsProduct_State_Download_Failed;
												this.clearLastOk();
											}
										}
									}
									// While the activity is paused this refresh is skipped; the
									// unconditional refresh in the shared cleanup still runs.
									if (resumed)
										notifyUi();
								}
							} catch (FileNotFoundException err) {
								product.state = ProductState.SmartMapsProduct_State_Download_Failed;
								notifyUi();
								lastOk = false;
								err.printStackTrace();
								Log.v(TAG, "Download Failed in FileNotFoundException");
							} catch (IOException err) {
								// a dropped network or an unreadable answer fails the download
								product.state = ProductState.SmartMapsProduct_State_Download_Failed;
								lastOk = false;
								zipFile.delete();
								err.printStackTrace();
								Log.v(TAG, "Download Failed in IOException #2");
							} catch (Throwable err) {
								if (input != null) {
									try {
										input.close();
										Log.v(TAG, "InputStream - Closed #3");
									} catch (IOException closeErr) {
										closeErr.printStackTrace();
									}
								}
								if (connection != null)
									connection.disconnect();
								err.printStackTrace();
								Log.v(TAG, "Download Failed in Throwable");
								output = null;
							}

							// Shared cleanup after every outcome: close what is still open, stop
							// the timer, disconnect, refresh, and clear busy before deciding what
							// to do next.
							if (output != null) {
								try {
									output.close();
									Log.v(TAG, "InputStream - Closed #4");
								} catch (IOException err) {
									err.printStackTrace();
								}
							}

							// the progress timer stops also when the transfer threw
							if (timer != null)
								timer.cancel();
							if (input != null) {
								try {
									input.close();
									Log.v(TAG, "InputStream - Closed #5");
								} catch (IOException err) {
									err.printStackTrace();
								}
							}
							if (connection != null)
								connection.disconnect();
							notifyUi();
							busy = false;
						}

						// With no stop pending, an empty queue after a successful last product
						// ends the activity with RESULT_OK, and more queued work loops straight to
						// the next product.
						if (!stopRequested) {
							if (activity.pendingQueue.size() == 0
									&& ProductDownloader.this.isLastOk()) {
								setResult(RESULT_OK);
								finish();
								return;
							} else if (activity.pendingQueue.size() > 0) {
								continue;
							}
							// nothing queued: wait below for startWork instead of spinning
						} else {
							// With a stop pending, the wake lock release is posted to the UI
							// thread. If products remain, continue returns to the stop check at
							// the top of the loop, which returns.
							activity.handler.post(new Runnable() {
								@Override
								public void run() {
									Log.v(TAG, "StatusInWork in Thread run Wake");
									if (wakeLock != null) {
										wakeLock.release();
										wakeLock = null;
									}
									wakeHeld = false;
								}
							});
							if (activity.pendingQueue.size() > 0)
								continue;
						}
						// The worker waits only if no wake-up arrived since its last wait. An
						// interrupt from onDestroy ends the await and is caught here; the next
						// pass then sees stopRequested and returns.
						lock.lock();
						if (!signaled) {
							try {
								Log.v(TAG, "StatusInWork in Thread run Condition");
								condition.await();
							} catch (InterruptedException err) {
								err.printStackTrace();
							}
						}
						signaled = false; // Clear the pending wake-up
						lock.unlock();
					}
				} catch (InterruptedException err) {
					Log.v(TAG, "Thread runing InterruptedException");
					err.printStackTrace();
				} finally {
					// Runs on every exit from the inner loop, including the stop return and
					// finishing after the last product, so a held wake lock is released even if
					// the posted release has not run yet.
					if (ProductDownloader.this.wakeHeld) {
						if (ProductDownloader.this.wakeLock != null) {
							ProductDownloader.this.wakeLock.release();
							ProductDownloader.this.wakeLock = null;
						}
					}
				}
			}
		}

	}

	private synchronized void awaitThread(Thread thread) {
	}

	/**
	 * Called on the UI thread. The cancelled flag is what the worker checks between reads, so a
	 * transfer in progress stops at its next read, while a still-queued product is simply removed.
	 * The state is set to failed at once so the row updates before the worker reacts.
	 */
	static void cancelDownload(MapsforgeActivity activity, SmartMapsProduct product) {
		product.cancelled = true;
		product.state = ProductState.SmartMapsProduct_State_Download_Failed;
		activity.adapter.notifyDataSetChanged();
		synchronized (activity.pendingQueue) {
			activity.pendingQueue.remove(product);
		}
	}

	/**
	 * Resets the cancelled flag, so a product cancelled earlier can download again. It appends
	 * under the queue lock and then starts or wakes the worker.
	 */
	static void queueDownload(MapsforgeActivity activity, SmartMapsProduct product) {
		product.cancelled = false;
		product.state = ProductState.SmartMapsProduct_State_Download_Pending;
		synchronized (activity.pendingQueue) {
			activity.pendingQueue.add(product);
		}
		activity.downloader.startWork();
	}


	/**
	 * Removes the extracted .map and .smdb files and both registry entries, then reloads the
	 * catalog. The reload rebuilds each state from SettingsStore, so the row no longer shows as
	 * downloaded. An exception during deletion is logged and the reload still runs.
	 */
	static void deleteDownload(MapsforgeActivity activity, SmartMapsProduct product) {
		File file = null;
		try {
			file = new File(activity.mapsManager.downloadPath + product.filename + ".map");
			if (file.exists())
				file.delete();
			file = new File(activity.mapsManager.downloadPath + product.filename + ".smdb");
			if (file.exists())
				file.delete();
			activity.mapsManager.removeMapInfo(activity, product.filename.toLowerCase(Locale.US)
					+ ".zip");
			SettingsStore.getInstance(activity).removeMapInfo(product.filename.toLowerCase(Locale.US) + ".zip");
		} catch (Exception err) {
			err.printStackTrace();
		}

		activity.startInventoryQuery();
	}

	/**
	 * Shows a progress dialog that cannot be cancelled and starts the billing inventory query.
	 * inventoryListener then either shows the offline dialog or starts ProductLoadTask, which
	 * dismisses the progress dialog when done.
	 */
	private void startInventoryQuery() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.loading_maps));
		progressDialog.show();
		billingHelper.queryInventory(inventoryListener);
	}

	/**
	 * Created once and reused, so repeated failures show the same dialog instead of stacking new
	 * ones.
	 */
	private AlertDialog noInternetDialog = null;

	/**
	 * The builder gives the buttons null listeners, and they are wired after show() because
	 * getButton returns them only once the dialog is shown. Listeners set this way also keep the
	 * dialog open on a press. Exit finishes with RESULT_CANCELED, Settings opens Wi-Fi settings,
	 * and Try again reruns the inventory query.
	 */
	public void showNoInternetDialog(final Context context) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(context.getResources().getString(R.string.no_internet_connection));
		builder.setMessage(context.getResources().getString(R.string.no_internet_connection2));
		builder.setInverseBackgroundForced(true);
		builder.setNeutralButton(context.getResources().getString(R.string.settings), null);
		builder.setNegativeButton(context.getResources().getString(R.string.dialog_exit), null);
		builder.setPositiveButton(context.getResources().getString(R.string.try_again), null);

		// A new builder is made on every call, but only the first call creates the dialog from it;
		// later calls reuse that dialog and its texts.
		if (noInternetDialog == null) {
			noInternetDialog = builder.create();

		}
		if (noInternetDialog.isShowing() == false)
			noInternetDialog.show();
		noInternetDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						noInternetDialog.dismiss();
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		noInternetDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						context.startActivity(intent);
					}
				});
		noInternetDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Try again leaves this dialog open; the next successful query or load
						// dismisses it.
						startInventoryQuery();
					}
				});
	}

	/**
	 * Shows the products whose subfolder equals the given id, ignoring case. For example, the id
	 * "Germany" selects entries with subfolder "germany". Setting filtering makes back return to
	 * the full list.
	 */
	@Override
	public void onPathSelected(String name) {
		filteredProducts.clear();
		for (SmartMapsProduct product : allProducts) {
			if (product.subfolder.equalsIgnoreCase(name.toLowerCase(Locale.getDefault()))) {
				filteredProducts.add(product);
			}
		}
		adapter = new ProductListAdapter(this, filteredProducts);
		adapter.setListener(this);
		productList.setAdapter(adapter);
		filtering = true;
	}


	/**
	 * Back first leaves a folder view. Otherwise, with queued or running downloads, it asks before
	 * exiting; with none, it finishes with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		if (filtering) {
			filteredProducts.clear();
			adapter = new ProductListAdapter(this, allProducts);
			adapter.setListener(this);
			productList.setAdapter(adapter);
			filtering = false;
		} else if (pendingQueue.size() > 0 || downloader.isBusy()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.exit_downloads_pending));
			builder.setTitle(getResources().getString(R.string.warning));
			builder.setNeutralButton(getResources().getString(R.string.wait), null);
			builder.setPositiveButton(getResources().getString(R.string.exit),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Exit asks the worker to stop, which it notices at its next read or before
					// its next product, then waits one second on the UI thread and leaves.
					downloader.requestStop();
					awaitThread(downloader);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					exitActivity();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			setResult(RESULT_OK);
			super.onBackPressed();
			finish();
		}
	}

	/**
	 * Sets up the lists, worker and listeners, then starts billing setup; the product list loads
	 * only after setup and the inventory query succeed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadmaps);
		mapsManager = AppPreferences.getInstance(this);
		// the download path is the one SettingsStore keeps (StorageActivity saves it there)
		mapsManager.downloadPath = SettingsStore.getInstance(this).downloadPath;
		allProducts = new ArrayList<SmartMapsProduct>();
		filteredProducts = new ArrayList<SmartMapsProduct>();
		productsById = new HashMap<String, SmartMapsProduct>();
		pendingQueue = new ArrayList<SmartMapsProduct>();
		downloader = new ProductDownloader(this, 0);
		searchField = findViewById(R.id.edtSearchOAM);
		productList = findViewById(R.id.oamMapList);

		// On HONEYCOMB and older, AsyncTask's class is loaded here on the UI thread; any failure
		// to load it is ignored.
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {
			}
		}
		// The launching intent must carry extras containing an int "key", which selects the mode.
		mode = this.getIntent().getExtras().getInt("key");

		// A folder row drills into the entries whose subfolder matches its product id. Any other
		// row opens a dialog chosen by its state, but only when its fileSize is positive.
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final SmartMapsProduct product = adapter.getProductAt(position);
				if (product.state == ProductState.SmartMapsProduct_State_Not_Downloadable) {
					filteredProducts.clear();
					for (SmartMapsProduct element : allProducts) {
						if (element.subfolder.equalsIgnoreCase(product.productId
								.toLowerCase(Locale.getDefault()))) {
							filteredProducts.add(element);
						}
					}
					adapter = new ProductListAdapter(MapsforgeActivity.this, filteredProducts);
					adapter.setListener(MapsforgeActivity.this);
					productList.setAdapter(adapter);
					filtering = true;
				} else {
					mapsManager.save(MapsforgeActivity.this);
					final long sizeRequired = product.fileSize;
					final long sizeWanted = product.zipSize;
					if (product.fileSize > 0) {
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(MapsforgeActivity.this);
						// A pending or downloading product offers cancellation; OK cancels it and
						// Cancel leaves it queued.
						if (product.state == ProductState.SmartMapsProduct_State_Download_Pending
								|| product.state == ProductState.SmartMapsProduct_State_Downloading) {
							builder.setMessage(getResources().getString(
									R.string.cancel_downloads_pending));
							builder.setTitle(getResources().getString(R.string.cancel_download));
							builder.setNeutralButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancelDownload(MapsforgeActivity.this, product);
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.cancel),
									null);
							AlertDialog alert = builder.create();
							alert.show();
						} else if (product.state == ProductState.SmartMapsProduct_State_Unspecified
								|| product.state == ProductState.SmartMapsProduct_State_Update_Available
								|| product.state == ProductState.SmartMapsProduct_State_Download_Failed) {

							// Unspecified, update-available and failed products get a space check
							// before queuing. The folder is created if needed. If it still cannot
							// be used, downloadPath falls back to the app's folder under
							// Android/data on external storage, saved in both AppPreferences and
							// SettingsStore.
							File mapPathFolder = new File(mapsManager.downloadPath);
							// Sizes in MB. fileSize is the extracted size and zipSize the archive;
							// both sit on disk during extraction, so the check needs their sum.
							// For example, 300 MB plus 100 MB needs 400 MB.
							float required = sizeRequired / (1024f * 1024f);
							float pending = sizeWanted / (1024f * 1024f);
							Boolean isWriteable = false;
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
								if (mapPathFolder.exists() && mapPathFolder.isDirectory()) {
									isWriteable = true;
								} else {
									isWriteable = mapPathFolder.mkdirs();
								}
							} else {
								if (mapPathFolder.exists() && mapPathFolder.isDirectory())
									isWriteable = true;
								else
									isWriteable = mapPathFolder.mkdirs();
								// On KITKAT and newer, a folder that mkdirs could not create still
								// counts as usable if SmartMapsApplication.isDirWritable reports
								// it writable.
								if (!isWriteable
										&& (SmartMapsApplication.isDirWritable(mapPathFolder) || (SmartMapsApplication
												.getExternalDirs(MapsforgeActivity.this).length > 0 && SmartMapsApplication
												.isDirWritable(mapPathFolder)))) {
									isWriteable = true;
								}
							}
							if (isWriteable == false) {
								// The fallback path ends with a separator, which the zip and map
								// paths built from downloadPath rely on.
								String externalStoragePath = Environment.getExternalStorageDirectory()
										.getPath()
										+ File.separator
										+ "Android"
										+ File.separator
										+ "data"
										+ File.separator
										+ PackageNameHelper.getPackageName() + File.separator;
								mapsManager.downloadPath = externalStoragePath;
								mapsManager.save(MapsforgeActivity.this);
								SettingsStore.getInstance(MapsforgeActivity.this).downloadPath = externalStoragePath;
								SettingsStore.getInstance(MapsforgeActivity.this).saveDownloadPath();
								mapPathFolder = new File(mapsManager.downloadPath);
							}

							float required2 = required + pending;
							float available = -1;
							// A result of -1 means the free space is unknown. The dialog then
							// shows only a generic memory message, with no button that queues the
							// download.
							long sizeAvailable = org.prirerel.smartmapsoffline.util.StorageUtils
									.getAvailableBytes(mapPathFolder);
							if (sizeAvailable != -1)
								available = sizeAvailable / (1024f * 1024f);

							String spaceNeededFormat = getResources().getString(
									R.string.not_enought_memory);
							String spaceNeeded = spaceNeededFormat.replace("@MB@",
									String.format("%.2f MB", required));
							String spaceNeededWithZip = spaceNeededFormat.replace("@MB@",
									String.format("%.2f MB", required2));
							builder.setTitle(getResources().getString(R.string.warning));
							if (available == -1) {
								String text = getResources().getString(R.string.activity_memsize);
								builder.setMessage(text);
							} else {
								// If zip plus extracted size reaches the free space, the dialog
								// offers settings instead of a download; for example, 400 MB
								// needed with 350 MB free shows the settings button. Otherwise OK
								// queues the product, and the message quotes only the extracted
								// size.
								if (required2 >= available) {
									String text1 = getResources()
											.getString(R.string.activity_memsize)
											+ " " + spaceNeededWithZip;
									builder.setMessage(text1);
									builder.setNeutralButton(
											getResources().getString(R.string.settings),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog,
														final int which) {
													Intent launchPreferencesIntent = new Intent()
															.setClass(MapsforgeActivity.this,
																	QuickPrefsActivity.class);
													startActivity(launchPreferencesIntent);

												}
											});
								} else {
									builder.setMessage(spaceNeeded);
									builder.setNeutralButton(
											getResources().getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog,
														final int which) {
													queueDownload(MapsforgeActivity.this, product);
												}
											});
								}
							}
							builder.setPositiveButton(getResources().getString(R.string.cancel),
									null);
							AlertDialog alert = builder.create();
							alert.show();
						}

						// Checked after the chain above, using the same builder. A downloaded
						// product matches none of the states handled there, so only this delete
						// confirmation is shown for it.
						if (product.state == ProductState.SmartMapsProduct_State_Downloaded) {
							builder.setMessage(getResources().getString(R.string.delete_download));
							builder.setTitle(getResources().getString(
									R.string.warning_delete_download));
							builder.setNeutralButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteDownload(MapsforgeActivity.this, product);
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.cancel),
									null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
			}
		});

		// Each text change rebuilds filteredProducts from allProducts by case-insensitive
		// substring match on the display name, skipping names shorter than the query, and installs
		// a new adapter. An empty query matches every product. filtering is left unchanged, so
		// back does not undo a search.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchText = s.toString().toLowerCase(Locale.getDefault());
				int textLength = searchText.length();
				filteredProducts.clear();
				for (SmartMapsProduct element : allProducts) {
					if (textLength <= element.name.length()) {
						if (element.name.toLowerCase(Locale.getDefault()).contains(searchText)) {
							filteredProducts.add(element);
						}
					}
				}
				adapter = new ProductListAdapter(MapsforgeActivity.this, filteredProducts);
				adapter.setListener(MapsforgeActivity.this);
				productList.setAdapter(adapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// On a failed query it closes the progress dialog and shows the offline dialog. On success
		// it closes that dialog if present and loads the catalog with the returned inventory.
		inventoryListener = new IabHelper.InventoryListener() {
			private void startLoad(MapsforgeActivity activity, Inventory inventory) {
				ProductLoadTask loader = new ProductLoadTask(inventory);
				// Up to HONEYCOMB, execute() already runs tasks in parallel; newer versions need
				// THREAD_POOL_EXECUTOR for that, because execute() there runs tasks one after
				// another.
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
					loader.execute();
				} else {
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			@Override
			public void onInventoryLoaded(IabResult result, Inventory inv) {
				if (result.isSuccess() == false) {
					// process error
					progressDialog.dismiss();
					showNoInternetDialog(MapsforgeActivity.this);
					return;
				}
				if (noInternetDialog != null)
					noInternetDialog.dismiss();
				startLoad(MapsforgeActivity.this, inv);
			}
		};

		Log.d(TAG, "Creating IAB helper");
		// On a failed result for the app's own package id, it marks every product featured and
		// update-available and refreshes the list.
		purchaseListener = new IabHelper.PurchaseListener() {
			@Override
			public void onPurchaseResult(IabResult result, Purchase info) {
				if (!result.isSuccess() && info.getPackageName().equals("org.prirerel.smartmapsoffline")) {
					for (int i = 0; i < allProducts.size(); i++) {
						SmartMapsProduct product = allProducts.get(i);
						product.featured = true;
						product.state = ProductState.SmartMapsProduct_State_Update_Available;
					}
					adapter.notifyDataSetChanged();
				}

			}
		};



		billingHelper = new IabHelper(MapsforgeActivity.this,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		billingHelper.enableDebugLogging(true);

		Log.d(TAG, "Starting setup");

		// A successful setup starts the first inventory query, and a failed one shows the offline
		// dialog; that dialog's Try again reruns only the query, not the setup.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (billingHelper == null) {
					return; // the helper was already disposed
				}
				Log.d(TAG, "Setup finished");
				if (!result.isSuccess()) {
					showNoInternetDialog(MapsforgeActivity.this);
					return;
				}
				if (noInternetDialog != null)
					noInternetDialog.dismiss();
				startInventoryQuery();

			}
		});
	}

	/**
	 * Turns the groupIndex values set by ProductLoadTask into section titles; for example, a
	 * Europe entry with subfolder germany gets 3, the Germany title. Any value outside 0 to 11
	 * gives an empty title.
	 */
	public static CharSequence getGroupName(MapsforgeActivity activity, int groupPosition) {
		switch (groupPosition) {
			case 0:
				return activity.getResources().getString(R.string.group_packages);
			case 1:
				return activity.getResources().getString(R.string.group_europe);
			case 2:
				return activity.getResources().getString(R.string.group_france);
			case 3:
				return activity.getResources().getString(R.string.group_germany);
			case 4:
				return activity.getResources().getString(R.string.group_central_america);
			case 5:
				return activity.getResources().getString(R.string.group_usa);
			case 6:
				return activity.getResources().getString(R.string.group_canada);
			case 7:
				return activity.getResources().getString(R.string.group_samerica);
			case 8:
				return activity.getResources().getString(R.string.group_australia_oceania);
			case 9:
				return activity.getResources().getString(R.string.group_asia);
			case 10:
				return activity.getResources().getString(R.string.group_africa);
			case 11:
				return activity.getResources().getString(R.string.group_russia);
		}
		return "";
	}

	/**
	 * Rows with equal getHeaderId share one sticky header. The header title comes from the
	 * product's groupIndex, or from the "My location" string for the copy placed at the top.
	 */
	private final class ProductListAdapter extends ArrayAdapter implements
	StickyListHeadersAdapter {

		private List<SmartMapsProduct> items;
		PathCallback listener;
		/**
		 * Built lazily; maps each ProductState ordinal to the small code that getView switches on.
		 */
		private int[] stateOrdinals;

		public ProductListAdapter(Context context, List<SmartMapsProduct> list) {
			super(context, R.layout.maps_listview_row, list);
			this.items = list;
		}
		/**
		 * Each entry is set in its own try, so a missing enum constant leaves its slot at 0, which
		 * matches no case in getView and shows an empty status. For example, Downloading maps to
		 * 3, the downloading text with the MB count.
		 */
		private int[] buildStateOrdinals() {
			int[] ordinals = stateOrdinals;
			if (ordinals == null) {
				ordinals = new int[ProductState.values().length];
				try {
					ordinals[ProductState.SmartMapsProduct_State_Download_Failed.ordinal()] = 4;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Download_Pending.ordinal()] = 2;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Downloaded.ordinal()] = 5;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Downloading.ordinal()] = 3;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Extracting.ordinal()] = 6;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Unspecified.ordinal()] = 1;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Update_Available.ordinal()] = 7;
				} catch (NoSuchFieldError err) {
				}
				try {
					ordinals[ProductState.SmartMapsProduct_State_Not_Downloadable.ordinal()] = 8;
				} catch (NoSuchFieldError err) {
				}

				stateOrdinals = ordinals;
			}
			return ordinals;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maps_listview_header,
								parent, false);
			}
			final SmartMapsProduct product = this.items.get(position);
			if (product != null) {
				TextView text = convertView.findViewById(R.id.mapListViewHeader);
				// The "My location" category is set only on the copy that ProductLoadTask inserts
				// at index 0.
				text.setText("My location".equals(product.category) ? getResources().getString(R.string.group_my_location)
						: getGroupName(MapsforgeActivity.this, product.groupIndex));
			}
			return convertView;
		}

		public void setListener(PathCallback listener) {
			this.listener = listener;
		}

		/**
		 * Header ids must stay stable for a position, so the hash code of
		 * product.category is used.
		 */
		@Override
		public long getHeaderId(int position) {
			// Products loaded into one category share a header; the "My location" copy has its own
			// category and so gets its own header.
			return items.get(position).category.hashCode();
		}

		/**
		 * The Product at the given position.
		 */
		public final SmartMapsProduct getProductAt(int position) {
			return items.get(position);
		}

		/**
		 * Gets the Product at the given position.
		 */
		public final SmartMapsProduct getEntryAt(int position) {
			return items.get(position);
		}

		/**
		 * Fills a row with a flag drawable named after the region, an arrow for products with
		 * sub-maps, the size, a progress bar and the state text. Folder rows show only the name
		 * and the arrow.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maps_listview_row,
								parent, false);
			}
			final SmartMapsProduct product = this.items.get(position);
			if (product != null) {

				TextView text = convertView.findViewById(R.id.map_listview_text);
				TextView desc = convertView.findViewById(R.id.map_listview_text_details);
				TextView status = convertView
						.findViewById(R.id.map_listview_text_status);
				ImageView flag = convertView.findViewById(R.id.map_listview_flag);
				ProgressBar progress = convertView
						.findViewById(R.id.map_listview_progress);

				// Setting Flag --->
				String region = product.region;
				if (region != null && region.length() > 0) {
					try {
						// getIdentifier returns 0 when no drawable has that name; the flag view is
						// then left unchanged.
						int resID = getResources().getIdentifier(region, "drawable",
								getPackageName());
						if (resID != 0) {
							flag.setImageDrawable(getResources().getDrawable(resID));
							flag.setVisibility(View.VISIBLE);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e("SMAPS", ">>> Code: " + region);
					}
				} else
					flag.setVisibility(View.GONE);
				// Setting Arrow <---
				final ImageView arrow = convertView.findViewById(R.id.map_listview_arrow);

				// Tapping the arrow passes the product id to the listener, and onPathSelected uses
				// it as the subfolder to show.
				if (product.hasSubMaps) {
					arrow.setVisibility(View.VISIBLE);
					arrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onPathSelected(product.productId);
						}
					});
				} else {
					arrow.setVisibility(View.INVISIBLE);
				}
				text.setText(product.name);

				if (product.isFolder) {
					status.setText("");
					desc.setText("");
				} else {
					if (product.state == ProductState.SmartMapsProduct_State_Downloading) {
						if (progress.getVisibility() != View.VISIBLE) {
							progress.setVisibility(View.VISIBLE);
							progress.setMax(100);
						}
						// Percent of the zip downloaded; for example, 15 MB of 60 MB gives 15 *
						// 100.0 / 60 = 25.
						progress.setProgress((int) (product.downloadedBytes * 100.0 / product.zipSize));
					} else if (product.state == ProductState.SmartMapsProduct_State_Extracting) {
						if (progress.getVisibility() != View.VISIBLE
								|| status.getVisibility() != View.VISIBLE) {
							progress.setVisibility(View.VISIBLE);
							status.setVisibility(View.VISIBLE);
						}
						// Extracting shows an indeterminate bar, because extraction progress is
						// not passed to the row.
						if (!progress.isIndeterminate())
							progress.setIndeterminate(true);
					} else {
						if (progress.getVisibility() == View.VISIBLE) {
							progress.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
						}
					}

					// The size shown is the zip size; for example, 52428800 bytes shows 50.00MB. A
					// zero or negative size shows the product-type string instead.
					float totalSizeMb = product.zipSize / (1024f * 1024f);

					String sizeDesc = "";
					if (totalSizeMb > 0) {
						sizeDesc += String.format("%.2fMB", totalSizeMb);
					} else {
						String typeMap = getResources().getString(R.string.group_product);
						sizeDesc += typeMap;
					}
					desc.setText(sizeDesc + "");

					String state = "";
					switch (buildStateOrdinals()[product.state.ordinal()]) {
					case 1:
						break;
					case 2:
						state = getResources().getString(R.string.download_state_pending);
						break;
					case 3:
						state = getResources().getString(R.string.download_state_downloading);
						state += String.format(" (%.02fMB)", product.downloadedBytes / (1024f * 1024f));
						break;
					case 4:
						state = getResources().getString(R.string.download_state_failed);
						break;
					case 5:
						state = getResources().getString(R.string.download_state_downloaded);
						break;
					case 6:
						state = getResources().getString(R.string.download_state_extracting);
						break;
					case 7:
						state = getResources().getString(R.string.download_state_update);
						break;
					case 8:
						break;
					}

					// Featured products with no positive zip size show the purchased label instead
					// of their state. ProductLoadTask marks every loaded product featured, so here
					// the zip size decides.
					status.setText((product.featured && product.zipSize <= 0) ? getResources()
							.getString(R.string.download_state_purchased) : state);
				}

			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
								R.layout.support_simple_spinner_dropdown_item, parent, false);
			}
			return convertView;
		}

		/**
		 * Count and rows come from the list given at construction, so assigning a new allProducts
		 * does not change an adapter already installed.
		 */
		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return fetchItem(position);
		}

		public final SmartMapsProduct fetchItem(int position) {
			return getEntryAt(position);
		}

	}

	/**
	 * On a background thread, fetches the user's location, the product JSON and the root folder
	 * link through SoapClient, and builds the products into a new allProducts. onPostExecute then
	 * installs them or shows the offline dialog.
	 */
	class ProductLoadTask extends AsyncTask<byte[], Object, Object> {
		private Inventory inventory;
		/**
		 * Set when loading throws; onPostExecute then shows the offline dialog.
		 */
		private boolean loadFailed;

		ProductLoadTask(Inventory inventory) {
			this.inventory = inventory;
			this.loadFailed = false;
		}

		private Object loadProducts() {
			try {
				// Without a network, loading returns early and leaves allProducts and loadFailed
				// unchanged; onPostExecute shows the offline dialog only if that list is empty.
				if (!NetworkUtils.hasNetworkConnection(MapsforgeActivity.this)) {
					return null;
				}

				String params = getResources().getString(R.string.parameter_location);
				// The location response is lower-cased when it is not empty and is compared with
				// each product's img code below; it may be null or empty.
				String resultLocation = SoapClient.postSoap(params);
				String location = (!TextUtils.isEmpty(resultLocation)) ? resultLocation
						.toLowerCase(Locale.US) : resultLocation;

				String response = SoapClient
						.postSoap(getResources().getString(R.string.parameter_list_json_request));
				String rootFolderLink = SoapClient.postSoap(getResources().getString(R.string.parameter_root_folder_fileslink));
				String rootFolder = (!TextUtils.isEmpty(rootFolderLink)) ? rootFolderLink.toLowerCase(Locale.US) : rootFolderLink;

				String productId;

				// A null product list aborts the load through the catch below, which sets
				// loadFailed.
				if (response == null)
					throw new Exception("JSON result null");

				// Registry of downloaded maps, keyed by lower-cased filename plus ".zip"; its "v"
				// values decide between downloaded and update available.
				JSONObject infos = SettingsStore.getInstance(MapsforgeActivity.this).mapsJson;

				// a new list: the shown adapter keeps the old one, which the UI thread may be reading
				allProducts = new ArrayList<SmartMapsProduct>();
				productsById.clear();
				inventory.erasePurchase("org.prirerel.smartmapsoffline");

				// Each entry needs pid, folder, subfolder, zip_fn, filename, zip_fs, fl_fs, v,
				// cat, img, ru, uk and d. A missing one makes its getter throw, which aborts the
				// whole load.
				JSONArray array = new JSONArray(response);
				String systemLanguage = getResources().getConfiguration().locale.getLanguage();
				for (int idx = 0; idx < array.length(); idx++) {
					JSONObject item = array.getJSONObject(idx);

					SmartMapsProduct product = new SmartMapsProduct();
					productId = item.getString("pid");
					product.productId = productId;

					String folder = item.getString("folder");
					String subfolder = item.getString("subfolder");

					// Fall back to the default maps root when no root folder was returned
					if(TextUtils.isEmpty(rootFolder)){
						rootFolder = getResources().getString(R.string.parameter_root_folder_maps);
					}
					// The URL is rootFolder + folder + "/" + optional subfolder + "/" + zip_fn.
					// For example, folder "europe", subfolder "germany" and zip_fn "bayern.zip"
					// give rootFolder + "europe/germany/bayern.zip", so the root must end with its
					// own separator.
					StringBuilder url = new StringBuilder(rootFolder);
					url.append(folder).append("/");
					if (!TextUtils.isEmpty(subfolder)) {
						url.append(subfolder).append("/");
					}
					url.append(item.getString("zip_fn"));
					product.url = url.toString();

					product.filename = item.getString("filename");
					product.zipFilename = item.getString("zip_fn");
					product.zipSize = item.getLong("zip_fs");
					product.fileSize = item.getLong("fl_fs");
					product.hasSubMaps = false;
					product.version = (float) item.getDouble("v");
					product.category = item.getString("cat");
					product.subfolder = item.getString("subfolder");
					product.region = item.getString("img").toLowerCase(Locale.US);
					// A product is at the user's location when its img code equals the location,
					// the location is not "us" or "ca", and it has no subfolder. A null location
					// fails the first test, so the later calls on it are never reached.
					if (item.getString("img").toLowerCase(Locale.US).equalsIgnoreCase(location)
							&& !location.toLowerCase(Locale.US).equalsIgnoreCase("us")
							&& !location.toLowerCase(Locale.US).equalsIgnoreCase("ca")  
							&& TextUtils.isEmpty(product.subfolder)) {
						product.atUserLocation = true;
					} else {
						product.atUserLocation = false;
					}
					// Locale based title
					product.name = productId;
					if (systemLanguage.equalsIgnoreCase("ru")) {
						if (item.has("ru") && !item.isNull("ru"))
							product.name = item.getString("ru");
					} else if (systemLanguage.equalsIgnoreCase("uk")) {
						if (item.has("uk") && !item.isNull("uk"))
							product.name = item.getString("uk");
					}

					product.nameRu = item.getString("ru");
					product.nameUk = item.getString("uk");
					product.checksum = item.getString("d");
					product.downloadedBytes = 0L;

					// groupIndex selects the section title in getGroupName. Europe entries with
					// subfolder germany, france or russia move to those sections and take that
					// category, so they also get their own header.
					if (product.category.equalsIgnoreCase("europe")) {
						product.groupIndex = 1;
						if (product.subfolder.equalsIgnoreCase("germany")) {
							product.groupIndex = 3;
							product.category = "germany";
						}
						if (product.subfolder.equalsIgnoreCase("france")) {
							product.groupIndex = 2;
							product.category = "france";
						}
						if (product.subfolder.equalsIgnoreCase("russia")) {
							product.groupIndex = 11;
							product.category = "russia";
						}
					} else if (product.category.equalsIgnoreCase("france"))
						product.groupIndex = 2;
					else if (product.category.equalsIgnoreCase("asia"))
						product.groupIndex = 9;
					else if (product.category.equalsIgnoreCase("samerica"))
						product.groupIndex = 7;
					else if (product.category.equalsIgnoreCase("usa"))
						product.groupIndex = 5;
					else if (product.category.equalsIgnoreCase("canada"))
						product.groupIndex = 6;
					else if (product.category.equalsIgnoreCase("germany"))
						product.groupIndex = 3;
					else if (product.category.equalsIgnoreCase("africa"))
						product.groupIndex = 10;
					else if (product.category.equalsIgnoreCase("camerica"))
						product.groupIndex = 4;
					else if (product.category.equalsIgnoreCase("australia"))
						product.groupIndex = 8;
					else if (product.category.equalsIgnoreCase("russia"))
						product.groupIndex = 11;
					else
						product.groupIndex = 0;

					// The Europe entries with id germany, france or russia are folders: they open
					// their sub-maps instead of downloading, and get the Not_Downloadable state
					// below.
					if ((
							product.category.equalsIgnoreCase("europe") && (
									product.productId.toLowerCase(Locale.getDefault()).equalsIgnoreCase("germany") 
									|| product.productId.toLowerCase(Locale.getDefault()).equalsIgnoreCase("france")
									|| product.productId.toLowerCase(Locale.getDefault()).equalsIgnoreCase("russia")
									)
							)) {
						product.hasSubMaps = true;
						product.isFolder = true;
					}

					product.featured = true;
						
						// A stored version lower than the catalog version means update available,
						// an equal or higher one means downloaded, and no entry means not
						// downloaded. For example, stored 1.0 against catalog 1.2 gives update
						// available.
						JSONObject infoMap = infos.optJSONObject(product.filename.toLowerCase(Locale.US)+ ".zip");
						if (infoMap != null) { // Downloaded
							if ((float) infoMap.getDouble("v") < product.version) {
								product.state = SmartMapsProduct.ProductState.SmartMapsProduct_State_Update_Available;
							} else {
								product.state = SmartMapsProduct.ProductState.SmartMapsProduct_State_Downloaded;
							}
						} else {
							product.state = SmartMapsProduct.ProductState.SmartMapsProduct_State_Unspecified;
						}
						
						if (product.isFolder) {
							product.state = SmartMapsProduct.ProductState.SmartMapsProduct_State_Not_Downloadable;
						}
						
						// In mode 2 only update-available products are kept; in every other mode
						// all products are kept.
						if (mode == 2 && product.state == SmartMapsProduct.ProductState.SmartMapsProduct_State_Update_Available){
							productsById.put(productId, product);
							allProducts.add(product);
						} else if (mode != 2 || product.state == ProductState.SmartMapsProduct_State_Update_Available) {
							productsById.put(productId, product);
							allProducts.add(product);
						}
				}
				// Sorting uses SmartMapsProduct's own ordering and runs before the "My location"
				// copy is inserted.
				Collections.sort(allProducts);
				// Outside mode 2, the first sorted product at the user's location is copied into a
				// "My location" entry at index 0, so it appears both at the top and in its own
				// section. The loop breaks right after inserting, so it never walks over the
				// shifted entries.
				if (mode != 2) {					
					for (int i = 0; i < allProducts.size(); i++) {
						SmartMapsProduct product = allProducts.get(i);
						if (product.atUserLocation) {
							SmartMapsProduct locationProduct = new SmartMapsProduct();
							
							locationProduct.groupIndex = 0;
							locationProduct.category = "My location";
							
							locationProduct.productId = product.productId;
							locationProduct.url = product.url;
							locationProduct.filename = product.filename;
							locationProduct.zipFilename = product.zipFilename;
							locationProduct.zipSize = product.zipSize;
							locationProduct.fileSize = product.fileSize;
							locationProduct.version = product.version;
							locationProduct.region = product.region;
							locationProduct.atUserLocation = product.atUserLocation;
							locationProduct.name = product.name;
							locationProduct.nameRu = product.nameRu; 
							locationProduct.nameUk = product.nameUk;
							locationProduct.checksum = product.checksum;
							locationProduct.downloadedBytes =product.downloadedBytes;
									locationProduct.featured =product.featured;
									locationProduct.version =product.version;
									locationProduct.state =product.state;
									locationProduct.subfolder =product.subfolder;
									locationProduct.isFolder =product.isFolder;

									// The copy gets the drill-down arrow only for the germany,
									// france and russia ids, matching the folder rule above.
									if (locationProduct.productId.toLowerCase(Locale.getDefault()).equalsIgnoreCase("germany") 
											|| locationProduct.productId.toLowerCase(Locale.getDefault()).equalsIgnoreCase("france")
											|| locationProduct.productId.toLowerCase(Locale.getDefault()).equalsIgnoreCase("russia")) {
										locationProduct.hasSubMaps = true;
									} else
										locationProduct.hasSubMaps = false;
									allProducts.add(0, locationProduct);
									break;
						}
					}
				}
			} catch (Exception err) {
				loadFailed = true;
				err.printStackTrace();
				Log.e("SMAPS", "Error: "+err.getMessage());
			}
			return null;
		}

		protected Object doLoad(byte[]... args) {
			return loadProducts();
		}

		@Override
		protected Object doInBackground(byte[]... objects) {
			return doLoad(objects);
		}


		/**
		 * Runs on the UI thread. It dismisses the progress dialog, then shows the offline dialog
		 * on failure or an empty list; otherwise it installs a new adapter over allProducts,
		 * replacing any search or folder view.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (isCancelled())
				return;
			progressDialog.dismiss();
			if (loadFailed || allProducts.size() == 0) {
				showNoInternetDialog(MapsforgeActivity.this);
			} else {
				if (noInternetDialog != null) {
					noInternetDialog.dismiss();
				}
				adapter = new ProductListAdapter(MapsforgeActivity.this, allProducts);
				adapter.setListener(MapsforgeActivity.this);
				productList.setAdapter(adapter);
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Object... object) {
			super.onProgressUpdate(object);
		}
	}

	/**
	 * Assigned in onCreate before billing setup starts, since a successful setup calls
	 * startInventoryQuery, which passes inventoryListener.
	 */
	private IabHelper.InventoryListener inventoryListener;
	private IabHelper.PurchaseListener purchaseListener;

	/**
	 * Stops the worker before the billing helper is disposed; onSetupFinished checks billingHelper
	 * for null, which covers callbacks arriving after this.
	 */
	@Override
	public void onDestroy() {
		downloader.requestStop();
		// wakes the worker where it waits for work, so that it ends
		downloader.interrupt();
		super.onDestroy();
		Log.d(TAG, "Destroying helper");

		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return false;
	}

	/**
	 * Keep-screen-on applies only while the activity is in the foreground, and mapsManager is
	 * saved each time the activity leaves it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		mapsManager.save(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Used by the exit dialog. It calls the base back handling directly, bypassing this class's
	 * onBackPressed, which would show the dialog again.
	 */
	public void exitActivity() {
		super.onBackPressed();
		finishActivity(Activity.RESULT_OK);
	}

}
