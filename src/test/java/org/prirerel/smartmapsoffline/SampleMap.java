/*
 * Builds a settings store for tests as if the app had run once: both singletons are cleared so
 * getInstance makes a new store, every asset under "maps" is copied into that store's download
 * folder, replacing files already there, and the kyiv entry is recorded before the store is
 * returned. The private constructor keeps the class as a holder for its one static method.
 */
package org.prirerel.smartmapsoffline;

import android.content.Context;

import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Test setup: the bundled maps installed in the maps folder and the sample map registered, over a fresh settings store. */
public final class SampleMap {
    private SampleMap() {
    }

    public static SettingsStore install(Context context) throws IOException {
        // Both instances must be cleared: a store left over from an earlier test's application
        // would carry that test's path and map list.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        SettingsStore store = SettingsStore.getInstance(context);
        File maps = new File(store.downloadPath);
        maps.mkdirs();
        for (String name : context.getAssets().list("maps")) {
            try (InputStream in = context.getAssets().open("maps/" + name)) {
                Files.copy(in, new File(maps, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Registering the entry after the copy means the store lists a map whose files are already
        // in the folder.
        store.saveMapInfo("kyiv.zip", "Kyiv", 1f, "kyiv", "Київ", "Київ");
        return store;
    }
}
