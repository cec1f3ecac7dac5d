package com.cylatra.service.search;

import com.cylatra.util.Debug;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * One-shot wait for an asynchronous finish signal, tolerating finish arriving before or during
 * await.
 */
public class LatchCallback {
    @Nullable
    private volatile CountDownLatch latch;
    private volatile boolean finished;

    protected boolean await(long awaitTime) {
        // If finish already happened, skip waiting and report success immediately.
        if (!finished) {
            CountDownLatch latch = new CountDownLatch(1);
            // Published before waiting so a concurrent finish can count it down; a finish landing
            // between the check and this store is seen by the second check.
            this.latch = latch;
            if (finished) {
                return true;
            }
            try {
                return latch.await(awaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                // An interrupt is logged and reported as a failed wait, the same as a timeout.
                Debug.error(ex);
            }
            return false;
        }

        return true;
    }

    /**
     * Setting the flag first lets a later await return at once even if no latch exists yet.
     */
    protected void finish() {
        finished = true;
        if (latch != null) {
            latch.countDown();
        }
    }
}
