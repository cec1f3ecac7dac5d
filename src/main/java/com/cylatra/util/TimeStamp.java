/*
 * finish ends a measurement that began when the TimeStamp was obtained, for example from
 * Debug.measure.
 */
package com.cylatra.util;

public interface TimeStamp {

    void finish();

}
