/*
 * A TLV of the given type whose body comes only from builder.skip(length), writing no values of
 * its own.
 */
package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

public class UnknownTlv extends Tlv {
  private final int length;

  public UnknownTlv(final int type, final int length) {
    super(type);
    this.length = length;
  }

  @Override
  public void buildTlvBody(final IcqPacketBuilder builder) {
    builder.skip(length);
  }
}
