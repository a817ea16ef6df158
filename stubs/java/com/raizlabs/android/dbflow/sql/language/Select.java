package com.raizlabs.android.dbflow.sql.language;

/**
 * Stand-in for DBFlow 2.2's Select: selects all columns.
 */
public class Select {

    public <T> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}
