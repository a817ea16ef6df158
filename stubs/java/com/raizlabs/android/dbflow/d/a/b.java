package com.raizlabs.android.dbflow.d.a;

import com.raizlabs.android.dbflow.d.a_2;

/**
 * Stand-in for DBFlow 2.2's BaseTransaction (b): one piece of database work for the
 * TransactionManager.
 */
public abstract class b {

    /** The priority the app queues its settings writes with. */
    public static final int abn = 1;

    protected final a_2 info;

    protected b(a_2 info) {
        this.info = info;
    }

    public abstract void onExecute();
}
