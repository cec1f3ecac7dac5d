/*
 * A TLV of the given type whose body writes no bytes at all.
 */
package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

public class EmptyTlv extends Tlv {
  public EmptyTlv(int type) {
    super(type);
  }

  @Override
  public void buildTlvBody(IcqPacketBuilder builder) {}
}
