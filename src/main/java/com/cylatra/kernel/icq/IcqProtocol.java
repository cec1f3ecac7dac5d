/*
 * Base ICQ protocol that routes each incoming packet through a three-level reader tree: FlapReader
 * picks a reader by channel, SnackReader by SNAC family and subtype, and TlvReader by TLV id.
 * Subclasses register their handlers with mapFlap, mapSnack and mapTlv. One IcqPacketBuilder and
 * one IcqDataSource are reused, rewrapped around each base builder or source. The class also keeps
 * the outgoing FLAP sequence counter.
 */
package com.cylatra.kernel.icq;

import com.cylatra.uniclient.Protocol;
import com.cylatra.uniclient.input.ByteDataSource;
import com.cylatra.uniclient.input.PacketReader;
import com.cylatra.uniclient.output.PacketBuilder;

public class IcqProtocol extends Protocol implements PacketReader {

    /**
     * -1 means no number yet. The first call to nextSeqNum gives 0 unless onSequenceNumberRead has
     * set the counter first.
     */
    private int seqNum = -1;

    private final IcqPacketBuilder builder = new IcqPacketBuilder();

    private final IcqDataSource source = new IcqDataSource();

    private final FlapReader flapReader;

    private final SnackReader snackReader;

    private final TlvReader tlvReader;

    IcqProtocol() {
        flapReader = new FlapReader(this);
        snackReader = new SnackReader();
        tlvReader = new TlvReader();
        setConnectTimeout(15000L);
        setSendTimeout(8000L);
        // DATA-channel payloads go to the SNAC reader, so every subclass gets SNAC dispatch.
        mapFlap(Flap.Channel.DATA, snackReader);
    }

    protected void mapFlap(byte channel, RawReader reader) {
        flapReader.map(channel, reader);
    }

    protected void mapSnack(short family, short subType, RawReader reader) {
        snackReader.map(SnackReader.id(family, subType), reader);
    }

    protected void mapTlv(short family, short subType, int id, RawReader reader) {
        // TLV ids are registered in a single TlvReader shared by every SNAC mapped this way, not
        // in a separate table per SNAC.
        mapSnack(family, subType, tlvReader);
        tlvReader.map(id, reader);
    }

    @Override
    public PacketReader getPacketReader() {
        return this;
    }

    @Override
    public void read(ByteDataSource rawSource) {
        flapReader.read(wrapSource(rawSource));
    }

    public IcqPacketBuilder wrapBuilder(PacketBuilder base) {
        builder.wrap(base);
        return builder;
    }

    protected IcqDataSource wrapSource(ByteDataSource base) {
        source.wrap(base);
        return source;
    }

    public int nextSeqNum() {
        // The counter runs 0, 1, … up to 32768 and then wraps: from 32767 the next value is 32768,
        // and the one after that is 0.
        if (seqNum >= 32768) {
            seqNum = 0;
        } else {
            seqNum++;
        }
        return seqNum;
    }

    public void onSequenceNumberRead(int seqNum) {
        // The peer's number is adopted only while the counter is still unset, that is, before any
        // Flap has been built.
        if (this.seqNum < 0) {
            this.seqNum = seqNum;
        }
    }
}
