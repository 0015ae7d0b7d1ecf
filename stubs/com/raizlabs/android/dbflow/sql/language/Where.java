/* Stand-in for DBFlow's Where: the whole query (WHERE, ORDER BY, LIMIT), run on the table's database
   with every value bound as a parameter; rows are loaded through the table's ModelAdapter. */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final Select mSelect;
    private final Class<T> mTable;
    private final ConditionGroup mConditions = ConditionGroup.clause();
    private final List<String> mOrderBy = new ArrayList<>();
    private int mLimit = -1;

    Where(Select select, Class<T> table) {
        mSelect = select;
        mTable = table;
    }

    public Where<T> and(SQLCondition condition) {
        mConditions.and(condition);
        return this;
    }

    public Where<T> or(SQLCondition condition) {
        mConditions.or(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        mOrderBy.add(property.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public Where<T> limit(int limit) {
        mLimit = limit;
        return this;
    }

    public Class<T> getTable() {
        return mTable;
    }

    /** The SQL, with '?' where the values go. */
    public String getQuery() {
        return buildQuery(mSelect.getQuery(), mLimit, true, new ArrayList<String>());
    }

    public Cursor query() {
        return runQuery(mLimit);
    }

    public List<T> queryList() {
        List<T> models = new ArrayList<>();
        Cursor cursor = runQuery(mLimit);
        try {
            ModelAdapter<T> adapter = FlowManager.getModelAdapter(mTable);
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    public T querySingle() {
        Cursor cursor = runQuery(1);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ModelAdapter<T> adapter = FlowManager.getModelAdapter(mTable);
            T model = adapter.newInstance();
            adapter.loadFromCursor(cursor, model);
            return model;
        } finally {
            cursor.close();
        }
    }

    public long count() {
        List<String> args = new ArrayList<>();
        String query = buildQuery("SELECT COUNT(*)", -1, false, args);
        return DatabaseUtils.longForQuery(getDatabase(), query, args.toArray(new String[0]));
    }

    private Cursor runQuery(int limit) {
        List<String> args = new ArrayList<>();
        String query = buildQuery(mSelect.getQuery(), limit, true, args);
        return getDatabase().rawQuery(query, args.toArray(new String[0]));
    }

    /**
     * Every value, LIMIT included, is bound through args as '?'; DBFlow writes values into the SQL
     * text itself.
     */
    private String buildQuery(String select, int limit, boolean ordered, List<String> args) {
        StringBuilder query = new StringBuilder(select).append(" FROM ")
                .append(FlowManager.getModelAdapter(mTable).getTableName());
        if (!mConditions.isEmpty()) {
            query.append(" WHERE ");
            mConditions.appendInner(query, args);
        }
        if (ordered && !mOrderBy.isEmpty()) {
            query.append(" ORDER BY ");
            for (int i = 0; i < mOrderBy.size(); i++) {
                query.append(i == 0 ? "" : ",").append(mOrderBy.get(i));
            }
        }
        if (limit > 0) {
            query.append(" LIMIT ?");
            args.add(String.valueOf(limit));
        }
        return query.toString();
    }

    private SQLiteDatabase getDatabase() {
        return FlowManager.getDatabaseForTable(mTable).getWritableDatabase();
    }
}
