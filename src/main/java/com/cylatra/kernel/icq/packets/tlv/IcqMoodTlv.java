package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

import java.io.UnsupportedEncodingException;

public class IcqMoodTlv extends Tlv {

  private final byte[] mood;
  private final byte[] text;

  public IcqMoodTlv(final int id, final String text) {
    super((short) 0x001d);

    mood = ("icqmood" + id).getBytes();

    byte[] bytes;
    final String textTrimmed = text.length() > 250 ? text.substring(0, 250) : text;

    try {
      bytes = textTrimmed.getBytes("UTF-8");
    } catch(UnsupportedEncodingException e) {
      bytes = new byte[]{};
    }

    this.text = bytes;
  }

  @Override
  public void buildTlvBody(final IcqPacketBuilder builder) {
    builder.putShort(0x0002);

    // TODO: discover meaning
    builder.putByte(0x04);
    builder.putByte(text.length + 4);

    // status message
    builder.putShort(text.length);
    builder.putBytes(text);
    builder.putInt(0x0e);

    builder.putShort(mood.length);
    builder.putBytes(mood);
  }
}
