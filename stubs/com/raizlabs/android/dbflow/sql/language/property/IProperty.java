/* Stand-in for DBFlow's IProperty: a column (or expression) that can be selected or ordered by. */
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty<P extends IProperty> {

    /** The SQL of the column, quoted. */
    String getQuery();
}
