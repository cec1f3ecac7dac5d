/*
 * Inserts or removes single elements, then close when done.
 */
package com.cylatra.kernel.offline;

public interface DbWriteConnection<T> {
    void remove(T element);
    void insert(T element);
    void close();
}
