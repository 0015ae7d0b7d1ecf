/*
 * A synchronized list of PresentToast objects, seeded from a config list and extended while the
 * app runs. Lookups by class and optional function name skip cleared toasts, but findByFeatureId
 * does not. addDynamicToasts removes any entry with the same id before appending, and sort
 * reorders the list by toolbar show index. Lookups return new lists, so callers can iterate them
 * while the list changes.
 */
package com.daltedex.presentation.service;

import com.daltedex.presentation.service.toast.PresentToast;
import com.daltedex.presentation.service.toast.ToolbarToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The presentations of the config, and those added while the app runs. */
public class Presentations {
    private final List<PresentToast> mToasts = new ArrayList<>();

    /**
     * A null list gives an empty collection. The references are copied, so later changes to the
     * caller's list do not reach this one.
     */
    public Presentations(List<PresentToast> toasts) {
        if (toasts != null) {
            mToasts.addAll(toasts);
        }
    }

    public synchronized PresentToast find(Class<? extends PresentToast> cls, String functionName) {
        List<PresentToast> list = findList(cls, functionName);
        // Returns the first match in list order, so after sort the matching toast with the lowest
        // show index wins.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The presentations of the class (and function, when given) that the user has not cleared. */
    public synchronized List<PresentToast> findList(Class<? extends PresentToast> cls, String functionName) {
        List<PresentToast> list = new ArrayList<>();
        for (PresentToast toast : mToasts) {
            if (cls.isInstance(toast) && !toast.isCleared()
                    && (functionName == null || functionName.equals(toast.getFunctionName()))) {
                list.add(toast);
            }
        }
        return list;
    }

    public synchronized PresentToast findByFeatureId(String fid) {
        for (PresentToast toast : mToasts) {
            // Entries with a null id never match, even when fid is null.
            if (toast.getId() != null && toast.getId().equals(fid)) {
                return toast;
            }
        }
        return null;
    }

    /** Every presentation hears every event; its own rules decide what the event does to it. */
    public synchronized List<PresentToast> getMeetActionToasts(int actionType, String... params) {
        return new ArrayList<>(mToasts);
    }

    public synchronized void addDynamicToasts(List<PresentToast> toasts) {
        for (PresentToast toast : toasts) {
            // Any entry with the same id is removed, whether it came from the config or was added
            // earlier. For example, adding id "a" twice leaves only the later toast, now at the
            // end.
            removeDynamicToast(toast.getId());
            mToasts.add(toast);
        }
    }

    public synchronized void removeDynamicToast(String fid) {
        for (Iterator<PresentToast> it = mToasts.iterator(); it.hasNext(); ) {
            String id = it.next().getId();
            if (id != null && id.equals(fid)) {
                it.remove();
            }
        }
    }

    /** Toolbar presentations in their show order. */
    public synchronized void sort() {
        // Non-toolbar toasts count as index 0. Collections.sort is stable, so toasts with equal
        // indices keep their relative order.
        Collections.sort(mToasts, (a, b) -> showIndex(a) - showIndex(b));
    }

    private static int showIndex(PresentToast toast) {
        return toast instanceof ToolbarToast ? ((ToolbarToast) toast).getShowIndex() : 0;
    }
}
