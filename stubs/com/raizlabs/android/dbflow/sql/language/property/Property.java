/* Stand-in for DBFlow's Property: a column of any type, making conditions on it. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

import java.util.Collection;

public class Property<T> extends BaseProperty<Property<T>> {

    public Property(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(T value) {
        return new Condition(getQuery(), "=", value);
    }

    public Condition is(T value) {
        return eq(value);
    }

    public Condition like(String pattern) {
        return new Condition(getQuery(), "LIKE", pattern);
    }

    public Condition.In in(Collection<T> values) {
        return new Condition.In(getQuery(), values);
    }
}
