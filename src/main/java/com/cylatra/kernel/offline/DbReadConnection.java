/*
 * Walks stored elements: call readNext while hasNext holds, then close.
 */
package com.cylatra.kernel.offline;

public interface DbReadConnection<T> {
    T readNext();
    boolean hasNext();
    void close();
}
