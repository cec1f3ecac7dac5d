/*
 * Writes a TLV whose body is the string's UTF-8 bytes, encoded once in the constructor, with no
 * length prefix or terminator added.
 */
package com.cylatra.kernel.icq.packets.tlv;

import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.util.Debug;

import java.io.UnsupportedEncodingException;

public class StringTlv extends Tlv{
  byte[] bytes;
  
  public StringTlv(int type, String string) {
    super(type);
    try {
      bytes = string.getBytes("UTF-8");
    } catch(UnsupportedEncodingException ex) {
      // Should UTF-8 be unavailable, the error is logged and the platform default charset is used
      // instead.
      Debug.error(ex);
      bytes = string.getBytes();
    }
  }  

  @Override
  public void buildTlvBody(IcqPacketBuilder builder) {
    builder.putBytes(bytes);
  }  
}
