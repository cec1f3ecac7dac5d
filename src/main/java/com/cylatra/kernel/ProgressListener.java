/*
 * Callback fired once a long-running operation has finished.
 */
package com.cylatra.kernel;

public interface ProgressListener {
    void onFinish();
}
