/*
 * Supplies new instances of T on demand through its single create method.
 */
package com.cylatra.util;

public interface Factory<T> {

    T create();

}
