/* Stand-in for DBFlow's ModelAdapter: the generated *_Adapter classes fill in the table's SQL and bindings;
   this base runs them on the SQLite database (values always bound as parameters) and tells observers. */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.runtime.FlowContentObserver;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelAdapter<T> {

    public abstract Class<T> getModelClass();

    /** The table name, quoted. */
    public abstract String getTableName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToStatement(DatabaseStatement statement, T model);

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract boolean exists(T model);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    public abstract T newInstance();

    public abstract BaseProperty getProperty(String columnName);

    /**
     * Chooses insert or update from exists() alone and notifies SAVE whatever was written;
     * DBFlow's save inserts when the update changes no row and notifies only on success.
     */
    public void save(T model) {
        if (exists(model)) {
            writeUpdate(model);
        } else {
            writeInsert(model);
        }
        notifyModelChanged(model, BaseModel.Action.SAVE);
    }

    public void update(T model) {
        writeUpdate(model);
        notifyModelChanged(model, BaseModel.Action.UPDATE);
    }

    public void delete(T model) {
        List<String> args = new ArrayList<>();
        String where = primaryWhere(model, args);
        getDatabase().delete(getTableName(), where, args.toArray(new String[0]));
        notifyModelChanged(model, BaseModel.Action.DELETE);
    }

    private void writeInsert(T model) {
        final SQLiteStatement statement = getDatabase().compileStatement(getInsertStatementQuery());
        try {
            bindToInsertStatement(new DatabaseStatement() {
                @Override
                public void bindLong(int index, long value) {
                    statement.bindLong(index, value);
                }

                @Override
                public void bindString(int index, String value) {
                    statement.bindString(index, value);
                }

                @Override
                public void bindNull(int index) {
                    statement.bindNull(index);
                }
            }, model, 0);
            // The new row id is dropped, so an autoincrement field keeps its old value; DBFlow
            // writes the inserted id back into the model.
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    private void writeUpdate(T model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        List<String> args = new ArrayList<>();
        String where = primaryWhere(model, args);
        getDatabase().update(getTableName(), values, where, args.toArray(new String[0]));
    }

    private String primaryWhere(T model, List<String> args) {
        StringBuilder where = new StringBuilder();
        getPrimaryConditionClause(model).appendConditionToQuery(where, args);
        return where.toString();
    }

    private SQLiteDatabase getDatabase() {
        return FlowManager.getDatabaseForTable(getModelClass()).getWritableDatabase();
    }

    /** dbflow://Table?primaryColumn=value#ACTION, delivered to the FlowContentObservers of the table. */
    private void notifyModelChanged(T model, BaseModel.Action action) {
        if (!FlowContentObserver.shouldNotify()) {
            return;
        }
        Uri.Builder uri = new Uri.Builder().scheme(FlowContentObserver.SCHEME)
                .authority(QueryBuilder.stripQuotes(getTableName()));
        for (SQLCondition condition : getPrimaryConditionClause(model).getConditions()) {
            if (condition instanceof Condition) {
                Condition column = (Condition) condition;
                uri.appendQueryParameter(QueryBuilder.stripQuotes(column.columnName()), String.valueOf(column.value()));
            }
        }
        uri.fragment(action.name());
        FlowManager.getContext().getContentResolver().notifyChange(uri.build(), null);
    }
}
