/* Stand-in for DBFlow's FlowContentObserver: listens for the dbflow://Table?key=value#ACTION changes that
   ModelAdapter sends through the ContentResolver and tells its listeners which model changed and how. */
package com.raizlabs.android.dbflow.runtime;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class FlowContentObserver extends ContentObserver {

    public static final String SCHEME = "dbflow";

    private static final AtomicInteger sRegisteredObservers = new AtomicInteger();
    private static volatile boolean sForceNotify;

    private final Set<OnModelStateChangedListener> mListeners = new CopyOnWriteArraySet<>();
    private final Map<String, Class<?>> mRegisteredTables = new HashMap<>();

    public interface OnModelStateChangedListener {

        void onModelStateChanged(Class<? extends Model> table, BaseModel.Action action, SQLCondition[] primaryKeyValues);
    }

    public FlowContentObserver() {
        super(null);
    }

    /** Whether changes are to be sent: some observer is registered in this process, or sending is forced. */
    public static boolean shouldNotify() {
        return sForceNotify || sRegisteredObservers.get() > 0;
    }

    public static void setShouldForceNotify(boolean forceNotify) {
        sForceNotify = forceNotify;
    }

    public void addModelChangeListener(OnModelStateChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeModelChangeListener(OnModelStateChangedListener listener) {
        mListeners.remove(listener);
    }

    public void registerForContentChanges(Context context, Class<?> table) {
        String tableName = QueryBuilder.stripQuotes(FlowManager.getModelAdapter(table).getTableName());
        synchronized (mRegisteredTables) {
            if (mRegisteredTables.isEmpty()) {
                sRegisteredObservers.incrementAndGet();
            }
            mRegisteredTables.put(tableName, table);
        }
        context.getContentResolver().registerContentObserver(
                new Uri.Builder().scheme(SCHEME).authority(tableName).build(), true, this);
    }

    public void unregisterForContentChanges(Context context) {
        context.getContentResolver().unregisterContentObserver(this);
        synchronized (mRegisteredTables) {
            if (!mRegisteredTables.isEmpty()) {
                sRegisteredObservers.decrementAndGet();
            }
            mRegisteredTables.clear();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onChange(boolean selfChange, Uri uri) {
        if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getFragment() == null) {
            return;
        }
        Class<?> table;
        synchronized (mRegisteredTables) {
            table = mRegisteredTables.get(uri.getAuthority());
        }
        if (table == null) {
            return;
        }
        BaseModel.Action action = BaseModel.Action.valueOf(uri.getFragment());
        List<SQLCondition> primaryKeyValues = new ArrayList<>();
        for (String column : uri.getQueryParameterNames()) {
            primaryKeyValues.add(new Condition(QueryBuilder.quoteIfNeeded(column), "=", uri.getQueryParameter(column)));
        }
        SQLCondition[] conditions = primaryKeyValues.toArray(new SQLCondition[0]);
        // Each change goes to the listeners as soon as it arrives. This stub has none of DBFlow's
        // beginTransaction and endTransactionAndNotify batching, which holds changes back and
        // sends them together.
        for (OnModelStateChangedListener listener : mListeners) {
            listener.onModelStateChanged((Class<? extends Model>) table, action, conditions);
        }
    }
}
