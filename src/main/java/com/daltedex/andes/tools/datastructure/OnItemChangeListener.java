/*
 * Callbacks for changes to a collection's items; CircularFifoQueue invokes onItemAdd and
 * onItemRemove.
 */
package com.daltedex.andes.tools.datastructure;

public interface OnItemChangeListener<T> {
    void onItemAdd(T item);

    void onItemRemove(T item);

    void onItemUpdate(T item);
}
