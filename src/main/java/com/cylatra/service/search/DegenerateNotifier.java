/*
 * Null-object Notifier whose callbacks do nothing, so search outcomes are silently dropped.
 */
package com.cylatra.service.search;

import java.util.Collection;

class DegenerateNotifier implements Notifier {

    @Override
    public void notifySuccess(Collection<SearchResult> results) {
    }

    @Override
    public void notifyError(String errorMsg) {
    }
}
