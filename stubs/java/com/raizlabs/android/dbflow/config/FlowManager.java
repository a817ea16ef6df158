package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.HashMap;
import java.util.Map;

import org.prirerel.smartmapsoffline.database.UserSettings;

/**
 * Stand-in for DBFlow 2.2's FlowManager together with the holder its annotation processor would
 * generate for this app: one database, SmartMapsOffline (file SmartMapsOffline.db), with the
 * UserSettings table made from its adapter's creation query.
 */
public class FlowManager {

    private static SQLiteDatabase database;

    private static final Map<Class<?>, ModelAdapter> adapters = new HashMap<>();

    public static synchronized void init(Context context) {
        destroy();
        database = context.openOrCreateDatabase("SmartMapsOffline.db", Context.MODE_PRIVATE, null);
        addModelAdapter(new UserSettings().new UserSettingsAdapter());
    }

    private static void addModelAdapter(ModelAdapter adapter) {
        database.execSQL(adapter.getCreationQuery());
        adapters.put(adapter.getModelClass(), adapter);
    }

    public static synchronized void destroy() {
        if (database != null) {
            database.close();
            database = null;
        }
        adapters.clear();
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return adapters.get(table);
    }
}
