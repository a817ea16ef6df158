package com.raizlabs.android.dbflow.d;

/**
 * Stand-in for DBFlow 2.2's DBTransactionInfo (a_2): the priority a transaction was queued with.
 */
public class a_2 {

    public final int priority;

    private a_2(int priority) {
        this.priority = priority;
    }

    /** create(priority) */
    public static a_2 cz(int priority) {
        return new a_2(priority);
    }
}
