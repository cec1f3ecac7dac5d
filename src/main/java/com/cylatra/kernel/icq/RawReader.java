/*
 * A callback that consumes one unit of input from an IcqDataSource; the protocol's handlers
 * implement it.
 */
package com.cylatra.kernel.icq;

interface RawReader {

    void read(IcqDataSource source);
}
