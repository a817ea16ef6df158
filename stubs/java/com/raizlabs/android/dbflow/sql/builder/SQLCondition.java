package com.raizlabs.android.dbflow.sql.builder;

/**
 * Stand-in for DBFlow 2.2's SQLCondition: one column compared with one value.
 */
public interface SQLCondition {

    String columnName();

    Object value();
}
