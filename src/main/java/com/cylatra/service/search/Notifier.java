/*
 * Sink for a finished search: either the collected results or an error message.
 */
package com.cylatra.service.search;

import java.util.Collection;

interface Notifier {
    void notifySuccess(Collection<SearchResult> results);
    void notifyError(String errorMsg);
}
