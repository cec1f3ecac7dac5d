/*
 * Runs the ICQ server session after login, from the cookie handshake to the online state, then
 * relays messages, buddy status, searches and roster edits to a Listener. The constructor maps
 * each FLAP channel or SNAC family/subtype to a reader, and most readers answer a server packet by
 * sending the next request. That chain goes cookie, family versions, rate limits, a batch of
 * requests, the roster in one or more pieces, then capabilities and SSI activation, and finally
 * the own-info reply that sets the status and calls onAuthFinished. Contact data always goes
 * through a Listener transaction, committed at once for roster and status and held back for added
 * contacts until the server accepts the edit. groupIdToGroups is shared by the roster parser and
 * add(), uinsWithUtf8Cap links status notices to sendMessage, and observer and pendingTransaction
 * each wait for a single reply.
 */
package com.cylatra.kernel.icq;

import com.cylatra.kernel.icq.packets.flap.BuddyListServiceLimitsReqFlap;
import com.cylatra.kernel.icq.packets.flap.CapabilitiesFlap;
import com.cylatra.kernel.icq.packets.flap.Channel1Message;
import com.cylatra.kernel.icq.packets.flap.Channel2Message;
import com.cylatra.kernel.icq.packets.flap.CloseSessionFlap;
import com.cylatra.kernel.icq.packets.flap.CookieFlap;
import com.cylatra.kernel.icq.packets.flap.FamiliesVersionsFlap;
import com.cylatra.kernel.icq.packets.flap.IcbmParamsFlap;
import com.cylatra.kernel.icq.packets.flap.KeepAliveFlap;
import com.cylatra.kernel.icq.packets.flap.LocationServiceReqFlap;
import com.cylatra.kernel.icq.packets.flap.MessagingServiceLimitsReqFlap;
import com.cylatra.kernel.icq.packets.flap.OfflineMessageRequestFlap;
import com.cylatra.kernel.icq.packets.flap.OldStatusChangeFlap;
import com.cylatra.kernel.icq.packets.flap.OnlineInfoReqFlap;
import com.cylatra.kernel.icq.packets.flap.OnlineReadyFlap;
import com.cylatra.kernel.icq.packets.flap.OwnStatusResponseFlap;
import com.cylatra.kernel.icq.packets.flap.PrivacyServiceLimitsReqFlap;
import com.cylatra.kernel.icq.packets.flap.RateLimitsFlap;
import com.cylatra.kernel.icq.packets.flap.RosterRequestFlap;
import com.cylatra.kernel.icq.packets.flap.SearchRequestFlap;
import com.cylatra.kernel.icq.packets.flap.ServiceSupportAckFlap;
import com.cylatra.kernel.icq.packets.flap.SsiActivateFlap;
import com.cylatra.kernel.icq.packets.flap.SsiAddBuddyFlap;
import com.cylatra.kernel.icq.packets.flap.SsiAddGroupFlap;
import com.cylatra.kernel.icq.packets.flap.SsiFinishEditFlap;
import com.cylatra.kernel.icq.packets.flap.SsiLimitsReqFlap;
import com.cylatra.kernel.icq.packets.flap.SsiModifyGroupFlap;
import com.cylatra.kernel.icq.packets.flap.SsiStartEditFlap;
import com.cylatra.kernel.icq.packets.flap.StatusChangeFlap;
import com.cylatra.kernel.icq.packets.tlv.DcInfoTlv;
import com.cylatra.kernel.icq.packets.tlv.IcqMoodTlv;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;
import com.cylatra.uniclient.Client;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * As Client.Listener it learns of disconnects, and as SearchService.Support it runs searches and
 * adds found contacts to the server roster.
 */
class IcqBosProtocol extends IcqProtocol implements Client.Listener, SearchService.Support {
    private final RosterItemReader rosterItemReader = new RosterItemReader();
    private final StatusReader ownStatusReader = new StatusReader();
    private final SimpleMsgParser simpleMsgParser = new SimpleMsgParser();
    private final OnlineStatusReader onlineStatusReader = new OnlineStatusReader();
    /**
     * Filled when an online notice carries the server-relay capability and cleared per uin by the
     * offline notice. sendMessage sends to these uins on channel 2 and to all others on channel 1.
     */
    private final Set<String> uinsWithUtf8Cap = new HashSet<>();
    /**
     * Keyed by server group id. It is built while the roster is read and grown by add(), and
     * getNextFreeID scans both its group ids and its item ids to avoid reuse.
     */
    private final Hashtable<Integer, BuddyGroup> groupIdToGroups = new Hashtable<Integer, BuddyGroup>();
    private final Listener listener;

    /**
     * Set by setCookie, sent once on the AUTH channel and then cleared. If it is still non-null at
     * disconnect, the auth packet never came, and onDisconnected reports an auth failure.
     */
    private byte[] cookie;
    /**
     * Only one search can wait at a time. The metainfo reply reader clears it after each reply.
     */
    @Nullable private volatile SearchService.Observer observer;
    /**
     * Staged by add() and committed only when the SSI edit reply reports status 0x00.
     */
    private ContactDataProvider.Transaction pendingTransaction;
    /**
     * Last text passed to setStatus, null or empty included. responseOwnStatus sends it back to
     * contacts who ask.
     */
    @Nullable private String extStatus;
    /**
     * Stays -1 until StatusReader parses the own uin from an own-info reply. search() does nothing
     * while it is negative.
     */
    private volatile int uin = -1;

    /**
     * Event id registered with client.setPeriodicalEvent. onPeriodical only acts on this id.
     */
    public static final int KEEPALIVE_EVENT_ID = 0;

    /**
     * Bundle keys read from a SearchResult in add() for the buddy value and the auth-required
     * flag.
     */
    public static final String EXTRA_BUDDY_ID = "buddy_uin";
    public static final String EXTRA_AUTH_REQUIRED = "auth_required";

    /**
     * Set once the last roster piece is handled. The own-info reader goes online only when this is
     * true and online is false, so the online sequence runs once until a disconnect resets online.
     */
    private volatile boolean authFinished = false;
    private volatile boolean online = false;

    IcqBosProtocol(final Listener listener) {
        this.listener = listener;

        // The server opens on the AUTH channel. The reply carries the stored cookie, and clearing
        // it marks the handshake as done for onDisconnected.
        mapFlap(Flap.Channel.AUTH, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                client.send(new CookieFlap(IcqBosProtocol.this, cookie));
                cookie = null;
            }
        });

        // The first SNAC step: once the server lists its families, the supported family versions
        // are sent back.
        mapSnack(Snac.Family.GENERIC, Snac.Subtype.SERVER_SUPPORTED_FAMILIES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                client.send(new FamiliesVersionsFlap(IcqBosProtocol.this));
            }
        });

        // Once versions are agreed, the rate limits are requested.
        mapSnack(Snac.Family.GENERIC, Snac.Subtype.SERVER_SERVICES_VERSION_RES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                client.send(new RateLimitsFlap(IcqBosProtocol.this));
            }
        });

        // Once rate limits arrive, every setup request goes out in one batch. Their replies come
        // back as separate SNACs handled by the other readers.
        mapSnack(Snac.Family.GENERIC, Snac.Subtype.RATE_LIMIT_INFO_RES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                client.send(new RosterRequestFlap(IcqBosProtocol.this));
                client.send(new ServiceSupportAckFlap(IcqBosProtocol.this));
                client.send(new OnlineInfoReqFlap(IcqBosProtocol.this));
                client.send(new SsiLimitsReqFlap(IcqBosProtocol.this));
                client.send(new LocationServiceReqFlap(IcqBosProtocol.this));
                client.send(new BuddyListServiceLimitsReqFlap(IcqBosProtocol.this));
                client.send(new MessagingServiceLimitsReqFlap(IcqBosProtocol.this));
                client.send(new PrivacyServiceLimitsReqFlap(IcqBosProtocol.this));
            }
        });

        // The roster may come in several pieces. Each piece is parsed and committed in its own
        // transaction, and lFlag 1 means more follow. Only after the last one are capabilities,
        // ICBM parameters and SSI activation sent, and authFinished set.
        mapSnack(Snac.Family.SERVER_SIDE_INFO, Snac.Subtype.CL_RES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                parseRosterInfo(in);
                boolean hasMore = in.snack.lFlag == 1;

                if (!hasMore) {
                    client.send(new CapabilitiesFlap(IcqBosProtocol.this));
                    client.send(new IcbmParamsFlap(IcqBosProtocol.this));
                    client.send(new SsiActivateFlap(IcqBosProtocol.this));
                    authFinished = true;
                }
            }
        });

        // The reader sets uin before the going-online block, so the offline-message request
        // carries the parsed uin. Own-info replies that come before the last roster piece, or
        // after going online, only update the reader.
        mapSnack(Snac.Family.GENERIC, Snac.Subtype.OWN_INFO_RES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                ownStatusReader.read(in);

                if (authFinished && !online) {
                    client.send(new StatusChangeFlap(IcqBosProtocol.this, 0, new Tlv[] {new DcInfoTlv()}));
                    client.send(new OnlineReadyFlap(IcqBosProtocol.this));
                    client.send(new OfflineMessageRequestFlap(IcqBosProtocol.this, uin));
                    online = true;
                    listener.onAuthFinished();
                }

            }
        });

        // The server value is multiplied by 1000 before use, so 30 gives a period of 30000 for the
        // keepalive event.
        mapSnack(Snac.Family.USAGE_STAT, Snac.Subtype.KEEPALIVE, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                int delay = in.readUnsignedShort() * 1000;
                client.log("Got keepalive delay: " + delay);
                client.setPeriodicalEvent(KEEPALIVE_EVENT_ID, delay);
            }
        });

        // The parser resets message to null on each read. Null or empty text, such as an unknown
        // encoding, is logged nowhere and never forwarded.
        mapSnack(Snac.Family.MESSAGING, Snac.Subtype.MSG_SENT_THROUGH_SERVER, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                simpleMsgParser.read(in);
                String msg = simpleMsgParser.message;

                if (msg != null && !"".equals(msg)) {
                    client.log(String.format("Incoming message from %s: %s", simpleMsgParser.sender, msg));
                    listener.onMessageReceived(msg, simpleMsgParser.sender);
                }
            }
        });

        // Each notice gets its own committed transaction. Noting the UTF-8 capability here decides
        // the channel of later outgoing messages to this uin.
        mapSnack(Snac.Family.BUDDY_LIST_MGMT, Snac.Subtype.USER_ONLINE, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                onlineStatusReader.read(in);
                String uin = onlineStatusReader.uin;

                if (acceptContactUin(uin)) {
                    if (onlineStatusReader.utf8) {
                        uinsWithUtf8Cap.add(uin);
                    }

                    ContactDataProvider.Transaction tx = listener.onContactTransaction();
                    tx.setStatus(uin, onlineStatusReader.status, onlineStatusReader.ext);
                    tx.commit();
                }
            }
        });

        // The body starts with a length-prefixed ASCII uin. Removing it from uinsWithUtf8Cap sends
        // later messages to it on channel 1.
        mapSnack(Snac.Family.BUDDY_LIST_MGMT, Snac.Subtype.USER_OFFLINE, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                String uin = in.readString(in.readByte(), "ASCII");

                if (acceptContactUin(uin)) {
                    uinsWithUtf8Cap.remove(uin);
                    ContactDataProvider.Transaction tx = listener.onContactTransaction();
                    tx.setStatus(uin, Status.OFFLINE, "");
                    tx.commit();
                }
            }
        });

        // The observer is copied to a local first because search() may replace the field
        // meanwhile. It is cleared after any reply, so each search gets one reply and a reply with
        // no observer is dropped.
        mapSnack(Snac.Family.ICQ_EXT, Snac.Subtype.ICQ_EXT_METAINFO_RES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                final SearchService.Observer observer = IcqBosProtocol.this.observer;
                if (observer != null) {
                    new SearchResultReader(observer).read(in);
                }
                IcqBosProtocol.this.observer = null;
            }
        });

        // The byte after the skipped one is the edit status. Any non-zero status leaves the staged
        // contact uncommitted until the next add() replaces it.
        mapSnack(Snac.Family.SERVER_SIDE_INFO, Snac.Subtype.SSI_EDIT_RES, new RawReader() {
            @Override
            public void read(final IcqDataSource in) {
                in.skip(1);
                byte status = in.readByte();
                if (status == 0x00 && pendingTransaction != null) {
                    pendingTransaction.commit();
                    pendingTransaction = null;
                }
            }
        });
    }

    @Override
    protected void onPeriodical(final int eventId) {
        // Other event ids are ignored.
        if (eventId == KEEPALIVE_EVENT_ID) {
            client.send(new KeepAliveFlap(this));
        }
    }

    /**
     * Must be called before the connection opens, because the AUTH reader sends whatever this
     * holds.
     */
    public void setCookie(final byte[] cookie) {
        this.cookie = cookie;
    }

    /**
     * The contact token is used as the uin, both for the capability lookup and as the recipient.
     */
    public void sendMessage(final IcqContact contact, final String msg) {
        if (uinsWithUtf8Cap.contains(contact.getToken())) {
            client.send(new Channel2Message(this, contact.getToken(), msg));
        } else {
            client.send(new Channel1Message(this, contact.getToken(), msg));
        }
    }

    /**
     * A non-empty ext is sent as a mood TLV with an extra old-style status change. Otherwise the
     * status goes with no TLVs. extStatus is stored in both cases.
     */
    public void setStatus(final Status status, final String ext) {
        extStatus = ext;
        if (ext != null && !"".equals(ext)) {
            client.send(new StatusChangeFlap(this, status, new Tlv[] {new IcqMoodTlv(14, ext)}));
            client.send(new OldStatusChangeFlap(this, 14));
        } else {
            client.send(new StatusChangeFlap(this, status, new Tlv[0]));
        }
    }

    /**
     * Called from SimpleMsgParser when a plugin status request arrives, echoing the request id so
     * the asker can match the reply.
     */
    protected void responseOwnStatus(final String to, final long reqId) {
        client.send(new OwnStatusResponseFlap(this, String.valueOf(uin), to, extStatus, reqId));
    }

    @Override
    public boolean canSearchRightNow() {
        return true;
    }

    /**
     * Finishes at once with no request when the own uin is unknown, when the name is the own uin,
     * or when the Listener already knows the token.
     */
    @Override
    public void search(final String name, final SearchService.Observer observer) {
        if (uin < 0 || String.valueOf(uin).equals(name) || listener.onFindToken(name)) {
            observer.notifyFinish();
        } else {
            try {
                SearchRequestFlap request = new SearchRequestFlap(this, uin, name);
                // The observer is set once the request is built and before it goes out, so the
                // reply always finds it. A bad query reports an error and leaves any earlier
                // observer in place.
                this.observer = observer;
                client.send(request);
            } catch (final SearchRequestFlap.BadQueryException e) {
                observer.notifyError(e);
            }
        }
    }

    /**
     * Sends one SSI edit session in order: start, a group add if needed, the buddy add, the
     * group's updated member list, then finish. The staged transaction is committed later by the
     * SSI edit reply reader.
     */
    @Override
    public void add(final SearchResult res, @Nullable final String group) {
        // Taken before the group lookup, so it is not yet in any group's items when a new group id
        // is picked below.
        int id = getNextFreeID();
        String uin = res.getMetainfo(Metainfo.ICQ_UIN);
        // The local contact data is not committed here. It waits for the server's edit
        // acknowledgement (19/14), so it is staged before the first edit goes out.
        pendingTransaction = listener.onContactTransaction();
        if (group != null) {
            pendingTransaction.setGroup(uin, group);
        }
        pendingTransaction.setMetainfo(uin, Metainfo.TOKEN, uin);
        pendingTransaction.setMetainfo(uin, Metainfo.LOGIN, res.getDisplayName());
        pendingTransaction.setMetainfo(uin, Metainfo.AGE, res.getMetainfo(Metainfo.AGE));
        pendingTransaction.setMetainfo(uin, Metainfo.HOME_EMAIL, res.getMetainfo(Metainfo.HOME_EMAIL));
        pendingTransaction.setMetainfo(uin, Metainfo.HOME_PHONE_NO, res.getMetainfo(Metainfo.HOME_PHONE_NO));
        pendingTransaction.setMetainfo(uin, Metainfo.FIRST_NAME, res.getMetainfo(Metainfo.FIRST_NAME));
        pendingTransaction.setMetainfo(uin, Metainfo.LAST_NAME, res.getMetainfo(Metainfo.LAST_NAME));
        client.send(new SsiStartEditFlap(this));

        // A null name matches a group whose name is still null, such as a placeholder made during
        // roster parsing.
        BuddyGroup g = findGroup(group);
        if (g == null) {
            g = new BuddyGroup(group, getNextFreeID());
            groupIdToGroups.put(g.id, g);
            client.log(String.format("Group %s:%d created", g.name, g.id));
            client.send(new SsiAddGroupFlap(this, g.id, g.name));
        }

        // Added before the member array is built, so the group modification includes the new
        // buddy.
        g.items.add(id);

        client.send(new SsiAddBuddyFlap(this,
                                        res.getBundle().getInt(EXTRA_BUDDY_ID, 0),
                                        res.getDisplayName(),
                                        g.id,
                                        id,
                                        res.getBundle().getBoolean(EXTRA_AUTH_REQUIRED, false)));

        // Copies the TreeSet into an int array in ascending order, for example items {7, 3} become
        // [3, 7].
        int[] arr = new int[g.items.size()];
        int i = 0;
        for (final Integer t : g.items) {
            arr[i++] = t;
        }
        // The group name passed here is the one given by the caller and may be null.
        client.send(new SsiModifyGroupFlap(this, group, g.id, arr));
        client.send(new SsiFinishEditFlap(this));
    }

    /**
     * Draws random values in 0..31999 until one is neither a group id nor an item id in any known
     * group, for example 1234 is taken if nothing uses it. The range keeps the short cast
     * positive. The Random is seeded from the current time on each call.
     */
    private int getNextFreeID() {
        final Random random = new Random(System.currentTimeMillis());

        Collection<BuddyGroup> entries = groupIdToGroups.values();
        short id;
        boolean ex;

        do {
            id = (short) random.nextInt(32000);
            ex = false;
            for (final BuddyGroup t : entries) {
                if (t.id == id || t.items.contains((int) id)) {
                    ex = true;
                    break;
                }
            }
        } while (ex);

        return id;
    }

    /**
     * Linear scan with a null-safe name compare. It returns the first match in Hashtable order, or
     * null.
     */
    private BuddyGroup findGroup(final String name) {
        BuddyGroup g = null;
        for (final BuddyGroup t : groupIdToGroups.values()) {
            if (t.name == null ? name == null : t.name.equals(name)) {
                g = t;
                break;
            }
        }
        return g;
    }

    /**
     * Close-session goes out before the socket closes, so the server sees a clean logout.
     */
    public void processDisconnect() {
        client.send(new CloseSessionFlap(this));
        client.disconnect();
    }

    /**
     * Nothing to do here, because the login chain starts from the server's first AUTH-channel
     * packet.
     */
    @Override
    public void onConnected(final Client c) {

    }

    /**
     * A cookie that was never sent marks the disconnect as an auth failure, and any other
     * disconnect is reported as a plain disconnect.
     */
    @Override
    public void onDisconnected(final Client c, final boolean byError) {
        online = false;
        if (cookie != null) {
            listener.onAuthFailed();
        } else {
            listener.onDisconnected();
        }
    }

    /**
     * A roster piece is a version byte, an item count, then that many items. The reader's
     * transaction is set only for the loop and then committed once for the whole piece.
     */
    private void parseRosterInfo(final IcqDataSource in) {
        byte version = in.readByte(); // ssi version
        int itemCount = in.readUnsignedShort();
        client.log(String.format("Got %d contact items (version %x)", itemCount, version));

        ContactDataProvider.Transaction tx = listener.onContactTransaction();
        rosterItemReader.transaction = tx;

        for (int i = 0; i < itemCount; i++) {
            rosterItemReader.read(in);
        }
        rosterItemReader.transaction = null;
        tx.commit();
    }

    /**
     * Drops one fixed uin from roster, online and offline handling.
     */
    private boolean acceptContactUin(final String uin) {
        return !"12211".equals(uin);
    }

    /**
     * items holds the item ids in the group, which getNextFreeID avoids. A group with a null name
     * is a placeholder for a group id seen before its group item.
     */
    private class BuddyGroup {
        public final SortedSet<Integer> items = new TreeSet<Integer>();
        // Buddies read before the group's own item; they get its name when it comes.
        public final Set<String> waiting = new HashSet<String>();
        public final String name;
        public final int id;

        private BuddyGroup(String name, int id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Hash is the group id alone.
         */
        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * Reads one roster item. The TLV handlers fill nick, phone and email, and transaction must be
     * set by parseRosterInfo before read is called.
     */
    private class RosterItemReader extends TlvReader {
        String nick;
        String phone;
        String email;
        ContactDataProvider.Transaction transaction;

        public RosterItemReader() {
            // Each mapped TLV type sets one field from its whole payload as UTF-8.
            map(0x0137, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    email = in.readWholeUtf8String();
                }
            });
            map(0x013A, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    phone = in.readWholeUtf8String();
                }
            });
            map(0x0131, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    nick = in.readWholeUtf8String();
                }
            });
        }

        @Override
        public void read(final IcqDataSource in) {
            // Item layout is a name string, group id, item id, item type and the TLV tail length.
            // For a group item the name string is the group name. The fields are reset so values
            // from the previous item do not carry over.
            String uin = in.readUtf8String();
            nick = null;
            phone = null;
            email = null;
            final int groupId = in.readShort();
            final int itemId = in.readShort();
            final int flagType = in.readShort();
            final int tlvsTail = in.readUnsignedShort();

            // The tail is acquired for every item type and released at the end. Items of other
            // types are passed over without reading their TLVs.
            in.acquire(tlvsTail);

            // A buddy whose group item has not come yet waits in a group without a name.
            if (flagType == 0x0000 && acceptContactUin(uin)) {
                super.read(in);

                BuddyGroup g = groupIdToGroups.get(groupId);
                if (g == null) {
                    g = new BuddyGroup(null, groupId);
                    groupIdToGroups.put(groupId, g);
                }
                String group = g.name;
                // Recording the item id keeps getNextFreeID from handing it out again.
                g.items.add(itemId);

                client.log(String.format("Got buddy %s, screenname:%s, group: %s, phone:%s, email:%s",
                                          uin, nick, group, phone, email));

                if (group != null) {
                    transaction.setGroup(uin, group);
                } else {
                    g.waiting.add(uin);
                }
                // Fields whose TLV was absent stay null and are passed as null.
                transaction.setMetainfo(uin, Metainfo.ICQ_UIN, uin);
                transaction.setMetainfo(uin, Metainfo.HOME_EMAIL, email);
                transaction.setMetainfo(uin, Metainfo.HOME_PHONE_NO, phone);
                transaction.setMetainfo(uin, Metainfo.LOGIN, nick);
            } else if (flagType == 0x0001) {
                client.log(String.format("Got group %s, id:%x", uin, groupId));
                BuddyGroup g = new BuddyGroup(uin, groupId);
                BuddyGroup early = groupIdToGroups.put(groupId, g);
                if (early != null && early.name == null) {
                    g.items.addAll(early.items);
                    for (final String buddy : early.waiting) {
                        transaction.setGroup(buddy, uin);
                    }
                }
            }

            in.release();
        }
    }

    /**
     * Reads only the length-prefixed uin at the start of the own-info body, and only while uin is
     * not positive. A non-numeric value is logged and leaves uin unchanged.
     */
    private class StatusReader extends TlvReader {
        @Override
        public void read(final IcqDataSource in) {
            if (uin <= 0) {
                try {
                    uin = Integer.parseInt(in.readString(in.readByte(), "ASCII"));
                    client.log("Got own uin: " + uin);
                } catch (final NumberFormatException ex) {
                    client.log(ex);
                }
            }
        }
    }

    /**
     * The public fields hold the result of the last read and are reset at its start, so a notice
     * without TLV 0x06 reports ONLINE with no ext text.
     */
    private class OnlineStatusReader extends TlvReader {
        public Status status;
        public String ext;
        public String uin;
        public boolean utf8;

        /**
         * Only the low 16 bits count: 0x0000 is ONLINE, 0x0001 and 0x0010 are AWAY, and anything
         * else is ONLINE. For example 0x00010010 masks to 0x0010 and gives AWAY.
         */
        private Status mapStatusCode(final int c) {
            final int code = c & 0xFFFF;
            switch (code) {
                case 0x0000:
                    return Status.ONLINE;
                case 0x0001:
                case 0x0010:
                    return Status.AWAY;
            }
            return Status.ONLINE;
        }

        @Override
        public void read(final IcqDataSource in) {
            status = Status.ONLINE;
            ext = "";
            utf8 = false;
            // After the uin, two shorts are skipped before the TLV block.
            uin = in.readString(in.readByte(), "ASCII");
            in.readShort();
            in.readShort();

            super.read(in);
        }

        public OnlineStatusReader() {
            map(0x0006, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    int status = in.readInt();
                    OnlineStatusReader.this.status = mapStatusCode(status);
                    client.log(String.format("Got status for %s: %s (%x)",
                                              uin, OnlineStatusReader.this.status.name(), status));
                }
            });

            // TLV 0x1D is a list of entries: a type short, a flag byte, a length byte, then data.
            // For type 0x0002 the data holds a length-prefixed UTF-8 text read inside the acquired
            // window. Other types are skipped by their length, and the loop stops with fewer than
            // 2 bytes left.
            map(0x001D, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    while (in.available() > 1) {
                        switch (in.readShort()) {
                            case 0x0002: // ext status
                                in.readByte(); // alert
                                in.acquire(in.readByte() & 0xFF); //status
                                ext = in.readString(in.readUnsignedShort(), "UTF-8");
                                client.log(String.format("Got ext status for %s: %s",
                                                          uin, ext));
                                in.release();
                                break;
                            default: {
                                in.readByte();
                                in.skip(in.readByte());
                                break;
                            }
                        }
                    }
                }
            });

            // TLV 0x0D is a run of 16-byte capability GUIDs. utf8 is set if any one matches
            // SERVER_RELAY, and a trailing fragment under 16 bytes is not read.
            map(0x000D, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    byte[] buf = new byte[16];
                    while (in.available() >= 16) {
                        in.readBytes(buf);
                        if (Arrays.equals(GUID.SERVER_RELAY, buf)) {
                            client.log("Got UTF8 capability for " + uin);
                            utf8 = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Parses an incoming message header (request id, channel, length-prefixed sender, two skipped
     * shorts) and then its TLVs. message is set only by the 0x0101 handler or the 0x2711 handler.
     */
    private class SimpleMsgParser extends TlvReader {
        private String message;
        private short channel;
        private String sender;
        private long reqId;

        private byte[] capability;

        @Override
        public void read(final IcqDataSource in) {
            capability = null;
            message = null;
            reqId = in.readLong();
            channel = in.readShort();
            sender = in.readString(in.readByte(), "UTF-8");
            in.readShort();
            in.readUnsignedShort();

            super.read(in);
        }

        /**
         * Runs inside the 0x2711 handler, so multi-byte values here are read little-endian. The
         * content length is checked against the remaining bytes before the read. Content without
         * the response marker is treated as a request and answered with the own status.
         */
        private void parsePluginMsg(final IcqDataSource in) {
            in.acquire(in.readUnsignedShort()); //total length

            byte[] guid = in.readBytes(16); //plugin guid

            in.release();

            if (Arrays.equals(guid, GUID.X_STATUS_MSG)) {
                in.skip(4); //command id
                final int contentLen = in.readInt();
                if (contentLen < 0 || contentLen > in.available()) {
                    return;
                }
                final String content = in.readString(contentLen, "UTF-8");
                client.log("Got xml plugin message: " + content);

                //not a response: reply with own status
                if (!content.contains("<NR><RES>")) {
                    responseOwnStatus(sender, reqId);
                    message = null;
                }
            }
        }

        /**
         * 0x0000 maps to windows-1251 and 0x0002 to UTF-16. Every other code falls back to UTF-8.
         */
        private String mapEncoding(final short code) {
            switch (code) {
                case 0x0000:
                    return "windows-1251";
                case 0x0002:
                    return "UTF-16";
            }
            return "UTF-8";
        }

        public SimpleMsgParser() {
            // TLV 0x0002 holds nested TLVs, parsed with the same map so an inner 0x0101 is found.
            map(0x0002, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    SimpleMsgParser.super.read(in);
                }
            });

            // The text fills the rest of the TLV after the charset short and its sub code.
            map(0x0101, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    String encoding = mapEncoding(in.readShort());
                    in.readShort(); // encoding sub code

                    message = in.readString(in.available(), encoding);
                }
            });

            // Only channel 2 messages are parsed here. The 26 bytes are 2 for the type, 8 for the
            // cookie and 16 for the capability, and nested TLVs, 0x2711 among them, follow.
            // capability is stored for the 0x2711 handler.
            map(0x0005, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    if (channel == 2 && in.available() > 26) {
                        in.readShort(); //msg type
                        in.skip(8); //cookie
                        capability = in.readBytes(16); //uuid
                        SimpleMsgParser.super.read(in);
                    }
                }
            });

            map(0x2711, new RawReader() {
                @Override
                public void read(final IcqDataSource in) {
                    // The payload inside TLV 0x2711 is little-endian, unlike the rest of the
                    // packet. The old order is put back on every way out.
                    ByteOrder oldOrder = in.order(ByteOrder.LITTLE_ENDIAN);

                    // capability is null unless a channel 2 TLV 0x0005 set it first, so the check
                    // fails and nothing is read.
                    if (Arrays.equals(GUID.SERVER_RELAY, capability)) { //server relay
                        in.acquire(in.readUnsignedShort()); //TLV(0x2711) length
                        in.skip(2); //generic message header

                        // These 16 bytes must all be zero for the relay header to be read further.
                        // Any non-zero byte aborts the parse.
                        for (int i = 0; i < 16; i++) {
                            if (in.readByte() != 0) {
                                in.release();
                                in.order(oldOrder);
                                return;
                            }
                        }

                        in.release(); //moved to the data cursor position

                        // Skips a second header whose own length prefix gives its size.
                        in.skip(in.readUnsignedShort()); //TLV(0x2711) data length

                        final byte msgType = in.readByte(); //msg type
                        in.readByte(); //msg flags
                        in.readShort(); //message status

                        in.readShort(); //message priority

                        final int messageLen = in.readUnsignedShort();
                        // The length counts a terminating byte, so 6 reads 5 text bytes and skips
                        // 1. A length of 0 gives empty text but still skips one byte.
                        final byte[] bytes = messageLen >= 1 ? in.readBytes(messageLen - 1) : new byte[0];
                        in.skip(1); //end of message

                        // windows-1251 stays in force unless a matching capability string follows
                        // the colors.
                        String encoding = "windows-1251";

                        // Types 0x00 and 0x01 carry two colors and an optional length-prefixed
                        // capability string. Type 0x1a is a plugin message, and any other type is
                        // decoded with the default encoding.
                        switch (msgType) {
                            case 0x01:
                            case 0x00:
                                in.readInt(); //background color
                                in.readInt(); //foreground color

                                //has multichar
                                if (in.available() >= 4) {
                                    final int guidLen = in.readInt();
                                    if (guidLen >= 0 && guidLen <= in.available()) {
                                        final String guid = in.readString(guidLen, "UTF-8");

                                        // Only this exact capability string switches decoding to
                                        // UTF-8.
                                        if ("{0946134E-4C7F-11D1-8222-444553540000}".equals(guid)) {
                                            encoding = "UTF-8";
                                        }
                                    }
                                }

                                break;
                            case 0x1a: //plugin
                                parsePluginMsg(in);
                                break;
                        }

                        // An unsupported encoding yields null, which the message reader drops.
                        try {
                            message = new String(bytes, encoding);
                        } catch (final UnsupportedEncodingException e) {
                            message = null;
                        }
                    }
                    in.order(oldOrder);
                }
            });
        }
    }

    /**
     * Callbacks to the owner. onContactTransaction must return a fresh transaction each time,
     * which this class commits itself. onFindToken returning true stops a search for a contact
     * already known.
     */
    public static interface Listener {
        void onAuthFinished();

        void onAuthFailed();

        ContactDataProvider.Transaction onContactTransaction();

        boolean onFindToken(String token);

        void onDisconnected();

        void onMessageReceived(String msg, String sender);
    }
}
