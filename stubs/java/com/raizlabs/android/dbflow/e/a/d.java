package com.raizlabs.android.dbflow.e.a;

/**
 * Stand-in for DBFlow 2.2's SQLCondition (d): one column compared with one value.
 */
public interface d {

    String columnName();

    Object value();
}
