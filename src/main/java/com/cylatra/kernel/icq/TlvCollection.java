/*
 * Gives indexed access to a set of TLVs along with their count.
 */
package com.cylatra.kernel.icq;

public interface TlvCollection {

    Tlv getTlv(int index);

    int getTlvCount();
}
