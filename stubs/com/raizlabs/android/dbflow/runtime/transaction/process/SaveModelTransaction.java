/* Stand-in for DBFlow's SaveModelTransaction: saves a list of models in one database transaction. */
package com.raizlabs.android.dbflow.runtime.transaction.process;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.List;

public class SaveModelTransaction<T extends Model> extends BaseTransaction<List<T>> {

    private final List<T> mModels;

    public SaveModelTransaction(ProcessModelInfo<T> processModelInfo) {
        super(processModelInfo.mListener);
        mModels = processModelInfo.mModels;
    }

    @Override
    public List<T> onExecute() {
        if (mModels.isEmpty()) {
            return mModels;
        }
        SQLiteDatabase database = FlowManager.getDatabaseForTable(mModels.get(0).getClass()).getWritableDatabase();
        database.beginTransaction();
        try {
            for (T model : mModels) {
                model.save();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return mModels;
    }
}
