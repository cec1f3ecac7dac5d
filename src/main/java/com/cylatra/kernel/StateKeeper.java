/*
 * Per-IMS keeper contract: exposes its IMS and reacts to connectivity, state, error and teardown
 * events.
 */
package com.cylatra.kernel;

import com.cylatra.service.enums.ImsError;

public interface StateKeeper
{
    IMS getIms();

    void notifyInternetStateChanged(boolean state);

    void notifyStateChanged();

    void notifyError(ImsError error);

    void notifyDestroyed();
}
