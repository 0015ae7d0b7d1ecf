/*
 * Fixed-capacity ring buffer that overwrites its oldest element when full and reports each add and
 * removal to an optional listener. mStart marks the oldest slot, mEnd the next slot to write, and
 * mIsFull tells a full buffer from an empty one when the two indices meet.
 */
package com.daltedex.andes.tools.datastructure;

import java.util.NoSuchElementException;

public class CircularFifoQueue<T> {
    private int mStart;
    private int mEnd;
    /**
     * Needed because mStart == mEnd both when empty and when full; addItem sets it and a
     * successful remove clears it.
     */
    private boolean mIsFull;
    private final int mMaxElement;
    private T[] mContentList;
    private OnItemChangeListener mOnItemChangeListener;

    public CircularFifoQueue(int capacity) {
        mStart = 0;
        mEnd = 0;
        mMaxElement = capacity;
        mContentList = (T[]) new Object[capacity];
        mIsFull = false;
    }

    public void setOnItemChangeListener(OnItemChangeListener<T> onItemChangeListener) {
        mOnItemChangeListener = onItemChangeListener;
    }

    public void addItem(T item) {
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemAdd(item);
        }

        // When full, the oldest item is evicted first, which also fires onItemRemove. Example:
        // capacity 3 holding a, b, c with both indices at 0; adding d removes a, writes d to slot
        // 0, and both indices become 1, so the queue reads as full again.
        if (isAtFullCapacity()) {
            remove();
        }

        mContentList[mEnd++] = item;

        if (mEnd >= mMaxElement) {
            mEnd = 0;
        }

        if (mStart == mEnd) {
            mIsFull = true;
        }
    }

    public void clear() {
        int len = size();
        // Items leave one at a time, oldest first, so onItemRemove fires for each.
        for (int i = 0; i < len; ++i) {
            remove();
        }

        mIsFull = false;
    }

    /**
     * Example: capacity 5, mStart 3, mEnd 1 gives 5 - 3 + 1 = 3 items, in slots 3, 4 and 0.
     */
    public int size() {
        int size = 0;
        if (mEnd < mStart) {
            size = mMaxElement - mStart + mEnd;
        } else if (mEnd == mStart) {
            size = mIsFull ? mMaxElement : 0;
        } else {
            size = mEnd - mStart;
        }

        return size;
    }

    public T getItem(int index) {
        int sz = size();
        if (index < 0 || index >= sz) {
            final String message = String.format("The specified index (%1$d) is outside the available range [0, %2$d)", index, sz);
            throw new NoSuchElementException(message);
        }

        // The index counts from the oldest element and wraps past the end of the array.
        int idx = (mStart + index) % mMaxElement;
        return mContentList[idx];
    }

    public T remove() {
        if (this.isEmpty()) {
            return null;
        }

        T element = mContentList[mStart];

        if (null != element) {
            if (mOnItemChangeListener != null) {
                mOnItemChangeListener.onItemRemove(element);
            }

            mContentList[mStart++] = null;
            if (mStart >= mMaxElement) {
                mStart = 0;
            }

            mIsFull = false;
        }

        return element;
    }

    private boolean isEmpty() {
        return size() == 0;
    }

    private boolean isAtFullCapacity() {
        return size() == mMaxElement;
    }
}
