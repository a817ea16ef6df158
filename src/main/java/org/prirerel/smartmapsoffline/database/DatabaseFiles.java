/*
 * Reports whether a named database file exists at the path the platform assigns to it; both
 * overloads run the same check, one for each context type.
 */
package org.prirerel.smartmapsoffline.database;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class DatabaseFiles {

    public static boolean databaseExists(ContextWrapper context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    public static boolean databaseExists(Context context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

}
