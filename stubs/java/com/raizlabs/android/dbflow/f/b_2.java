package com.raizlabs.android.dbflow.f;

import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stand-in for DBFlow 2.2's BaseModel (b_2).
 */
public abstract class b_2 implements h {

    /**
     * save(): inserts the row, or replaces the one with the same primary key, through the
     * model's adapter.
     */
    public void lc() {
        i adapter = FlowManager.getModelAdapter(getClass());
        SQLiteStatement statement = FlowManager.getDatabase()
                .compileStatement(adapter.ll().replaceFirst("INSERT ", "INSERT OR REPLACE "));
        try {
            adapter.a(statement, this);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
