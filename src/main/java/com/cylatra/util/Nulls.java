/*
 * Returns the first non-null argument in order, or null when every argument is null or none is
 * given.
 */
package com.cylatra.util;

import org.jetbrains.annotations.Nullable;

public class Nulls {

    @Nullable
    public static <T> T firstNotNull(T... objects) {
        for (T object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

}
