package com.raizlabs.android.dbflow.sql.builder;

/**
 * Stand-in for DBFlow 2.2's Condition: column = value, the value bound as a parameter.
 */
public class Condition implements SQLCondition {

    private final String column;

    private Object value;

    private Condition(String column) {
        this.column = column;
    }

    public static Condition column(String column) {
        return new Condition(column);
    }

    public Condition eq(Object value) {
        this.value = value;
        return this;
    }

    /** The same comparison as eq. */
    public Condition is(Object value) {
        return eq(value);
    }

    /**
     * The builder makes its text from its own conditions, so nothing is added to it here.
     */
    public void appendConditionToQuery(ConditionQueryBuilder builder) {
    }

    @Override
    public String columnName() {
        return column;
    }

    @Override
    public Object value() {
        return value;
    }
}
