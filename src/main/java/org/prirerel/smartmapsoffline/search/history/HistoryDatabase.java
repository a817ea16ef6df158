/*
 * Wraps an SQLiteOpenHelper for the file search.db at schema version 2. onCreate builds the
 * ItemSearch table whose column names HistoryDao reads and writes. Any version change drops the
 * table and rebuilds it empty.
 */
package org.prirerel.smartmapsoffline.search.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Search history database, opened through an SQLiteOpenHelper
 */
public class HistoryDatabase {

	/**
	 * HistoryDao opens the database through this field.
	 */
	public OpenHelper helper;

	public HistoryDatabase(Context context) {
		this.helper = new OpenHelper(context);
	}

	public static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			// Raising this version number makes SQLiteOpenHelper call onUpgrade on existing
			// installs.
			super(context, "search.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// create the search history table using SQL
			final String sqlString = "CREATE TABLE ItemSearch ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "Name TEXT, "
					+ "Modified INTEGER, " + "IsPoi INTEGER, "
					+ "CityFilled INTEGER, " + "StreetFilled INTEGER, "
					+ "BuildingFilled INTEGER, " + "Id1 INTEGER, "
					+ "Title1 TEXT, " + "Lon1 REAL, " + "Lat1 REAL, "
					+ "Type1 TEXT, " + "Id2 INTEGER, " + "Title2 TEXT, "
					+ "Lon2 REAL, " + "Lat2 REAL, " + "Type2 TEXT, "
					+ "Id3 INTEGER, " + "Title3 TEXT, " + "Lon3 REAL, "
					+ "Lat3 REAL, " + "Type3 TEXT, " + "Id4 INTEGER, "
					+ "Title4 TEXT, " + "Lon4 REAL, " + "Lat4 REAL, "
					+ "Type4 TEXT " + ");";

			// begin transaction
			db.beginTransaction();

			// If execSQL throws, the transaction is never marked successful, so endTransaction
			// rolls it back and the exception is only printed.
			try {
				db.execSQL(sqlString);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// All stored history is lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS ItemSearch");
			onCreate(db);
		}
	}
}
