package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;

/**
 * Stand-in for DBFlow 2.2's QueryTransaction: a transaction that runs one statement on a
 * model's table.
 */
public abstract class QueryTransaction<T> extends BaseTransaction {

    protected QueryTransaction(DBTransactionInfo info) {
        super(info);
    }
}
