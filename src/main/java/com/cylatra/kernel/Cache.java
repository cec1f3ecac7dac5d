/*
 * Contract for caches that can be emptied or told that memory is low.
 */
package com.cylatra.kernel;

public interface Cache {

    void clear();

    void notifyLowMemory();
}
