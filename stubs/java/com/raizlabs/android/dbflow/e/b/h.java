package com.raizlabs.android.dbflow.e.b;

import com.raizlabs.android.dbflow.e.a.d;

/**
 * Stand-in for DBFlow 2.2's Update (h): an UPDATE of one model's table.
 */
public class h<T> {

    private final Class<T> table;

    public h(Class<T> table) {
        this.table = table;
    }

    /** table(table) */
    public static <T> h<T> v(Class<T> table) {
        return new h<>(table);
    }

    /** set(conditions): the column values to write */
    public Set<T> d(d... values) {
        return new Set<>(table, values);
    }
}
