/*
 * Nests TLVs: the body is each child written whole by its own build() call into the same builder,
 * in argument order.
 */
package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

public class ContainerTlv extends Tlv {
  private final Tlv[] tlvs;

  public ContainerTlv(final short type, final Tlv ... tlvs) {
    super(type);
    this.tlvs = tlvs;
  }

  @Override
  public void buildTlvBody(final IcqPacketBuilder builder) {
    for(Tlv tlv: tlvs) {
      tlv.build(builder);
    }
  }
}
