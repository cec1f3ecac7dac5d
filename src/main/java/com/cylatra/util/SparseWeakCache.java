/*
 * Maps int keys to weakly referenced values, so a cached value can disappear once nothing else
 * holds it; every method synchronizes on the cache instance.
 */
package com.cylatra.util;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class SparseWeakCache<T> {

    private SparseArray<WeakReference<T>> array = new SparseArray<WeakReference<T>>();

    public synchronized T get(int key) {
        T value = null;
        WeakReference<T> reference = array.get(key);
        if (reference != null) {
            // An entry whose value was collected is removed on lookup, and null is returned for
            // it.
            if (reference.get() == null) {
                array.remove(key);
            }
            value = reference.get();
        }
        return value;
    }

    public synchronized void put(int key, T data) {
        WeakReference<T> reference = new WeakReference<T>(data);
        array.put(key, reference);
    }

    public synchronized void flush() {
        array.clear();
    }

}
