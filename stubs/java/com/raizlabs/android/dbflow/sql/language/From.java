/*
 * Only where is offered here, while DBFlow's From also has query methods of its own, such as
 * queryList.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.builder.SQLCondition;

import java.util.ArrayList;

/**
 * Stand-in for DBFlow 2.2's From: the table a Select reads.
 */
public class From<T> {

    private final Class<T> table;

    From(Class<T> table) {
        this.table = table;
    }

    public Where<T> where(SQLCondition... conditions) {
        return new Where<>(table, "SELECT * FROM `" + FlowManager.getModelAdapter(table).getTableName() + "`",
                new ArrayList<>(), new ConditionQueryBuilder<>(table).putConditions(conditions));
    }
}
