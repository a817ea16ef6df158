package com.raizlabs.android.dbflow.e.a;

/**
 * Stand-in for DBFlow 2.2's Condition (b): column = value, the value bound as a parameter.
 */
public class b implements d {

    private final String column;

    private Object value;

    private b(String column) {
        this.column = column;
    }

    /** column(name) */
    public static b D(String column) {
        return new b(column);
    }

    /** eq(value) */
    public b ba(Object value) {
        this.value = value;
        return this;
    }

    /** is(value), the same comparison as eq */
    public b aZ(Object value) {
        return ba(value);
    }

    /**
     * appendConditionToQuery(builder): the builder makes its text from its own conditions, so
     * nothing is added to it here.
     */
    public void a(c builder) {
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
