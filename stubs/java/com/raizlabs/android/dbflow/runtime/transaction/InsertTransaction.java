package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;
import com.raizlabs.android.dbflow.sql.builder.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow 2.2's InsertTransaction: inserts one row given as column = value
 * conditions, the values bound as parameters.
 */
public class InsertTransaction<T> extends QueryTransaction<T> {

    private final Class<T> table;

    private final Condition[] columnValues;

    public InsertTransaction(DBTransactionInfo info, Class<T> table, Condition... columnValues) {
        super(info);
        this.table = table;
        this.columnValues = columnValues;
    }

    @Override
    public void onExecute() {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Condition condition : columnValues) {
            if (args.size() > 0) {
                columns.append(',');
                marks.append(',');
            }
            columns.append('`').append(condition.columnName()).append('`');
            marks.append('?');
            args.add(condition.value());
        }
        FlowManager.getDatabase().execSQL("INSERT INTO `" + FlowManager.getModelAdapter(table).getTableName()
                + "` (" + columns + ") VALUES (" + marks + ")", args.toArray());
    }
}
