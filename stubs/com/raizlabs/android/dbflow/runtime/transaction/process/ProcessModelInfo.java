/* Stand-in for DBFlow's ProcessModelInfo: the models a process transaction works on and its listener. */
package com.raizlabs.android.dbflow.runtime.transaction.process;

import com.raizlabs.android.dbflow.runtime.transaction.TransactionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProcessModelInfo<T> {

    final List<T> mModels = new ArrayList<>();
    TransactionListener<List<T>> mListener;

    public static <T> ProcessModelInfo<T> withModels(Collection<T> models) {
        ProcessModelInfo<T> info = new ProcessModelInfo<>();
        info.mModels.addAll(models);
        return info;
    }

    public ProcessModelInfo<T> result(TransactionListener<List<T>> listener) {
        mListener = listener;
        return this;
    }
}
