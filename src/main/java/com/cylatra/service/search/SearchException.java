/*
 * Checked exception for a failed search, carrying either a cause or a message.
 */
package com.cylatra.service.search;

class SearchException extends Exception {
    SearchException(Throwable throwable) {
        super(throwable);
    }

    SearchException(String message) {
        super(message);
    }
}
