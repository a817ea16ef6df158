package com.raizlabs.android.dbflow.d.a;

import com.raizlabs.android.dbflow.d.a_2;
import com.raizlabs.android.dbflow.e.a.c;
import com.raizlabs.android.dbflow.e.b.h;

/**
 * Stand-in for DBFlow 2.2's UpdateTransaction (f): sets the given column values in the rows the
 * where conditions select.
 */
public class f<T> extends d<T> {

    private final c<T> where;

    private final com.raizlabs.android.dbflow.e.a.b[] set;

    public f(a_2 info, c<T> where, com.raizlabs.android.dbflow.e.a.b... set) {
        super(info);
        this.where = where;
        this.set = set;
    }

    @Override
    public void onExecute() {
        h.v(where.getTable()).d(set).c(where).kW();
    }
}
