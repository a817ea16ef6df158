package com.raizlabs.android.dbflow.e.b;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.e.a.c;
import com.raizlabs.android.dbflow.e.a.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow 2.2's Set: the SET part of an Update.
 */
public class Set<T> {

    private final Class<T> table;

    private final d[] values;

    Set(Class<T> table, d[] values) {
        this.table = table;
        this.values = values;
    }

    /** where(conditions) */
    public Where<T> c(d... conditions) {
        return c(new c<>(table).a(conditions));
    }

    public Where<T> c(c<T> where) {
        List<Object> args = new ArrayList<>();
        String set = new c<>(table).a(values).getQuery(",", args);
        return new Where<>(table, "UPDATE `" + FlowManager.getModelAdapter(table).lf() + "` SET " + set, args, where);
    }
}
