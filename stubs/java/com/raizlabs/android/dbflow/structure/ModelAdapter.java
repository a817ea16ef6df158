/*
 * Every member here is abstract, while DBFlow's ModelAdapter also implements save, insert, update
 * and delete.
 */
package com.raizlabs.android.dbflow.structure;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Stand-in for DBFlow 2.2's ModelAdapter: the members a table's adapter implements.
 */
public abstract class ModelAdapter<T> {

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    protected abstract String getInsertStatementQuery();

    public abstract String getCachingColumnName();

    public abstract void loadFromCursor(Cursor cursor, Model model);

    public abstract void bindToStatement(SQLiteStatement statement, Model model);

    public abstract Model newInstance();

    public abstract String getCreationQuery();

    public abstract boolean hasCachingId();

    public abstract Object getCachingId(Model model);
}
