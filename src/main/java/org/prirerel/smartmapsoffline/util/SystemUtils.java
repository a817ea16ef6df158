/*
 * Android helpers: a sleep wrapper, a two-button alert dialog, a classifier that maps the active
 * network to a small integer code, and a routine that installs the completion sound.
 * ensureDefaultRingtone keeps the sound file from FileUtils, its MediaStore row and the
 * Download_NotificationDefault key in the private Settings preferences in step. When it succeeds,
 * the preference holds a content URI for that file.
 */
package org.prirerel.smartmapsoffline.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import org.prirerel.smartmapsoffline.R;

public class SystemUtils {
	
	public static void pause(long duration) throws InterruptedException {
		Thread.sleep(duration);
	}
	
	public static AlertDialog showDialog(Activity activity, int title, int message, int positiveResId, final Runnable positiveAction, int negativeResId,
			final Runnable negativeAction) {
		// Returns null without showing anything when the activity is finishing, so callers must
		// handle a null dialog.
		if (activity.isFinishing())
			return null;
		 AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.create();
		 alertDialog.setButton(Dialog.BUTTON_POSITIVE, activity.getResources().getString(positiveResId), new DialogInterface.OnClickListener() {
			
			private final Runnable action = positiveAction;
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Either action may be null, in which case the button only dismisses the dialog.
				if(action != null)
					action.run();
			}
		});
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getResources().getString(negativeResId), new DialogInterface.OnClickListener() {
			
			private final Runnable action = negativeAction;
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(action != null)
					action.run();
			}
		});
		
		alertDialog.show();
		
		return alertDialog;
	}
	
	public static int getNetworkType(Context context) {
		// Codes returned: 0 no active network, 1 any other connected type such as Ethernet, 2
		// Wi-Fi, 3 slow mobile, 4 fast mobile, 5 WiMAX.
		final int NETWORK_TYPE_NONE = 0;
		final int NETWORK_TYPE_WIFI = 2;
		final int NETWORK_TYPE_WIMAX = 5;
		final int NETWORK_TYPE_MOBILE = 1;
		final int NETWORK_TYPE_MOBILE_FAST = 4;
		final int NETWORK_TYPE_MOBILE_SLOW = 3;
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connManager.getActiveNetworkInfo();
		if (network == null)
			return NETWORK_TYPE_NONE;
		int type = network.getType();
		int subtype = network.getSubtype();
		// WiMAX and Wi-Fi are checked first, so the subtype only matters for mobile types.
		if (type == ConnectivityManager.TYPE_WIMAX)
			return NETWORK_TYPE_WIMAX;
		if (type == ConnectivityManager.TYPE_WIFI)
			return NETWORK_TYPE_WIFI;
		boolean mobile = type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_MOBILE_DUN || type == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| type == ConnectivityManager.TYPE_MOBILE_MMS || type == ConnectivityManager.TYPE_MOBILE_SUPL;
		// Only HSDPA, HSPA, HSUPA, UMTS and EVDO revisions 0 and A count as fast; LTE, EDGE, GPRS
		// and every other subtype fall to slow.
		boolean fast = mobile
				&& (
				subtype == TelephonyManager.NETWORK_TYPE_HSDPA
						|| subtype == TelephonyManager.NETWORK_TYPE_HSPA
						|| subtype == TelephonyManager.NETWORK_TYPE_HSUPA
						|| subtype == TelephonyManager.NETWORK_TYPE_UMTS
						|| subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
						);
		if (fast)
			return NETWORK_TYPE_MOBILE_FAST;
		if (mobile)
			return NETWORK_TYPE_MOBILE_SLOW;
		return NETWORK_TYPE_MOBILE;
	}
	
	public static void ensureDefaultRingtone(Context context) throws IOException {
		File completionSound = FileUtils.getCompletionSoundFile();
		SharedPreferences defaultPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		final String CURRENT_RINGTONE = "Download_NotificationDefault";
		String uri = defaultPrefs.getString(CURRENT_RINGTONE, null);
		
		// Three cases: a missing file is copied and registered anew; a file with no stored URI is
		// looked up; otherwise nothing changes.
		if (!completionSound.exists()) {
			try {
				// copy default ringtone from raw resources
				FileUtils.copyStreamToFile(new BufferedInputStream(context.getResources().openRawResource(R.raw.completed)),
						completionSound);
				
				// register ringtone in media store
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, completionSound.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, completionSound.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(completionSound.getAbsolutePath());
				// Deleting rows that have the same DATA path before the insert stops a second
				// entry being registered for the same file.
				context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=\"" + completionSound.getAbsolutePath() + "\"",
						null);
				// The URI of the inserted row is what the preference stores.
				Uri newUri = context.getContentResolver().insert(contentUri, values);
				
				// change ringtone settings
				defaultPrefs.edit().putString(CURRENT_RINGTONE, newUri.toString()).commit();
					
				AppLog.verbose("Copying default ringtone success uri=" + newUri);
			} catch (IOException e) {
				// Rewraps any copy or registration IOException in a new IOException whose cause is
				// the original.
				throw new IOException(e);
			}
		} else if (uri == null) {
			// register ringtone as needed in settings
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(completionSound.getAbsolutePath());
			
			ContentResolver cr = context.getContentResolver();
			// Finds an existing MediaStore row by exact path; its _ID is appended to the
			// collection URI to form the item URI.
			Cursor c = cr.query(contentUri, new String[] {MediaStore.Audio.Media._ID},
					MediaStore.MediaColumns.DATA + "=\"" + completionSound.getAbsolutePath() + "\"", null, null);
			if (c.moveToFirst()) {
				Uri itemuri = ContentUris.withAppendedId(contentUri, c.getLong(0));
				// change ringtone settings
				defaultPrefs.edit().putString(CURRENT_RINGTONE, itemuri.toString()).commit();
				AppLog.verbose("Setting default ringtone success uri=" + itemuri);
			} else {
				// With no row for the path, the preference stays unset, so the next call queries
				// again.
				AppLog.verbose("Setting default ringtone failed");
			}
			// The cursor is closed on both branches.
			c.close();
		} else {
			AppLog.verbose("Default ringtone already copied and set uri=" + uri);
		}
	}
}
