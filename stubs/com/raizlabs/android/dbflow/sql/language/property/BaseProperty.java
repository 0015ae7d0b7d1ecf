/* Stand-in for DBFlow's BaseProperty: one column of a model table. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public abstract class BaseProperty<P extends BaseProperty> implements IProperty<P> {

    private final String mColumnName;

    protected BaseProperty(Class<?> table, String columnName) {
        mColumnName = columnName;
    }

    /** The column name as a Cursor / ContentValues key. */
    public String getCursorKey() {
        return mColumnName;
    }

    @Override
    public String getQuery() {
        return QueryBuilder.quoteIfNeeded(mColumnName);
    }
}
