/*
 * Only queryList and queryClose are offered here, while DBFlow's Where also has querySingle,
 * ordering, limits and more.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow 2.2's Where: a SELECT or UPDATE with its WHERE conditions, every value bound
 * as a parameter.
 */
public class Where<T> {

    private final Class<T> table;

    private final String sql;

    private final List<Object> args;

    Where(Class<T> table, String statement, List<Object> args, ConditionQueryBuilder<T> where) {
        this.table = table;
        this.args = args;
        String conditions = where.getQuery(" AND ", args);
        this.sql = conditions.isEmpty() ? statement : statement + " WHERE " + conditions;
    }

    /** Each row loaded into a new model by the table's adapter. */
    @SuppressWarnings("unchecked")
    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        String[] selectionArgs = new String[args.size()];
        for (int n = 0; n < selectionArgs.length; n++) {
            selectionArgs[n] = String.valueOf(args.get(n));
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = FlowManager.getDatabase().rawQuery(sql, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                Model model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add((T) model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Runs the statement. */
    public void queryClose() {
        FlowManager.getDatabase().execSQL(sql, args.toArray());
    }
}
