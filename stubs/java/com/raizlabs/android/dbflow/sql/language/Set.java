package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.builder.SQLCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow 2.2's Set: the SET part of an Update.
 */
public class Set<T> {

    private final Class<T> table;

    private final SQLCondition[] values;

    Set(Class<T> table, SQLCondition[] values) {
        this.table = table;
        this.values = values;
    }

    public Where<T> where(SQLCondition... conditions) {
        return where(new ConditionQueryBuilder<>(table).putConditions(conditions));
    }

    public Where<T> where(ConditionQueryBuilder<T> where) {
        List<Object> args = new ArrayList<>();
        String set = new ConditionQueryBuilder<>(table).putConditions(values).getQuery(",", args);
        return new Where<>(table, "UPDATE `" + FlowManager.getModelAdapter(table).getTableName() + "` SET " + set, args, where);
    }
}
