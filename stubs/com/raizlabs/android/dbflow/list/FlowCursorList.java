/* Stand-in for DBFlow's FlowCursorList: a list backed by the cursor of a query, loading (and optionally caching) rows on demand. */
package com.raizlabs.android.dbflow.list;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCursorList<T> {

    private final boolean mCacheModels;
    private final Where<T> mWhere;
    private final ModelAdapter<T> mModelAdapter;
    /**
     * Unbounded here: every row read while caching stays until refresh(), unlike DBFlow, which
     * keeps a size-limited LRU cache of models.
     */
    private final Map<Long, T> mCache = new HashMap<>();
    private Cursor mCursor;

    public FlowCursorList(boolean cacheModels, Where<T> where) {
        mCacheModels = cacheModels;
        mWhere = where;
        mModelAdapter = FlowManager.getModelAdapter(where.getTable());
        mCursor = where.query();
    }

    public synchronized void refresh() {
        mCursor.close();
        mCursor = mWhere.query();
        mCache.clear();
    }

    public synchronized void close() {
        mCursor.close();
    }

    public synchronized int getCount() {
        return mCursor.getCount();
    }

    public synchronized T getItem(long position) {
        T model = mCache.get(position);
        if (model == null && mCursor.moveToPosition((int) position)) {
            model = mModelAdapter.newInstance();
            mModelAdapter.loadFromCursor(mCursor, model);
            if (mCacheModels) {
                mCache.put(position, model);
            }
        }
        return model;
    }

    public synchronized List<T> getAll() {
        List<T> models = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            models.add(getItem(i));
        }
        return models;
    }
}
