/* Stand-in for DBFlow's Method: an SQL function over columns, e.g. COUNT(*). */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public class Method extends Property<Object> {

    private final IProperty[] mArguments;

    private Method(String function, IProperty... arguments) {
        super(null, function);
        mArguments = arguments;
    }

    public static Method count(IProperty... properties) {
        return new Method("COUNT", properties);
    }

    @Override
    public String getQuery() {
        StringBuilder query = new StringBuilder(getCursorKey()).append('(');
        if (mArguments.length == 0) {
            query.append('*');
        }
        for (int i = 0; i < mArguments.length; i++) {
            query.append(i == 0 ? "" : ",").append(mArguments[i].getQuery());
        }
        return query.append(')').toString();
    }
}
