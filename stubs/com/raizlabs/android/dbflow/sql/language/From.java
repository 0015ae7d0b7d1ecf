/* Stand-in for DBFlow's From: "SELECT ... FROM table". */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class From<T> {

    private final Select mSelect;
    private final Class<T> mTable;

    From(Select select, Class<T> table) {
        mSelect = select;
        mTable = table;
    }

    public Where<T> where(SQLCondition... conditions) {
        Where<T> where = new Where<>(mSelect, mTable);
        for (SQLCondition condition : conditions) {
            where.and(condition);
        }
        return where;
    }

    public List<T> queryList() {
        return where().queryList();
    }
}
