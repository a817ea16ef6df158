package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.structure.Model;

/**
 * Stand-in for DBFlow 2.2's ModelContainer: a row held as column name to value.
 */
public interface ModelContainer<T, D> extends Model {

    Object getValue(String columnName);

    void put(String columnName, Object value);
}
