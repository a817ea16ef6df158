package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.builder.SQLCondition;

/**
 * Stand-in for DBFlow 2.2's Update: an UPDATE of one model's table.
 */
public class Update<T> {

    private final Class<T> table;

    public Update(Class<T> table) {
        this.table = table;
    }

    public static <T> Update<T> table(Class<T> table) {
        return new Update<>(table);
    }

    /** The column values to write. */
    public Set<T> set(SQLCondition... values) {
        return new Set<>(table, values);
    }
}
