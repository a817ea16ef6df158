package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;

/**
 * Stand-in for DBFlow 2.2's BaseTransaction: one piece of database work for the
 * TransactionManager.
 */
public abstract class BaseTransaction {

    /** The priority the app queues its settings writes with. */
    public static final int PRIORITY_NORMAL = 1;

    protected final DBTransactionInfo info;

    protected BaseTransaction(DBTransactionInfo info) {
        this.info = info;
    }

    public abstract void onExecute();
}
