/*
 * Writes a TLV whose body is one or more byte arrays laid end to end, in the order given, with
 * nothing between them.
 */
package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

public class BytesTlv extends Tlv {
  private final byte[][] bytes;

  public BytesTlv(final int type, final byte[] bytes) {
    super(type);
    // A lone array is wrapped so buildTlvBody loops the same way for both constructors.
    this.bytes = new byte[1][];
    this.bytes[0] = bytes;
  }

  public BytesTlv(final int type, final byte[] ... bytes) {
    super(type);
    this.bytes = bytes;
  }

  @Override
  public void buildTlvBody(final IcqPacketBuilder builder) {
    for(byte[] arr: bytes) {
      builder.putBytes(arr);
    }
  }
}
