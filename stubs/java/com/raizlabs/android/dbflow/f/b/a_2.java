package com.raizlabs.android.dbflow.f.b;

import com.raizlabs.android.dbflow.f.h;

/**
 * Stand-in for DBFlow 2.2's ModelContainer (a_2): a row held as column name to value.
 */
public interface a_2<T, D> extends h {

    Object getValue(String columnName);

    void put(String columnName, Object value);
}
