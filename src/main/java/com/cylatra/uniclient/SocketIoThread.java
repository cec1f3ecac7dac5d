/*
 * One thread owns the socket. It connects in blocking mode with the protocol's connect timeout,
 * then switches to non-blocking mode and loops on a selector that wakes each second or on send or
 * interrupt. Each pass turns queued packets into byte buffers and writes what the socket accepts.
 * It also reads what arrived, hands complete packets to the protocol's reader, and lets the client
 * run periodic events. Other threads touch only the packet queue, the closing flag and the
 * selector. However the loop ends, the channel and selector are closed and the listener is told
 * whether an error ended it.
 */
package com.cylatra.uniclient;

import com.cylatra.uniclient.exceptions.BadPacketException;
import com.cylatra.uniclient.exceptions.NoMoreDataException;
import com.cylatra.uniclient.input.PacketReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connects, then reads packets for the protocol's reader and writes queued packets, all on this
 * thread. interrupt() asks it to close; with a soft disconnect the queued packets go out first.
 */
class SocketIoThread extends Thread {

    /**
     * 0x10000 + 16 is 65552 bytes, the most unread input held at once; a partial packet that fills
     * it ends the connection.
     */
    private static final int BUFFER_SIZE = 0x10000 + 16;
    /**
     * Select waits at most this many milliseconds, so periodic events and the write timeout are
     * checked about every second even when idle.
     */
    private static final long PERIOD = 1000L;

    private final Client client;
    private final Protocol protocol;
    private final StateListener listener;
    /**
     * A concurrent queue because send may run on any thread; only this thread drains it.
     */
    private final ConcurrentLinkedQueue<Packet> packets = new ConcurrentLinkedQueue<>();
    /**
     * Built buffers waiting to go out; the head may be partly written.
     */
    private final ArrayDeque<ByteBuffer> output = new ArrayDeque<>();
    private final ByteBuffer input = ByteBuffer.allocate(BUFFER_SIZE);
    private final ByteBufferDataSource source = new ByteBufferDataSource();
    private final ByteBufferPacketBuilder builder = new ByteBufferPacketBuilder();
    private final PacketLengthCounter counter = new PacketLengthCounter();
    private volatile boolean closing;
    /**
     * Null until run opens it; a send or interrupt before then only queues or flags, and the first
     * pass of the loop picks it up.
     */
    private volatile Selector selector;
    private String host;
    private int port;
    /**
     * Milliseconds when the head buffer first failed to go out whole; 0 means no write is stalled.
     */
    private long writeStarted;

    SocketIoThread(Client client, StateListener listener)
    {
        super("SocketIoThread");
        this.client = client;
        this.protocol = client.getProtocol();
        this.listener = listener;
        setDaemon(true);
    }

    public void start(String host, int port)
    {
        this.host = host;
        this.port = port;
        // Thread.start happens-before run, so run sees host and port.
        start();
    }

    public void send(Packet packet)
    {
        packets.add(packet);
        final Selector s = selector;
        if (s != null) {
            // wakeup makes a blocked select return, so the packet is built without waiting out the
            // period.
            s.wakeup();
        }
    }

    @Override
    public void interrupt()
    {
        // Thread.interrupt is not called, so the thread's interrupt status is never set; the loop
        // sees only this flag.
        closing = true;
        final Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
    }

    @Override
    public void run()
    {
        boolean error = false;
        SocketChannel channel = null;
        try {
            selector = Selector.open();
            channel = SocketChannel.open();
            client.log("Connecting to " + host + ":" + port);
            // The connect blocks; a negative timeout is clamped to 0, which Socket.connect treats
            // as no timeout.
            channel.socket().connect(new InetSocketAddress(host, port), (int) Math.max(0, protocol.timeout.connect));
            channel.configureBlocking(false);
            // NIO allows registering only a non-blocking channel, hence the order of these two
            // lines.
            final SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
            listener.onConnected();
            while (!closing) {
                buildPackets();
                // Write interest is set only while output is pending; a writable socket would
                // otherwise make select return at once on every pass.
                key.interestOps(output.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                selector.select(PERIOD);
                // The keys are not inspected: each pass tries a write and a read regardless.
                selector.selectedKeys().clear();
                if (!write(channel)) {
                    throw new IOException("Write timeout");
                }
                // A non-blocking read returns 0 when nothing arrived and -1 at end of stream.
                final int count = channel.read(input);
                if (count < 0) {
                    client.log("Closed by peer");
                    break;
                }
                if (count > 0) {
                    readPackets();
                }
                client.checkPeriodicalEvents();
            }
            // A break on peer close leaves closing false, so the flush runs only after
            // interrupt().
            if (closing && protocol.useSoftDisconnect()) {
                flush(channel, key);
            }
        } catch (Exception ex) {
            client.log(ex);
            // An exception after interrupt() counts as a normal disconnect.
            error = !closing;
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
                if (selector != null) {
                    selector.close();
                }
            } catch (IOException ex) {
                client.log(ex);
            }
            // Being in the finally block, this runs on every exit from run.
            listener.onDisconnected(error);
        }
    }

    /**
     * Each packet is built twice: once to count its bytes, then into a buffer of that size.
     */
    private void buildPackets()
    {
        Packet packet;
        while ((packet = packets.poll()) != null) {
            counter.clear();
            packet.buildPacket(counter);
            final ByteBuffer buffer = ByteBuffer.allocate(counter.getMaxPosition());
            // Set before building, since a new ByteBuffer is big-endian by default.
            buffer.order(protocol.getByteOrder());
            builder.setBuffer(buffer);
            packet.buildPacket(builder);
            builder.setBuffer(null);
            // clear sets position 0 and limit to capacity, so the write sends the whole counted
            // length.
            buffer.clear();
            client.log(buffer.array());
            output.add(buffer);
        }
    }

    /**
     * Returns false when queued bytes have waited longer than the protocol's write timeout.
     */
    private boolean write(SocketChannel channel) throws IOException
    {
        while (!output.isEmpty()) {
            final ByteBuffer buffer = output.peek();
            channel.write(buffer);
            if (buffer.hasRemaining()) {
                final long now = System.currentTimeMillis();
                if (writeStarted == 0) {
                    writeStarted = now;
                }
                // With a 5000 ms timeout and the head first stalling at t=1000, this returns true
                // until t=6000, then false and run throws; a timeout of 0 or less never expires.
                return protocol.timeout.write <= 0 || now - writeStarted < protocol.timeout.write;
            }
            output.poll();
            // Reset so the next buffer's stall is timed from its own first stall.
            writeStarted = 0;
        }
        return true;
    }

    private void flush(SocketChannel channel, SelectionKey key) throws IOException
    {
        buildPackets();
        // Only write interest now: nothing more is read during the flush.
        key.interestOps(SelectionKey.OP_WRITE);
        // Ends when output is empty or the write timeout passes; a timeout ends the flush without
        // throwing.
        while (write(channel) && !output.isEmpty()) {
            selector.select(PERIOD);
            selector.selectedKeys().clear();
        }
    }

    /**
     * Feeds whole packets to the reader; a short read reverts to the packet's start and waits for
     * more bytes.
     */
    private void readPackets()
    {
        final PacketReader reader = protocol.getPacketReader();
        // flip makes the bytes received so far readable from index 0.
        input.flip();
        client.log(Arrays.copyOf(input.array(), input.limit()));
        source.setBuffer(input);
        // Checking closing stops dispatching packets as soon as interrupt() is called.
        while (source.available() > 0 && !closing) {
            source.order(protocol.getByteOrder());
            try {
                reader.read(source);
            } catch (NoMoreDataException ex) {
                source.revert();
                break;
            }
            // After each whole packet, compact drops its bytes and moves the rest to the front,
            // and flip makes the rest readable again for the next packet.
            source.resetAcquired();
            input.compact();
            input.flip();
            source.setBuffer(input);
        }
        source.setBuffer(null);
        // compact leaves any partial packet at the front in write mode, ready for the next channel
        // read.
        input.compact();
        // A full buffer leaves the next read no room, so the partial packet could never complete.
        if (!input.hasRemaining()) {
            throw new BadPacketException("Packet too long");
        }
    }

    /**
     * Both calls come from this thread; error is true only when an exception ended the loop
     * without a prior interrupt().
     */
    interface StateListener {
        void onConnected();
        void onDisconnected(boolean error);
    }
}
