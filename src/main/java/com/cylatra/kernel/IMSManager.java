/*
 * Lookup, listing and shutdown of the set of running accounts.
 */
package com.cylatra.kernel;

public interface IMSManager {

    boolean isAllImsOffline();

    IMS findImsById(int imsId);

    Iterable<IMS> listAllIms();

    void shutdown();
}
