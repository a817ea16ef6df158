package com.raizlabs.android.dbflow.structure;

/**
 * Stand-in for DBFlow 2.2's Model: a row that an adapter loads and binds.
 */
public interface Model {
}
