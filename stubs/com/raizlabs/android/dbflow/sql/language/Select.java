/* Stand-in for DBFlow's Select: "SELECT [DISTINCT] columns". */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {

    private final IProperty[] mProperties;
    private boolean mDistinct;

    public Select(IProperty... properties) {
        mProperties = properties;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(this, table);
    }

    String getQuery() {
        StringBuilder query = new StringBuilder("SELECT ");
        if (mDistinct) {
            query.append("DISTINCT ");
        }
        if (mProperties.length == 0) {
            query.append('*');
        }
        for (int i = 0; i < mProperties.length; i++) {
            query.append(i == 0 ? "" : ",").append(mProperties[i].getQuery());
        }
        return query.toString();
    }
}
