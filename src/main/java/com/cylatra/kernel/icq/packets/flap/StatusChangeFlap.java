package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.StatusChangeTlv;
import com.cylatra.service.enums.Status;

/*
FLAP
    BYTE	0x2a
    BYTE	0x02
    WORD	id
    WORD	length (depends on status message length)

SNAC
    WORD	family
    WORD	subtype
    WORD	flags
    DWORD	id

    TLV(6)
	WORD	user status
	WORD	invisibility (255)
    TLV(C)
	DWORD	ip
	WORD	port (?)
	BYTE	0x03
	BYTE	0x00
	WORD	tcp version
	DWORD	cookie (0)
	WORD	0x0000
	WORD	0x0050
	WORD	0x0003
	DWORD	timestamp
	DWORD	timestamp
	DWORD	0x0000
	DWORD	webport(0)
    TLV(1D)
	WORD	0x09bf (instead of 0x0002 for statuses with ext. status msg)
	BYTE	0x08
	BYTE	0x01
	BYTE	0x02
	BYTE	flags (0x13 for http status, 0x01 for regular, 0x05 for FFC)
                      (0x13 also from trillibit)
	BYTE	status (temporarily overrides previous status)
		0x00 = normal
		0x01 = n/a
		0x03 = occupied
		0x05 = dnd
		0x21 = FFC
	TLV(E) Ext. status msg (optional, incl. if present):
	    WORD	length
	    BYTE	00
                        Status text. Specifically this is the character count +NULL term
	    VAR		status message
	    TLV(6) Unknown TLV, only present on change to an empty away message
		BYTE	00
		BYTE	00
 */
/**
 * Sends self status update to server.
 */
public class StatusChangeFlap extends Flap {

    /**
     * These status values are the words sent in the status TLV. STATUS_OFFLINE is the only value
     * that is not a single flag bit.
     */
    public static final int STATUS_ONLINE = 0x0000;
    public static final int STATUS_INVISIBLE = 0x0100;
    public static final int STATUS_AWAY = 0x0001;
    public static final int STATUS_NA = 0x0004;
    public static final int STATUS_OCCUPIED = 0x0010;
    public static final int STATUS_DND = 0x0002;
    public static final int STATUS_FREE4CHAT = 0x0020;
    public static final int STATUS_OFFLINE = 0x8888;

    public StatusChangeFlap(IcqProtocol protocol, int status, Tlv... tlvs) {
        // Family 1, subtype 0x1E. The int 30 is the same subtype in decimal.
        super(protocol, Channel.DATA, Snac.Family.GENERIC, Snac.Subtype.STATUS_SET, 30, arrayWithStatusChangeTlv(tlvs, status));
    }

    public StatusChangeFlap(IcqProtocol protocol, Status status, Tlv... tlvs) {
        super(protocol, Channel.DATA, Snac.Family.GENERIC, Snac.Subtype.STATUS_SET, 30, arrayWithStatusChangeTlv(tlvs, convertFromStatusEnum(status)));
    }

    /**
     * Returns a new array: the given TLVs in order, followed by the status TLV. The caller's array
     * is left unchanged.
     */
    private static Tlv[] arrayWithStatusChangeTlv(Tlv[] tlvs, int status) {
        Tlv[] newSet = new Tlv[tlvs.length + 1];

        System.arraycopy(tlvs, 0, newSet, 0, tlvs.length);
        // The status TLV always goes last. With no extra TLVs, it is the only element.
        newSet[tlvs.length] = new StatusChangeTlv(status);

        return newSet;
    }

    /**
     * Only OFFLINE, READY_TO_TALK and AWAY are mapped. Any other Status returns 0, which is the
     * same as STATUS_ONLINE.
     */
    public static int convertFromStatusEnum(Status status) {
       int i = 0;
        switch (status) {
            case OFFLINE:
                i = StatusChangeFlap.STATUS_OFFLINE;
                break;
            case READY_TO_TALK:
                i = StatusChangeFlap.STATUS_FREE4CHAT;
                break;
            case AWAY:
                i = StatusChangeFlap.STATUS_AWAY;
                break;
        }
        return i;
    }
    }
