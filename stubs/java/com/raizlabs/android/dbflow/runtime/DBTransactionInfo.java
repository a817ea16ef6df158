package com.raizlabs.android.dbflow.runtime;

/**
 * Stand-in for DBFlow 2.2's DBTransactionInfo: the priority a transaction was queued with.
 */
public class DBTransactionInfo {

    public final int priority;

    private DBTransactionInfo(int priority) {
        this.priority = priority;
    }

    public static DBTransactionInfo create(int priority) {
        return new DBTransactionInfo(priority);
    }
}
