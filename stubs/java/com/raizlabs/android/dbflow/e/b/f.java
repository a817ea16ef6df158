package com.raizlabs.android.dbflow.e.b;

/**
 * Stand-in for DBFlow 2.2's Select (f): selects all columns.
 */
public class f {

    /** from(table) */
    public <T> From<T> u(Class<T> table) {
        return new From<>(table);
    }
}
