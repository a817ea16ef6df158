package com.raizlabs.android.dbflow.f;

/**
 * Stand-in for DBFlow 2.2's Model (h): a row that an adapter loads and binds.
 */
public interface h {
}
