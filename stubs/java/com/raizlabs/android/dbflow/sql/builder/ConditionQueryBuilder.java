package com.raizlabs.android.dbflow.sql.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for DBFlow 2.2's ConditionQueryBuilder: the conditions on one model's table.
 */
public class ConditionQueryBuilder<T> {

    private final Class<T> table;

    private final List<SQLCondition> conditions = new ArrayList<>();

    public ConditionQueryBuilder(Class<T> table) {
        this.table = table;
    }

    public ConditionQueryBuilder<T> putConditions(SQLCondition... conditions) {
        Collections.addAll(this.conditions, conditions);
        return this;
    }

    public Class<T> getTable() {
        return table;
    }

    /**
     * The conditions as "`column`=?" joined by the separator; their values are added to args in
     * the same order.
     */
    public String getQuery(String separator, List<Object> args) {
        StringBuilder query = new StringBuilder();
        for (SQLCondition condition : conditions) {
            if (query.length() > 0) {
                query.append(separator);
            }
            query.append('`').append(condition.columnName()).append("`=?");
            args.add(condition.value());
        }
        return query.toString();
    }
}
