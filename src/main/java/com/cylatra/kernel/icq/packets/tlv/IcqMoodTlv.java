package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class IcqMoodTlv extends Tlv {

  private final byte[] mood;
  private final byte[] text;

  public IcqMoodTlv(final int id, final String text) {
    super(0x001d);

    mood = ("icqmood" + id).getBytes();

    byte[] bytes;
    final String textTrimmed = text.length() > 250 ? text.substring(0, 250) : text;

    try {
      bytes = textTrimmed.getBytes("UTF-8");
      // The item's length byte counts the text and 4 more bytes: the text is cut to 251 bytes, at
      // the start of a character.
      int length = Math.min(bytes.length, 251);
      while(length < bytes.length && (bytes[length] & 0xC0) == 0x80)
        length--;
      bytes = Arrays.copyOf(bytes, length);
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
