/* Stand-in for DBFlow's IntProperty: an int column. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

public class IntProperty extends BaseProperty<IntProperty> {

    public IntProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(int value) {
        return new Condition(getQuery(), "=", value);
    }

    public Condition is(int value) {
        return eq(value);
    }

    public Condition isNot(int value) {
        return new Condition(getQuery(), "!=", value);
    }
}
