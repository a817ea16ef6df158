package com.raizlabs.android.dbflow.d;

import com.raizlabs.android.dbflow.d.a.b;

/**
 * Stand-in for DBFlow 2.2's TransactionManager (d). A transaction runs at once on the caller's
 * thread, so a value saved through it is read back by the next query.
 */
public class d {

    private static d instance;

    /** getInstance() */
    public static synchronized d kG() {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    /** addTransaction(transaction) */
    public void b(b transaction) {
        transaction.onExecute();
    }
}
