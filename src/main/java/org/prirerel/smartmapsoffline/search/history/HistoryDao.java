/*
 * Static helpers that each build a new HistoryDatabase, open the database and run one operation on
 * the ItemSearch table. insert stamps the time, stores each of the four Boolean flags as 0 or 1,
 * and stores four numbered groups of id, title, lon, lat and type. fromCursor reads the same
 * column names back into a HistoryItem. Every helper except queryAll closes the database before
 * returning; queryAll returns an open cursor that the caller owns.
 */
package org.prirerel.smartmapsoffline.search.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Handles simple access to SQLiteDatabase
 */
public class HistoryDao {
	public static long insert(Context context, HistoryItem historyItem) {

		HistoryDatabase history = new HistoryDatabase(context);
		SQLiteDatabase db = history.helper.getWritableDatabase();

		if (db != null) {
			// Also sets modified on the caller's item, so that object carries the same timestamp
			// as the stored row.
			historyItem.modified = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put("Name", historyItem.mName);
			values.put("Modified", historyItem.modified);

			int isPoi = 0;
			int cityFilled = 0;
			int streetFilled = 0;
			int buildingFilled = 0;

			// A null flag counts as false and is stored as 0.
			if (historyItem.isPoi != null && historyItem.isPoi) {
				isPoi = 1;
			}
			if (historyItem.cityFilled != null && historyItem.cityFilled) {
				cityFilled = 1;
			}
			if (historyItem.streetFilled != null && historyItem.streetFilled) {
				streetFilled = 1;
			}
			if (historyItem.buildingFilled != null && historyItem.buildingFilled) {
				buildingFilled = 1;
			}

			values.put("IsPoi", isPoi);
			values.put("CityFilled", cityFilled);
			values.put("StreetFilled", streetFilled);
			values.put("BuildingFilled", buildingFilled);

			values.put("Id1", historyItem.id1);
			values.put("Title1", historyItem.title1);
			values.put("Lon1", historyItem.lon1);
			values.put("Lat1", historyItem.lat1);
			values.put("Type1", historyItem.type1);

			values.put("Id2", historyItem.id2);
			values.put("Title2", historyItem.title2);
			values.put("Lon2", historyItem.lon2);
			values.put("Lat2", historyItem.lat2);
			values.put("Type2", historyItem.type2);

			values.put("Id3", historyItem.id3);
			values.put("Title3", historyItem.title3);
			values.put("Lon3", historyItem.lon3);
			values.put("Lat3", historyItem.lat3);
			values.put("Type3", historyItem.type3);

			values.put("Id4", historyItem.id4);
			values.put("Title4", historyItem.title4);
			values.put("Lon4", historyItem.lon4);
			values.put("Lat4", historyItem.lat4);
			values.put("Type4", historyItem.type4);

			// SQLiteDatabase.insert returns the new row id, or -1 on error, which matches the -1
			// returned below when no database is opened.
			long rowID = db.insert("ItemSearch", null, values);
			db.close();
			return rowID;
		}

		return -1L;
	}

	public static void clearAll(Context context) {
		HistoryDatabase history = new HistoryDatabase(context);
		SQLiteDatabase db = history.helper.getWritableDatabase();

		if (db != null) {
			// Removes every row but keeps the table.
			db.execSQL("delete from ItemSearch");
			db.close();
		}
	}

	public static Cursor queryAll(Context context) {
		HistoryDatabase history = new HistoryDatabase(context);
		SQLiteDatabase db = history.helper.getReadableDatabase();

		if (db != null) {
			// Newest first by Modified. The database stays open so the cursor can still be read,
			// and the method returns null if no database was opened.
			return db.query("ItemSearch", null, null, null, null, null,
					"Modified DESC");
		}

		return null;
	}

	// 1. pass context and id to delete
	// 2. get reference to writable DB
	// 3. delete
	public static void deleteById(Context context, long rowId) {

		HistoryDatabase history = new HistoryDatabase(context);
		SQLiteDatabase db = history.helper.getWritableDatabase();

		if (db != null) {
			// The id is concatenated into the where clause, and an id that matches no row deletes
			// nothing.
			db.delete("ItemSearch", "_id = " + rowId, null);
			db.close();
		}
	}

	/**
	 * Reads only the cursor's current row, so the caller must position the cursor first. Columns
	 * are looked up by name, which fits the all-column cursor from queryAll, and each flag comes
	 * back as a non-null Boolean that is true when the stored value is above 0.
	 */
	public static HistoryItem fromCursor(Cursor cursor) {
		HistoryItem historyItem = new HistoryItem();
		historyItem.rowId = cursor.getLong(cursor.getColumnIndex("_id"));

		historyItem.modified = cursor.getLong(cursor.getColumnIndex("Modified"));
		historyItem.mName = cursor.getString(cursor.getColumnIndex("Name"));

		historyItem.isPoi = cursor.getInt(cursor.getColumnIndex("IsPoi")) > 0;
		historyItem.cityFilled = cursor.getInt(cursor
				.getColumnIndex("CityFilled")) > 0;
		historyItem.streetFilled = cursor.getInt(cursor
				.getColumnIndex("StreetFilled")) > 0;
		historyItem.buildingFilled = cursor.getInt(cursor
				.getColumnIndex("BuildingFilled")) > 0;

		historyItem.id1 = cursor.getLong(cursor.getColumnIndex("Id1"));
		historyItem.title1 = cursor.getString(cursor.getColumnIndex("Title1"));
		historyItem.lon1 = cursor.getDouble(cursor.getColumnIndex("Lon1"));
		historyItem.lat1 = cursor.getDouble(cursor.getColumnIndex("Lat1"));
		historyItem.type1 = cursor.getString(cursor.getColumnIndex("Type1"));

		historyItem.id2 = cursor.getLong(cursor.getColumnIndex("Id2"));
		historyItem.title2 = cursor.getString(cursor.getColumnIndex("Title2"));
		historyItem.lon2 = cursor.getDouble(cursor.getColumnIndex("Lon2"));
		historyItem.lat2 = cursor.getDouble(cursor.getColumnIndex("Lat2"));
		historyItem.type2 = cursor.getString(cursor.getColumnIndex("Type2"));

		historyItem.id3 = cursor.getLong(cursor.getColumnIndex("Id3"));
		historyItem.title3 = cursor.getString(cursor.getColumnIndex("Title3"));
		historyItem.lon3 = cursor.getDouble(cursor.getColumnIndex("Lon3"));
		historyItem.lat3 = cursor.getDouble(cursor.getColumnIndex("Lat3"));
		historyItem.type3 = cursor.getString(cursor.getColumnIndex("Type3"));

		historyItem.id4 = cursor.getLong(cursor.getColumnIndex("Id4"));
		historyItem.title4 = cursor.getString(cursor.getColumnIndex("Title4"));
		historyItem.lon4 = cursor.getDouble(cursor.getColumnIndex("Lon4"));
		historyItem.lat4 = cursor.getDouble(cursor.getColumnIndex("Lat4"));
		historyItem.type4 = cursor.getString(cursor.getColumnIndex("Type4"));

		return historyItem;
	}
}
