/*
 * Maps one key/value setting row of the UserSettings table to and from SQLite for DBFlow, in two
 * forms: UserSettingsAdapter works on a UserSettings object, and UserSettingsMapAdapter works on a
 * ModelContainer keyed by column name. Both adapters read columns by name from a Cursor and bind
 * key to statement index 1 and value to index 2, the order used by the insert query. Each uses the
 * key column as its caching id, matching the table's primary key.
 */
package org.prirerel.smartmapsoffline.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.HashMap;
import java.util.Map;

public class UserSettings extends BaseModel {

	/**
	 * Container form of the adapter; it stores column values under the names "key" and "value"
	 * instead of in fields.
	 */
	public final class UserSettingsMapAdapter extends ModelContainerAdapter {

		/**
		 * Filled by the constructor with the Java type of each column, String for both.
		 */
		private final Map<String, Class<?>> columnTypes = new HashMap();


		@Override
		public void loadFromCursor(Cursor cursor, Model model) {
			readFromCursor(cursor, (ModelContainer) model);
		}

		@Override
		public void bindToStatement(SQLiteStatement statement, Model model) {
			bindValues(statement, (ModelContainer) model);
		}

		/**
		 * A column absent from the cursor leaves the container's entry untouched, while an SQL
		 * NULL stores null under that name.
		 */
		public void readFromCursor(Cursor cursor, ModelContainer<UserSettings, ?> values) {
			int indexKey = cursor.getColumnIndex("key");
			if (indexKey != -1) {
				if (cursor.isNull(indexKey)) {
					values.put("key", null);
				} else {
					values.put("key", cursor.getString(indexKey));
				}
			}
			int indexValue = cursor.getColumnIndex("value");
			if (indexValue == -1) return;
			if (cursor.isNull(indexValue)) {
				values.put("value", null);
			} else {
				values.put("value", cursor.getString(indexValue));
			}
		}

		/**
		 * Both values are cast to String, so a container holding another type under these names
		 * fails with ClassCastException; a missing or null entry binds NULL.
		 */
		public void bindValues(SQLiteStatement statement, ModelContainer<UserSettings, ?> values) {
			String str = (String) values.getValue("key");
			if (str != null) {
				statement.bindString(1, str);
			} else {
				statement.bindNull(1);
			}
			String str2 = (String) values.getValue("value");
			if (str2 != null) {
				statement.bindString(2, str2);
			} else {
				statement.bindNull(2);
			}
		}

		@Override
		public Class<UserSettings> getModelClass() {
			return UserSettings.class;
		}

		@Override
		public String getTableName() {
			return "UserSettings";
		}

		/**
		 * The key string is the caching id, so two containers with the same key share one cache
		 * entry.
		 */
		@Override
		public Object getCachingId(ModelContainer values) {
			return values.getValue("key");
		}


		@Override
		public Object getCachingId(Model model) {
			return getCachingId((ModelContainer) model);
		}

		public UserSettingsMapAdapter() {
			columnTypes.put("key", String.class);
			columnTypes.put("value", String.class);
		}
	}

	/**
	 * Object form of the adapter, reading and writing the public key and value fields directly.
	 */
	public final class UserSettingsAdapter extends ModelAdapter {

		@Override
		public Class<UserSettings> getModelClass() {
			return UserSettings.class;
		}

		@Override
		protected final String getInsertStatementQuery() {
			// Placeholder 1 is the key and 2 the value, the same order that bindValues fills.
			return "INSERT INTO `UserSettings` (`KEY`, `VALUE`) VALUES (?, ?)";
		}

		@Override
		public String getCachingColumnName() {
			return "key";
		}

		@Override
		public void loadFromCursor(Cursor cursor, Model model) {
			readFromCursor(cursor, (UserSettings) model);
		}

		/**
		 * As in the container adapter, a column missing from the cursor keeps the field's current
		 * value and SQL NULL sets it to null.
		 */
		public void readFromCursor(Cursor cursor, UserSettings model) {
			int indexKey = cursor.getColumnIndex("key");
			if (indexKey != -1) {
				if (cursor.isNull(indexKey)) {
					model.key = null;
				} else {
					model.key = cursor.getString(indexKey);
				}
			}
			int indexValue = cursor.getColumnIndex("value");
			if (indexValue == -1) return;
			if (cursor.isNull(indexValue)) {
				model.value = null;
			} else {
				model.value = cursor.getString(indexValue);
			}
		}

		@Override
		public void bindToStatement(SQLiteStatement statement, Model model) {
			bindValues(statement, (UserSettings) model);
		}

		public void bindValues(SQLiteStatement statement, UserSettings model) {
			if (model.key != null) {
				statement.bindString(1, model.key);
			} else {
				statement.bindNull(1);
			}
			if (model.value != null) {
				statement.bindString(2, model.value);
			} else {
				statement.bindNull(2);
			}
		}

		@Override
		public Model newInstance() {
			return createModel();
		}

		@Override
		public String getCreationQuery() {
			// key is the primary key, so at most one row exists per setting name.
			return "CREATE TABLE IF NOT EXISTS `UserSettings`(`key` TEXT, `value` TEXT, PRIMARY KEY(`key`));";
		}

		@Override
		public boolean hasCachingId() {
			return true;
		}

		/**
		 * The caching id comes from getKey, the same key field used as the primary key.
		 */
		@Override
		public Object getCachingId(Model model) {
			return getKey((UserSettings) model);
		}

		@Override
		public String getTableName() {
			return "UserSettings";
		}

		public Object getKey(UserSettings model) {
			return model.key;
		}

		public final UserSettings createModel() {
			return new UserSettings();
		}
	}

	public String key;

	public String value;
}
