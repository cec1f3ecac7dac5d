/*
 * Callback that ContactHolder.load calls on the main thread once loading ends.
 */
package com.cylatra.kernel.offline;

public interface ProgressListener {
    void onFinish();
}
