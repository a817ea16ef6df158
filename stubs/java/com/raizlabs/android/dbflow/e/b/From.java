package com.raizlabs.android.dbflow.e.b;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.e.a.c;
import com.raizlabs.android.dbflow.e.a.d;

import java.util.ArrayList;

/**
 * Stand-in for DBFlow 2.2's From: the table a Select reads.
 */
public class From<T> {

    private final Class<T> table;

    From(Class<T> table) {
        this.table = table;
    }

    /** where(conditions) */
    public Where<T> b(d... conditions) {
        return new Where<>(table, "SELECT * FROM `" + FlowManager.getModelAdapter(table).lf() + "`",
                new ArrayList<>(), new c<>(table).a(conditions));
    }
}
