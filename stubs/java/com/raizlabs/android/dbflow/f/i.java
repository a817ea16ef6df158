package com.raizlabs.android.dbflow.f;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Stand-in for DBFlow 2.2's ModelAdapter (i): the members a table's adapter implements.
 */
public abstract class i<T> {

    /** getModelClass() */
    public abstract Class<T> le();

    /** getTableName() */
    public abstract String lf();

    /** getInsertStatementQuery() */
    protected abstract String ll();

    /** getCachingColumnName() */
    public abstract String li();

    /** loadFromCursor(cursor, model) */
    public abstract void a(Cursor cursor, h model);

    /** bindToStatement(statement, model) */
    public abstract void a(SQLiteStatement statement, h model);

    /** newInstance() */
    public abstract h ld();

    /** getCreationQuery() */
    public abstract String lk();

    /** hasCachingId() */
    public abstract boolean lj();

    /** getCachingId(model) */
    public abstract Object a(h model);
}
