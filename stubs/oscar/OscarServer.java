/*
 * Stand-in for the ICQ (OSCAR) servers, which cannot be reached from here: a small working login
 * server and BOS server on loopback, with their own accounts. It does MD5 login, keeps each
 * user's roster (groups and buddies, edited through SSI), tells users about their buddies'
 * presence and status, relays messages between logged-in users and answers searches by uin over
 * its own users. Tests start it in-process; for a run:
 *
 *     java stubs/oscar/OscarServer.java 5190 5191 1001:pass1:Alice 1002:pass2:Bob
 *
 * (login port, BOS port, then uin:password:nick for each user; every user gets the others as
 * buddies in the group "General"). Passwords count up to 8 characters, as the client sends them.
 */
package oscar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OscarServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> cookies = new HashMap<>();
    private final ServerSocket authSocket;
    private final ServerSocket bosSocket;
    /** Rosters list buddies before their groups, as servers may. */
    public volatile boolean buddiesFirst;

    public static void main(String[] args) throws Exception {
        OscarServer server = new OscarServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] fields = args[i].split(":");
            server.addUser(fields[0], fields[1], fields.length > 2 ? fields[2] : fields[0]);
        }
        for (User user : server.users.values()) {
            for (User other : server.users.values()) {
                if (other != user) {
                    server.addBuddy(user.uin, "General", other.uin, other.nick);
                }
            }
        }
        server.start();
        System.out.println("OSCAR stand-in: login on " + server.authPort() + ", BOS on " + server.bosPort());
        Thread.currentThread().join();
    }

    /**
     * Port 0 picks free ports.
     */
    public OscarServer(int authPort, int bosPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        authSocket = new ServerSocket(authPort, 50, loopback);
        bosSocket = new ServerSocket(bosPort, 50, loopback);
    }

    public int authPort() {
        return authSocket.getLocalPort();
    }

    public int bosPort() {
        return bosSocket.getLocalPort();
    }

    public synchronized void addUser(String uin, String password, String nick) {
        users.put(uin, new User(uin, password, nick));
    }

    public synchronized void addBuddy(String uin, String group, String buddyUin, String nick) {
        User user = users.get(uin);
        Item g = user.group(group);
        if (g == null) {
            g = new Item(group, user.freeId(), 0, 1);
            user.items.add(g);
        }
        user.items.add(new Item(buddyUin, g.gid, user.freeId(), 0).nick(nick));
    }

    public void start() {
        accept(authSocket, false);
        accept(bosSocket, true);
    }

    public void stop() throws IOException {
        authSocket.close();
        bosSocket.close();
        synchronized (this) {
            for (User user : users.values()) {
                if (user.session != null) {
                    user.session.close();
                }
            }
        }
    }

    private void accept(final ServerSocket server, final boolean bos) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session session = new Session(server.accept());
                    Thread worker = new Thread(() -> session.run(bos), "oscar-session");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "oscar-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private static class User {
        final String uin;
        final String password;
        final String nick;
        final List<Item> items = new ArrayList<>();
        Session session;
        boolean active;
        int status;
        byte[] caps = new byte[0];
        byte[] extStatus;

        User(String uin, String password, String nick) {
            this.uin = uin;
            this.password = password;
            this.nick = nick;
        }

        Item group(String name) {
            for (Item item : items) {
                if (item.type == 1 && item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }

        Item find(int gid, int iid) {
            for (Item item : items) {
                if (item.gid == gid && item.iid == iid) {
                    return item;
                }
            }
            return null;
        }

        boolean hasBuddy(String buddy) {
            for (Item item : items) {
                if (item.type == 0 && item.name.equals(buddy)) {
                    return true;
                }
            }
            return false;
        }

        int freeId() {
            int id = 1;
            for (Item item : items) {
                id = Math.max(id, Math.max(item.gid, item.iid) + 1);
            }
            return id;
        }
    }

    /**
     * One SSI item: a group (type 1, iid 0) or a buddy (type 0) with its TLVs.
     */
    private static class Item {
        String name;
        final int gid;
        final int iid;
        final int type;
        byte[] tlvs = new byte[0];

        Item(String name, int gid, int iid, int type) {
            this.name = name;
            this.gid = gid;
            this.iid = iid;
            this.type = type;
        }

        Item nick(String nick) {
            tlvs = tlv(0x131, nick.getBytes(StandardCharsets.UTF_8));
            return this;
        }
    }

    private class Session {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private int seq = RANDOM.nextInt(0x8000);
        private User user;
        private byte[] key;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run(boolean bos) {
            try {
                flap(1, new byte[] {0, 0, 0, 1});
                while (true) {
                    if (in.readUnsignedByte() != 0x2A) {
                        break;
                    }
                    int channel = in.readUnsignedByte();
                    in.readUnsignedShort();
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    ByteBuffer b = ByteBuffer.wrap(body);
                    if (channel == 1 && bos && user == null && body.length > 4) {
                        b.position(4);
                        String uin;
                        synchronized (OscarServer.this) {
                            uin = cookies.remove(hex(tlvs(b).get(6)));
                        }
                        if (uin == null) {
                            break;
                        }
                        login(uin);
                    } else if (channel == 2 && body.length >= 10) {
                        int family = b.getShort();
                        int subtype = b.getShort();
                        b.position(10);
                        synchronized (OscarServer.this) {
                            try {
                                if (bos) {
                                    bos(family, subtype, b);
                                } else {
                                    auth(family, subtype, b);
                                }
                            } catch (RuntimeException ex) {
                                // a malformed SNAC is dropped
                            }
                        }
                    } else if (channel == 4) {
                        break;
                    }
                }
            } catch (IOException ex) {
                // the client has gone
            } finally {
                close();
                synchronized (OscarServer.this) {
                    if (user != null && user.session == this) {
                        user.session = null;
                        user.active = false;
                        for (User watcher : watchers(user)) {
                            watcher.session.snac(3, 0x0C, str8(user.uin));
                        }
                    }
                }
            }
        }

        private void auth(int family, int subtype, ByteBuffer b) throws IOException {
            if (family != 0x17) {
                return;
            }
            Map<Integer, byte[]> tlvs = tlvs(b);
            String uin = new String(tlvs.get(1), StandardCharsets.UTF_8);
            if (subtype == 0x06) {
                key = String.valueOf(1000000000L + RANDOM.nextInt(1000000000)).getBytes(StandardCharsets.US_ASCII);
                snac(0x17, 0x07, concat(short16(key.length), key));
            } else if (subtype == 0x02) {
                User u = users.get(uin);
                byte[] expected = null;
                if (u != null && key != null) {
                    String pw = u.password.length() > 8 ? u.password.substring(0, 8) : u.password;
                    expected = md5(key, md5(pw.getBytes(StandardCharsets.UTF_8)),
                                   "AOL Instant Messenger (SM)".getBytes(StandardCharsets.US_ASCII));
                }
                if (expected != null && Arrays.equals(expected, tlvs.get(0x25))) {
                    byte[] cookie = new byte[256];
                    RANDOM.nextBytes(cookie);
                    cookies.put(hex(cookie), uin);
                    String bos = socket.getLocalAddress().getHostAddress() + ":" + bosPort();
                    snac(0x17, 0x03, concat(tlv(1, tlvs.get(1)),
                                            tlv(5, bos.getBytes(StandardCharsets.US_ASCII)),
                                            tlv(6, cookie)));
                } else {
                    snac(0x17, 0x03, concat(tlv(1, tlvs.get(1)), tlv(8, short16(5)),
                                            tlv(4, "http://localhost/wrong-password".getBytes(StandardCharsets.US_ASCII))));
                }
            }
        }

        private void login(String uin) {
            user = users.get(uin);
            if (user.session != null) {
                user.session.close();
            }
            user.session = this;
            user.active = false;
            user.status = 0;
            user.caps = new byte[0];
            user.extStatus = null;
            snac(1, 0x03, new byte[] {0, 1, 0, 2, 0, 3, 0, 4, 0, 9, 0, 0x13, 0, 0x15});
        }

        private void bos(int family, int subtype, ByteBuffer b) throws IOException {
            byte[] rest = Arrays.copyOfRange(b.array(), b.position(), b.limit());
            switch ((family << 16) | subtype) {
                case 0x010017: // versions
                    snac(1, 0x18, rest);
                    break;
                case 0x010006: // rate limits
                    // This stub replies with zero rate classes, unlike real OSCAR servers, whose
                    // reply lists their rate classes and limits.
                    snac(1, 0x07, new byte[] {0, 0});
                    break;
                case 0x01000E: // own info
                    // This stub sends the uin with warning level 0 and no user-info TLVs. A real
                    // server adds TLVs such as the user class and status here.
                    snac(1, 0x0F, concat(str8(user.uin), new byte[] {0, 0, 0, 0}));
                    break;
                case 0x130004: // roster
                    snac(0x13, 0x06, roster());
                    break;
                case 0x020004: // capabilities
                    byte[] caps = tlvs(b).get(5);
                    user.caps = caps != null ? caps : new byte[0];
                    break;
                case 0x130007: // roster activated: presence both ways
                    user.active = true;
                    for (Item item : user.items) {
                        User buddy = item.type == 0 ? users.get(item.name) : null;
                        if (buddy != null && buddy.active) {
                            snac(3, 0x0B, presence(buddy));
                        }
                    }
                    broadcastPresence();
                    break;
                case 0x01001E: // status
                    Map<Integer, byte[]> tlvs = tlvs(b);
                    if (tlvs.containsKey(6)) {
                        user.status = ByteBuffer.wrap(tlvs.get(6)).getInt();
                    }
                    user.extStatus = tlvs.get(0x1D);
                    if (user.active) {
                        broadcastPresence();
                    }
                    break;
                case 0x040006: // message: the tail goes on as it is
                    byte[] cookie = new byte[8];
                    b.get(cookie);
                    int channel = b.getShort();
                    byte[] to = new byte[b.get() & 0xFF];
                    b.get(to);
                    User target = users.get(new String(to, StandardCharsets.UTF_8));
                    // In this stub a message to an unknown or logged-out uin is dropped without
                    // any reply. A real server reports an error or keeps the message for later
                    // delivery.
                    if (target != null && target.session != null) {
                        byte[] tail = Arrays.copyOfRange(b.array(), b.position(), b.limit());
                        // Before the copied tail, this stub puts warning level 0 and a TLV count
                        // of 0, where a real server puts the sender's user-info TLVs.
                        target.session.snac(4, 0x07, concat(cookie, short16(channel), str8(user.uin),
                                                            new byte[] {0, 0, 0, 0}, tail));
                    }
                    break;
                case 0x150002: // ICQ metainfo
                    search(tlvs(b).get(1));
                    break;
                case 0x130008: // SSI add
                case 0x130009: // SSI modify
                    ByteArrayOutputStream acks = new ByteArrayOutputStream();
                    while (b.remaining() >= 10) {
                        byte[] name = new byte[b.getShort() & 0xFFFF];
                        b.get(name);
                        int gid = b.getShort() & 0xFFFF;
                        int iid = b.getShort() & 0xFFFF;
                        int type = b.getShort() & 0xFFFF;
                        byte[] itemTlvs = new byte[b.getShort() & 0xFFFF];
                        b.get(itemTlvs);
                        Item item = user.find(gid, iid);
                        if (item == null) {
                            item = new Item("", gid, iid, type);
                            user.items.add(item);
                        }
                        item.name = new String(name, StandardCharsets.UTF_8);
                        item.tlvs = itemTlvs;
                        // This stub acknowledges every item with result 0, success, and makes no
                        // check. A real server can refuse an item with an error code.
                        acks.write(short16(0), 0, 2);
                    }
                    snac(0x13, 0x0E, acks.toByteArray());
                    break;
                // In this stub SSI deletes and every other unlisted SNAC go unanswered and change
                // nothing. A real server removes the deleted item and acknowledges it.
                default:
                    break;
            }
        }

        /**
         * Search by uin (command 0x07D0, subcommand 0x0569, TLV 0x0136), little-endian.
         */
        private void search(byte[] request) throws IOException {
            ByteBuffer r = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
            r.position(6);
            int command = r.getShort() & 0xFFFF;
            int seq = r.getShort() & 0xFFFF;
            // Only the search by uin is answered here; any other metainfo request gets no reply,
            // while real servers answer many more kinds.
            if (command != 0x07D0 || r.getShort() != 0x0569 || r.getShort() != 0x0136 || r.getShort() != 4) {
                return;
            }
            User found = users.get(String.valueOf(r.getInt()));
            ByteBuffer reply = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            reply.putShort((short) 0).putInt(Integer.parseInt(user.uin)).putShort((short) 0x07DA)
                 .putShort((short) seq).putShort((short) 0x01AE);
            if (found == null) {
                reply.put((byte) 0x32);
            } else {
                reply.put((byte) 0x0A);
                int start = reply.position();
                reply.putShort((short) 0).putInt(Integer.parseInt(found.uin));
                for (String field : new String[] {found.nick, "", "", ""}) {
                    byte[] bytes = field.getBytes("Cp1251");
                    reply.putShort((short) bytes.length).put(bytes);
                }
                reply.put((byte) 0).putShort((short) 0).put((byte) 0).putShort((short) 0);
                reply.putShort(start, (short) (reply.position() - start - 2));
            }
            reply.putShort(0, (short) (reply.position() - 2));
            snac(0x15, 0x03, tlv(1, Arrays.copyOf(reply.array(), reply.position())));
        }

        private byte[] roster() {
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            int count = 0;
            for (int type : buddiesFirst ? new int[] {0, 1} : new int[] {1, 0}) {
                for (Item item : user.items) {
                    if (item.type == type) {
                        items.writeBytes(item(item.name, item.gid, item.iid, item.type, item.tlvs));
                        count++;
                    }
                }
            }
            // The closing four bytes, the roster's last-change time, are always zero in this stub,
            // where a real server sends the time of the last change.
            return concat(new byte[] {0}, short16(count), items.toByteArray(), new byte[4]);
        }

        private void broadcastPresence() {
            for (User watcher : watchers(user)) {
                watcher.session.snac(3, 0x0B, presence(user));
            }
        }

        private byte[] presence(User u) {
            ByteBuffer status = ByteBuffer.allocate(4).putInt(u.status);
            boolean ext = u.extStatus != null;
            return concat(str8(u.uin), short16(0), short16(ext ? 3 : 2), tlv(6, status.array()),
                          tlv(0x0D, u.caps), ext ? tlv(0x1D, u.extStatus) : new byte[0]);
        }

        synchronized void snac(int family, int subtype, byte[] body) {
            ByteBuffer header = ByteBuffer.allocate(10).putShort((short) family).putShort((short) subtype);
            flap(2, concat(header.array(), body));
        }

        /**
         * A failed write closes the socket; the session's reader then ends it.
         */
        synchronized void flap(int channel, byte[] body) {
            seq = (seq + 1) & 0x7FFF;
            try {
                out.write(concat(new byte[] {0x2A, (byte) channel}, short16(seq), short16(body.length), body));
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    private List<User> watchers(User user) {
        List<User> result = new ArrayList<>();
        for (User other : users.values()) {
            if (other != user && other.active && other.session != null && other.hasBuddy(user.uin)) {
                result.add(other);
            }
        }
        return result;
    }

    private static Map<Integer, byte[]> tlvs(ByteBuffer b) {
        Map<Integer, byte[]> result = new HashMap<>();
        while (b.remaining() >= 4) {
            int type = b.getShort() & 0xFFFF;
            byte[] value = new byte[Math.min(b.getShort() & 0xFFFF, b.remaining())];
            b.get(value);
            result.put(type, value);
        }
        return result;
    }

    private static byte[] item(String name, int gid, int iid, int type, byte[] tlvs) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        return concat(short16(bytes.length), bytes, short16(gid), short16(iid), short16(type),
                      short16(tlvs.length), tlvs);
    }

    private static byte[] tlv(int type, byte[] value) {
        return concat(short16(type), short16(value.length), value);
    }

    private static byte[] str8(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        return concat(new byte[] {(byte) bytes.length}, bytes);
    }

    private static byte[] short16(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes != null ? bytes : new byte[0]) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
