/*
 * Robolectric tests of StorageActivity, which lists the storage volumes and moves the downloaded
 * maps from one to another. ShadowSdCard makes the app's context report a second external files
 * folder under a temporary "sdcard" directory, so the screen sees two volumes. setUp gives each
 * volume a size, clears the SettingsStore singleton and copies two bundled map files into the
 * current download folder. The tests cover reaching the screen from the settings and a successful
 * move, recycled list rows, a move that fails and leaves the maps and the path alone, picking the
 * volume already in use, and ManageSpaceActivity closing straight away.
 */
package org.prirerel.smartmapsoffline;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.util.StorageInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.ShadowSdCard.class)
public class StorageTest {
    /**
     * Static because the shadow's method has no access to the test instance; setUp replaces it
     * with a new temporary folder each time.
     */
    private static File card;
    /**
     * The download path before any move, used later to check whether files were removed or kept.
     */
    private String oldPath;

    /** A device whose second volume, an SD card, holds the app's files folder too. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the normal primary folder; the second copies the
            // Android/data/<package>/files layout on the card.
            return new File[]{getExternalFilesDir(type), new File(card, "Android/data/org.prirerel.smartmapsoffline/files")};
        }
    }

    /** Two volumes: the primary storage and an SD card; the bundled maps sit in the download folder. */
    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        // Marking external storage mounted makes the primary volume count as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        // The primary gets 100000 free blocks and the card 50000, so each row shows its own free
        // and total sizes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        // Creating the store here, after the singleton was cleared, sets the default download path
        // that the maps are copied into.
        oldPath = SettingsStore.getInstance(RuntimeEnvironment.getApplication()).downloadPath;
        new File(oldPath).mkdirs();
        for (String name : new String[]{"kyiv.map", "kyiv.smdb"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("maps/" + name);
                 FileOutputStream out = new FileOutputStream(new File(oldPath, name))) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB pieces and stops at the end of the stream, when read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
    }

    private static View row(StickyListHeadersListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // With a null convertView the adapter inflates a new row; the parent is passed so the row
        // gets layout parameters.
        return adapter.getView(position, null, (ViewGroup) list.getParent());
    }

    @Test
    public void movesMapsToTheOtherVolume() throws Exception {
        // reached from the settings
        QuickPrefsActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class).setup().get();
        ListView items = prefs.getListView();
        int at = 0;
        while (items.getItemAtPosition(at) != prefs.findPreference("storage")) at++;
        // Clicking the preference's row starts the intent it carries, which is captured on the
        // next line.
        shadowOf(items).performItemClick(at);
        Intent open = shadowOf(prefs).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), open.getComponent().getClassName());
        // Built from the captured intent, so the screen starts exactly as it would from the
        // settings.
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class, open).setup().get();
        StickyListHeadersListView list = activity.findViewById(R.id.oamStorageList);
        // Two rows: the primary volume and the card.
        assertEquals(2, list.getAdapter().getCount());
        View current = row(list, 0), other = row(list, 1);
        assertTrue(((TextView) current.findViewById(R.id.storage_listview_text_total_memory)).getText().toString().startsWith("Total memory "));
        assertTrue(((TextView) other.findViewById(R.id.storage_listview_text_free_memory)).getText().toString().startsWith("Free memory "));
        assertEquals(1, ((ViewGroup) other.findViewById(R.id.storage_listview_chart)).getChildCount());
        // The ticked box marks the volume that holds the current download path, here the primary
        // one.
        assertTrue(((CheckBox) current.findViewById(R.id.storage_listview_chk)).isChecked());
        assertFalse(((CheckBox) other.findViewById(R.id.storage_listview_chk)).isChecked());

        // The click goes to the inner ListView that StickyListHeadersListView wraps, which is
        // where item clicks are delivered.
        list.getWrappedList().performItemClick(other, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.storage_move_file), shadowOf(confirm).getMessage().toString());
        // The neutral button confirms the move.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The move runs off the main thread, so this polls for up to about five seconds until the
        // screen finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The new folder is the volume's path plus Android/data/<package>, without the trailing
        // files part, and the store keeps it with a slash at the end.
        File target = new File(((StorageInfo) list.getItemAtPosition(1)).path + "Android/data/" + activity.getPackageName());
        assertEquals(target.getPath() + "/", SettingsStore.getInstance(activity).downloadPath);
        assertTrue(new File(target, "kyiv.map").length() > 0);
        assertTrue(new File(target, "kyiv.smdb").length() > 0);
        // A successful move removes the originals rather than leaving copies.
        assertFalse(new File(oldPath, "kyiv.map").exists());
    }

    @Test
    public void recycledRowShowsItsOwnStorage() {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        StickyListHeadersListView list = activity.findViewById(R.id.oamStorageList);
        View current = row(list, 0);
        // Passing row 1 as the recycled view for position 0 checks that the adapter sets the text
        // and the checkbox again instead of keeping row 1's values.
        View recycled = list.getAdapter().getView(0, row(list, 1), (ViewGroup) list.getParent());
        assertEquals(((TextView) current.findViewById(R.id.storage_listview_text_total_memory)).getText().toString(),
                ((TextView) recycled.findViewById(R.id.storage_listview_text_total_memory)).getText().toString());
        assertTrue(((CheckBox) recycled.findViewById(R.id.storage_listview_chk)).isChecked());
    }

    @Test
    public void failedMoveKeepsTheMapsInTheOldFolder() throws Exception {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        StickyListHeadersListView list = activity.findViewById(R.id.oamStorageList);
        // a folder on the card named like one map, so that map cannot be copied there
        new File(((StorageInfo) list.getItemAtPosition(1)).path + "Android/data/" + activity.getPackageName(), "kyiv.smdb").mkdirs();
        list.getWrappedList().performItemClick(row(list, 1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        String failed = activity.getString(R.string.storage_move_failed);
        // Stops as soon as the screen finishes or the failure message is shown; String.valueOf
        // allows for a dialog with no message.
        for (int i = 0; i < 100 && !activity.isFinishing()
                && !failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure the stored path still points to the old folder.
        assertEquals(oldPath, SettingsStore.getInstance(activity).downloadPath);
        assertTrue(new File(oldPath, "kyiv.map").length() > 0);
        assertTrue(new File(oldPath, "kyiv.smdb").length() > 0);
    }

    @Test
    public void currentVolumeIsAlreadySet() {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        StickyListHeadersListView list = activity.findViewById(R.id.oamStorageList);
        // Position 0 is the volume already in use, so no move is offered.
        list.getWrappedList().performItemClick(row(list, 0), 0, 0);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.storage_already_set), shadowOf(message).getMessage().toString());
        // Closing the message finishes the screen once the main looper has run.
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageSpaceClosesAtOnce() {
        // create() alone is enough: the activity is already finishing when onCreate returns.
        assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).create().get().isFinishing());
    }
}
