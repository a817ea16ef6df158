package com.raizlabs.android.dbflow.d.a;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.d.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow 2.2's InsertTransaction (c): inserts one row given as column = value
 * conditions, the values bound as parameters.
 */
public class c<T> extends d<T> {

    private final Class<T> table;

    private final com.raizlabs.android.dbflow.e.a.b[] columnValues;

    public c(a_2 info, Class<T> table, com.raizlabs.android.dbflow.e.a.b... columnValues) {
        super(info);
        this.table = table;
        this.columnValues = columnValues;
    }

    @Override
    public void onExecute() {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (com.raizlabs.android.dbflow.e.a.b condition : columnValues) {
            if (args.size() > 0) {
                columns.append(',');
                marks.append(',');
            }
            columns.append('`').append(condition.columnName()).append('`');
            marks.append('?');
            args.add(condition.value());
        }
        FlowManager.getDatabase().execSQL("INSERT INTO `" + FlowManager.getModelAdapter(table).lf()
                + "` (" + columns + ") VALUES (" + marks + ")", args.toArray());
    }
}
