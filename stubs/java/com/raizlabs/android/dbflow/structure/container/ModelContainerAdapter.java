/*
 * Every member here is abstract, while DBFlow's ModelContainerAdapter also implements save,
 * insert, update and delete.
 */
package com.raizlabs.android.dbflow.structure.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.structure.Model;

/**
 * Stand-in for DBFlow 2.2's ModelContainerAdapter: the members a table's container adapter
 * implements.
 */
public abstract class ModelContainerAdapter<T> {

    public abstract void loadFromCursor(Cursor cursor, Model container);

    public abstract void bindToStatement(SQLiteStatement statement, Model container);

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract Object getCachingId(ModelContainer container);

    public abstract Object getCachingId(Model model);
}
