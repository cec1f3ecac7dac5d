package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.GUID;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

import java.nio.ByteOrder;

public class OwnStatusResponseFlap extends Flap {
    public OwnStatusResponseFlap(IcqProtocol protocol, String ownUin, String receiver, String ext, long reqId) {
        super(protocol, Channel.DATA, new OwnStatusResponseSnac(ownUin, receiver, ext, reqId));
    }

    /**
     * Escapes XML so it can sit as text inside the outer XML. The & must be replaced first, or the
     * & in &lt; and &gt; would be escaped again.
     */
    public static String xmlToParameter(String xml) {
        return xml.replaceAll("&", "&amp;")
                  .replaceAll("<", "&lt;")
                  .replaceAll(">", "&gt;");
    }

    private static class OwnStatusResponseSnac extends Snac {

        private final String receiver;
        private final long reqId;
        private final byte[] xmlResponse;

        public OwnStatusResponseSnac(String ownUin, String receiver, String ext, long reqId) {
            super(Family.MESSAGING, (short) 0x0b, 0x0b, null);
            this.receiver = receiver;
            this.reqId = reqId;

            StringBuilder reqStrBu = new StringBuilder();
            reqStrBu.append("<NR><RES>");
            reqStrBu.append(xmlToParameter("<ret event='OnRemoteNotification'><srv><id>cAwaySrv</id><val srv_id='cAwaySrv'><Root><CASXtraSetAwayMessage></CASXtraSetAwayMessage><uin>"));
            // ownUin is digits only. ext is escaped once as text of the inner XML and once more as
            // part of the inner XML, like the markup around it.
            reqStrBu.append(ownUin);
            reqStrBu.append(xmlToParameter("</uin><index>1</index><title>"));
            reqStrBu.append(xmlToParameter("</title><desc>"));
            // A null ext gives an empty desc element rather than the text "null".
            reqStrBu.append(ext == null ? "" : xmlToParameter(xmlToParameter(ext)));
            reqStrBu.append(xmlToParameter("</desc></Root></val></srv></ret>"));
            reqStrBu.append("</RES></NR>");

            // getBytes() with no charset uses the platform default, so the bytes for non-ASCII ext
            // text depend on it.
            xmlResponse = reqStrBu.toString().getBytes();
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {

            // reqId is written as a full 8-byte value in the builder's current order, before the
            // switch to little endian.
            builder.putLong(reqId);
            //WORD - channel
            //always 0x02
            builder.putShort(2);
            //BYTE - uin length
            //Reciever's uin length
            builder.putByteLength();
            //VAR - uin
            builder.putString(receiver, "ASCII");
            // This closes the putByteLength above, so the receiver length goes in one byte ahead
            // of the ASCII ID.
            builder.applyByteLength();
            //WORD - TLV: 0x03
            builder.putShort(3);
            //WORD LittleEndian - length: 0x1b
            ByteOrder order = builder.order(ByteOrder.LITTLE_ENDIAN);
            builder.putShort(0x1b);
            //WORD - unknown - 9, followed by 16 empty bytes
            builder.putShort(0x09);

            // skip(16) advances 16 bytes, which the comment above treats as empty.
            builder.skip(16);
            builder.putShort(0);
            builder.putInt(0x00000001);
            builder.putByte(0x00);
            builder.putShort(0xFFFE);
            builder.putShort(0x000E);
            builder.putShort(0xFFFE);
            builder.skip(12);
            builder.putByte(0x1a);
            builder.putByte(0x00);
            builder.putShort(0x0000);
            builder.putShort(0x0000);
            builder.putShort(0x0001);
            builder.putByte(0x00);
            builder.putShort(0x004f);
            builder.putBytes(GUID.X_STATUS_MSG);
            builder.putShort(0x08);
            builder.putInt(0x2a);
            builder.putBytes("Script Plug-in: Remote Notification Arrive".getBytes());
            builder.putInt(0x00010000);
            builder.putInt(0x0000);
            builder.putInt(0x0000);
            builder.putShort(0x0000);
            builder.putByte(0x00);
            // The outer length counts the 4-byte inner length field plus the XML. For example, 100
            // bytes of XML gives 104.
            builder.putInt(4 + xmlResponse.length);
            builder.putInt(xmlResponse.length);
            builder.putBytes(xmlResponse);
            // Restore the caller's byte order after the last little-endian field.
            builder.order(order);
        }
    }
}
