package com.raizlabs.android.dbflow.f.b;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.f.h;

/**
 * Stand-in for DBFlow 2.2's ModelContainerAdapter (b): the members a table's container adapter
 * implements.
 */
public abstract class b<T> {

    /** loadFromCursor(cursor, container) */
    public abstract void a(Cursor cursor, h container);

    /** bindToStatement(statement, container) */
    public abstract void a(SQLiteStatement statement, h container);

    /** getModelClass() */
    public abstract Class<T> le();

    /** getTableName() */
    public abstract String lf();

    /** getCachingId(container) */
    public abstract Object b(a_2 container);

    /** getCachingId(model) */
    public abstract Object a(h model);
}
