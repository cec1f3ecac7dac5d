/*
 * Writes a TLV of type 0x06 whose body is two shorts: the fixed 0x1000 first, then the status
 * value given.
 */
package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

public class StatusChangeTlv extends Tlv {
  private final int status;

  public StatusChangeTlv(final int status) {
    super(0x06);
    this.status = status;
  }

  @Override
  public void buildTlvBody(final IcqPacketBuilder builder) {
    builder.putShort(0x1000);
    builder.putShort(status);
  }
}
