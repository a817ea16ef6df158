package com.raizlabs.android.dbflow.structure;

import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stand-in for DBFlow 2.2's BaseModel.
 */
public abstract class BaseModel implements Model {

    /**
     * Inserts the row, or replaces the one with the same primary key, through the model's
     * adapter.
     */
    public void save() {
        ModelAdapter adapter = FlowManager.getModelAdapter(getClass());
        SQLiteStatement statement = FlowManager.getDatabase()
                .compileStatement(adapter.getInsertStatementQuery().replaceFirst("INSERT ", "INSERT OR REPLACE "));
        try {
            adapter.bindToStatement(statement, this);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
