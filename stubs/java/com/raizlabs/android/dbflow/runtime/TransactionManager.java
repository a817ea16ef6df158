package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;

/**
 * Stand-in for DBFlow 2.2's TransactionManager. A transaction runs at once on the caller's
 * thread, so a value saved through it is read back by the next query.
 */
public class TransactionManager {

    private static TransactionManager instance;

    public static synchronized TransactionManager getInstance() {
        if (instance == null) {
            instance = new TransactionManager();
        }
        return instance;
    }

    public void addTransaction(BaseTransaction transaction) {
        transaction.onExecute();
    }
}
