package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class DcInfoTlv extends Tlv {
  private int time;

  public DcInfoTlv() {
    super(Type.DCINFO);
    final Date date = new Date();
    time = (int) (date.getTime() / 1000);
  }

  @Override
  public void buildTlvBody(final IcqPacketBuilder builder) {
    // IP
    try {
      builder.putBytes(InetAddress.getLocalHost().getAddress());
    } catch(UnknownHostException e) {
      builder.skip(4);
    }

    // no port
    builder.putBytes(new byte[] {});

    // DC mode TCP/HTTP
    builder.putByte(4);

    // version
    builder.putShort(9);

    // connection ID
    builder.putInt(time);

    // web front port
    builder.putInt(80);

    // client futures
    builder.putBytes(new byte[] {});

    // last info timestamp
    builder.putInt(time);

    // last ext info timestamp
    builder.putInt(time);

    // last ext timestamp status
    builder.skip(6);
  }
}
