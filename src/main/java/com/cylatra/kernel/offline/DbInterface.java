/*
 * Opens a write or a read connection to a store of elements of type T.
 */
package com.cylatra.kernel.offline;

import android.content.Context;

public interface DbInterface<T> {
    DbWriteConnection<T> openWriteConnection(final Context context);
    DbReadConnection<T> openReadConnection(final Context context);
}
