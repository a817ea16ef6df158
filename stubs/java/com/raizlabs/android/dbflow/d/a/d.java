package com.raizlabs.android.dbflow.d.a;

import com.raizlabs.android.dbflow.d.a_2;

/**
 * Stand-in for DBFlow 2.2's QueryTransaction (d): a transaction that runs one statement on a
 * model's table.
 */
public abstract class d<T> extends b {

    protected d(a_2 info) {
        super(info);
    }
}
