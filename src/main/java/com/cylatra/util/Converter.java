package com.cylatra.util;

/**
 * Converts data from one type to another
 *
 * @param <Request> type of the input parameter
 * @param <Return>  type of the returned parameter
 */
public interface Converter<Request, Return> {

    /**
     * Returns the value derived from the given request; callers such as WeakLinkCache treat a null
     * result as no value.
     */
    Return convert(Request request);

}
