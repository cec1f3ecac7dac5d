/*
 * Lets a reader or writer switch byte order, returning the previous order.
 */
package com.cylatra.uniclient;

import java.nio.ByteOrder;

public interface Orderable {
    ByteOrder order(ByteOrder order);
}
