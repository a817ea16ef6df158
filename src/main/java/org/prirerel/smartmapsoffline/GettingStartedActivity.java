package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.maps.BaseActivity;
import org.prirerel.smartmapsoffline.util.NetworkUtils;
import org.prirerel.smartmapsoffline.util.StorageUtils;

/**
 * Splash screen that shows the app version, asks for storage permission, then copies the bundled
 * "maps" assets into the download path on a background thread. If ads are skipped it opens the map
 * screen by itself once copying ends; otherwise the user leaves through the start button.
 */
public class GettingStartedActivity extends Activity {

	private InterstitialAd interstitialAd;

	//the required space displayed to user
	private float requiredMb = -1;
	/**
	 * Loaded lazily by both initMaps and getMapsDir, whichever runs first.
	 */
	private SettingsStore appConfig;
	private Button startButton;
	private String mapsPath;
	/**
	 * Running total written by the copy thread and read every second by updateProgress. It covers
	 * all files together and is never reset, so a second copy run starts above zero.
	 */
	public long bytesCopied;
	private TextView progressText, loadingText;
	private ProgressBar progressBar;
	//for ad
	private int skipAds = 0;
	//used to store the amount of space available on storage
	private float availableMb = -1;
	//ticks the copy progress; cancelled when the screen closes
	private Timer timer;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//load activity with only the progress displayed
		setContentView(R.layout.splash_activity);

		//used to display the version name
		final TextView versionText = findViewById(R.id.about_ver);
		//used to display the app icon
		final ImageView logoImage = findViewById(R.id.about_logo_icon) ;
		//displays the copy progress
		this.progressBar = findViewById(R.id.progressBar1);
		//percentage of files copied
		this.progressText = findViewById(R.id.textView1);

		//set the app icon
		logoImage.setBackgroundResource(R.drawable.smartmaps);
		//display the version name
		//retrieve the package name to be used to display the version
		final String pkg = getPackageName();
		String ver;
		try {
			//retrieve the version name
			ver = this.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback so the version line still shows when the package lookup fails.
			ver = "?";
		}
		if (versionText != null)
			versionText.setText(getResources().getString(R.string.app_version) + ver);




		//check if the app has storage permission
		if (PermissionUtils.hasStoragePermission(this))
			//permission granted. Copy assets to folders if this is the first run of the application
			initMaps();
		else
			//permission not granted. Request storage permission
			showPermissionDialog();





	}



	/**
	 * Used to display a dialog prompt for storage permission
	 */
	private void showPermissionDialog() {
		try {

			final String message = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.onboarding_detail_permissions_title) + "\n - " + getResources().getString(R.string.onboarding_detail_permissions_storage_title) + "\n" + getResources().getString(R.string.onboarding_detail_permissions_storage_message);
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.smartmaps)
					.setTitle(R.string.onboarding_storage_permissions_title)
					.setMessage(message)


					//request the storage permission when the user accepts
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The result handler does not check this request code, so any
									// permission result is treated as the storage answer.
									PermissionUtils.requestStoragePermission(GettingStartedActivity.this, 1);
								}
							}

					)

					.setCancelable(false)
					.show();
		} catch (final Exception e) {
		}
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			// request was cancelled by user
			return;
		}
		//check storage permissions
		if (PermissionUtils.parsePermissionResults(permissions, grantResults).getStorageGranted()) {
			//storage permission allowed - copy assets if they don't exist
			initMaps();
		} else {
			//permissions denied by user
			showSettingsDialog();
		}
	}



	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//returning from the app settings screen, check the storage permission again
		if (requestCode == 5555)
			if (PermissionUtils.hasStoragePermission(this))
				initMaps();
			else
				showSettingsDialog();

	}

	private void showSettingsDialog() {
		//request permission using a dialog box
		try {
			final String message = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.onboarding_detail_permissions_title) + "  " + getResources().getString(R.string.onboarding_detail_permissions_storage_title) + ". " + getResources().getString(R.string.onboarding_storage_permissions_message, getResources().getString(R.string.app_name));
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.smartmaps)
					.setTitle(R.string.onboarding_storage_permissions_title)
					.setMessage(message)
					//positive button to open application settings to allow storage permission for the app
					.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.fromParts("package", getPackageName(), null));
									// Request code 5555 brings the user back to onActivityResult.
									// Permission is checked again there and this dialog reappears
									// until storage is granted or the user exits.
									startActivityForResult(intent, 5555);


								}
							}

					)
					//end the activity if the user clicks on "Exit"
					.setNegativeButton(R.string.dialog_exit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									GettingStartedActivity.this.finish();
									// finish alone only closes this activity; exiting also ends
									// the process.
									System.exit(0);
								}
							}

					)


					.setCancelable(false)
					.show();
		} catch (final Exception e1) {
		}
	}






	/**
	 * Called from onCreate, after a permission grant and after returning from settings. Each call
	 * starts its own copy thread and progress timer.
	 */
	private void initMaps() {
		//storage permission granted
		//load into maps in background thread

		//load the settings instance
		if(appConfig == null)
			appConfig = SettingsStore.getInstance(this);

		//load the pois from the maps directory
		final ArrayList<Poi> pois = OfflineSearch.loadMaps(getMapsDir(), appConfig,getResources().getConfiguration().locale.getLanguage());
		// Stays 0 when loadMaps returns null or an empty list, and that alone makes the ads get
		// skipped.
		int numPois = 0;
		//check if pois are loaded into memory
		if (pois != null)
			numPois = pois.size();
		startButton = findViewById(R.id.btnGoMap);
		loadingText = findViewById(R.id.textLoading);


		// Finishes this screen before starting the map screen. The interstitial is shown only if
		// it has already loaded when the button is pressed; nothing waits for it.
		final View.OnClickListener startOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent mapIntent;

				// From API 17 the map screen is BaseActivity, and CLEAR_TOP with SINGLE_TOP reuses
				// an existing instance. Older devices open MainActivity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mapIntent = new Intent(GettingStartedActivity.this, BaseActivity.class);
					mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				} else {
					mapIntent = new Intent(GettingStartedActivity.this, MainActivity.class);

				}
				//end the activity
				GettingStartedActivity.this.finish();
				//start the main activity
				startActivity(mapIntent);

				//check if the advert has been loaded
				if (interstitialAd != null && interstitialAd.isLoaded())
					interstitialAd.show();

			}
		};
		startButton.setOnClickListener(startOnClickListener);

		//skip the ads if they are disabled or there is no data connection
		if (appConfig.adsDisabled)
			skipAds = 1;
		// skipAds is only ever set to 1 and never back to 0, so any one of these conditions
		// disables the ad.
		if (!NetworkUtils.hasNetworkConnection(GettingStartedActivity.this))
			skipAds = 1;

		//If no pois are loaded, then skip the ads
		if(numPois == 0)
			skipAds = 1;

		// When ads are skipped interstitialAd stays null, which the start button's null check
		// relies on.
		if (skipAds == 0) {
			//create an ad object
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					loadAd();
				}
			});
			loadAd();

		}

		// Copy thread. Its own mapsPath field shadows the activity's; the path is the one getMapsDir
		// and StorageActivity use.
		new Thread() {
			private String mapsPath;

			@Override
			public void run(){
				//retrieve the maps path chosen by the user
				mapsPath = String.valueOf(appConfig.downloadPath);
				//check that the path is not null before proceeding
				if (mapsPath != null) {
					//retrieve the directory in which the path is set as a File object
					final File mapsDir = new File(mapsPath);
					//check that the available bytes don't equal -1 before proceeding
					if (StorageUtils.getAvailableBytes(mapsDir) != -1)
						availableMb = StorageUtils.getAvailableBytes(mapsDir) / (1024f * 1024f);
					final AssetManager assetManager = getAssets();
					String[] files = null;
					try {
						//retrieve the file names from the assets/maps folder
						files = assetManager.list("maps");
						//check if there are no files in the maps assets directory
						if (files == null)
							//stop the copying process
							return;
						//calculate the required space by the application, without any extra downloaded files by the user:
						//the size of the bundled maps, which the progress is measured against
						long requiredBytes = 0;
						for (final String asset : files) {
							final InputStream in = assetManager.open("maps" + File.separator + asset);
							requiredBytes += in.available();
							in.close();
						}
						requiredMb = requiredBytes / (1024f * 1024f);
						//check if the available and required bytes are successfully retrieved i.e. not equal to -1
						//and if the required megabytes are more than the available megabytes. If so, then the user should increase the storage space
						if (availableMb != -1 && requiredMb != -1 && requiredMb > availableMb) {
							// The warning is shown only when both sizes are known and the required
							// size exceeds the available one; in that case no files are copied.
							// Dialogs must be built on the main thread, hence the handler.
							handler.post(new Runnable() {
								@Override
								public final void run() {
									final String message = getResources().getString(R.string.storage_enough_memory);
									final String title = getResources().getString(R.string.warning);
									final String exit = getResources().getString(R.string.exit);
									//display alert dialog warning
									final AlertDialog.Builder builder = new AlertDialog.Builder(GettingStartedActivity.this);
									builder.setMessage(message);
									builder.setTitle(title);
									builder.setPositiveButton(exit, new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(final DialogInterface dialog, final int which) {
											GettingStartedActivity.this.finish();
										}
									});
									final AlertDialog alert = builder.create();
									alert.show();
								}
							});
							return;
						} else {
							// Progress ticks start at once and repeat every 1000 ms. Each tick
							// hands its work to the main thread through handler.
							if (progressBar != null && progressText != null)
								(timer = new Timer()).schedule(new TimerTask() {
									@Override
									public void run() {
										//update the progress view
										updateProgress();
									}
								}, 0, 1000);

							// Create a new directory to copy map files to
							// If it already exists, it will have no effect
							final File childDir = new File(mapsPath);
							//check if the child directory doesn't exist
							if (!childDir.exists())
								childDir.mkdir();

							//loop through all file names
							for (int i = 0; i < files.length; i++) {

								//retrieve the file names in the maps directory in assets
								final String asset = files[i];


								//retrieve the file to which the asset will be written
								final File f = new File(mapsPath, asset);

								// A directory with the asset's name is left alone. An existing
								// file is opened and overwritten, and an unwritable one is skipped
								// without notice.
								if (f.isDirectory()) continue;
								f.createNewFile();
								if (!f.canWrite()) continue;


								InputStream in = null;
								OutputStream out = null;
								try {
									//retrieve the input stream from the assets directory
									in = assetManager.open("maps" + File.separator + asset);
									//create the output stream based on the file variable created earlier in the function
									out = new FileOutputStream(f);
									//create a byte array with size of 1024
									final byte[] buffer = new byte[1024];
									// Only the bytes actually read are written, since the last
									// chunk is usually shorter than 1024.
									int read;
									//check if the input stream has more data to read
									while ((read = in.read(buffer)) != -1) {
										//set the amount of bytes read for the progress bar
										bytesCopied += read;
										//write to the output stream
										out.write(buffer, 0, read);
									}
								} catch (final IOException e) {
									// A failed file reveals the start button, and the loop then
									// goes on with the next asset.
									Log.e("tag", "Failed to copy asset file: " + asset, e);
									// hide the progress views and show the start button
									showStartButton();
								} finally {
									if (in != null) {
										try {
											in.close();
										} catch (final IOException e) {
											showStartButton();
										}
									}
									if (out != null) {
										try {
											out.close();
										} catch (final IOException e) {
											showStartButton();
										}
									}


								} // end finally
							} // end for

						} //check if the available space is less than the required space

						//check the skipAds flag. If it's set, then launch the main activity depending on the SDK version
						if (skipAds == 1) {
							// Without ads the map screen opens as soon as the copy loop ends, with
							// no button press.
							Intent mapIntent;
							//check the SDK version
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								//the SDK version is 17 (JELLY_BEAN_MR1) or above
								mapIntent = new Intent(GettingStartedActivity.this, BaseActivity.class);
								mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								//end the activity
								GettingStartedActivity.this.finish();
								startActivity(mapIntent);
							} else {
								//the SDK version is lower than JELLY_BEAN_MR1
								mapIntent = new Intent(GettingStartedActivity.this, MainActivity.class);
								//end the activity
								GettingStartedActivity.this.finish();
								//start the maps activity
								startActivity(mapIntent);
							}
						}
					} catch (final IOException e) {
						// hide the progress views and show the start button
						showStartButton();

						e.printStackTrace();
					}

				} //end check for maps path

				else {
					// hide the progress views and show the start button
					showStartButton();
				}


			}
		}.start();

	}

	/**
	 * Side effect: also stores the path in the mapsPath field.
	 */
	public final File getMapsDir() {
		//check if the preferences module is loaded
		if (appConfig == null)
			appConfig = SettingsStore.getInstance(this);
		//retrieve the directory path for the app maps
		mapsPath = String.valueOf(appConfig.downloadPath);
		//create a File object for the maps directory
		return new File(mapsPath);
	}

	/**
	 * Hides the progress views and shows the start button, on the UI thread.
	 */
	private void showStartButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressText.setVisibility(View.INVISIBLE);
				loadingText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				startButton.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Needs interstitialAd set, which happens only when skipAds is 0.
	 */
	void loadAd() {
		//build the ad request
		AdRequest adRequest = new AdRequest.Builder().build();

		interstitialAd.loadAd(adRequest);

	}

	private void updateProgress() {
		//display the progress bar with the percentage of copied data
		handler.post(
				new Runnable() {
					@Override
					public void run() {
						//used to set the progress of the progress bar. The calculation here calculates the percentage of the copied
						//bytes of the total size of files to be copied
						final int progress = (int) ((bytesCopied / (1024d * 1024d) * 100d) / requiredMb);
						progressBar.setProgress(progress);
						progressText.setText(progress + " / 100");
						//check if the progress exceeds 93%
						if (progress > 93)
							//wait 3 seconds before the progress view switches to the start button layout
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									showStartButton();
								}
							}, 3000);


					}
				}

		);
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread.
	 */
	private Handler handler = new Handler();


}
