/*
 * Parses a search reply carried in TLV type 1. The constructor registers a reader for that type.
 * The reader switches the source to little-endian, checks a metainfo type and subtype, then calls
 * parseFoundUserInfo. parseFoundUserInfo fills a SearchResult obtained from the observer with the
 * UIN, login, names, email, auth flag and age. A BadResultException is reported through
 * observer.notifyError, and notifyFinish runs only after every field has been read. The source's
 * previous byte order is restored on every exit from the type-1 reader.
 */
package com.cylatra.kernel.icq;

import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;

import java.nio.ByteOrder;

public class SearchResultReader extends TlvReader {

    /**
     * Supplies the SearchResult to fill and receives both the finish and the error notifications.
     */
    private final SearchService.Observer observer;

    public SearchResultReader(SearchService.Observer obs) {
        observer = obs;
        map(1, new RawReader() {
            @Override
            public void read(IcqDataSource source) {
                // Every multi-byte field below is read little-endian, including those in
                // parseFoundUserInfo; the old order is kept so finally can put it back for the
                // enclosing readers.
                ByteOrder oldOrder = source.order(ByteOrder.LITTLE_ENDIAN);
                try {
                    // The 6 bytes before the metainfo type and the 2 bytes before the subtype are
                    // skipped unread.
                    source.skip(6);
                    short metainfoType = source.readShort();
                    if (metainfoType != 0x07da)
                        throw new BadResultException(String.format("%x is not a search metainfo", metainfoType));
                    source.skip(2);
                    short subtypeId = source.readShort();
                    if (subtypeId != 0x01ae)
                        throw new BadResultException(String.format("%x is not a search subtype", subtypeId));
                    parseFoundUserInfo(source);
                } catch (BadResultException ex) {
                    // Only BadResultException is caught here; it becomes an error callback, and no
                    // notifyFinish follows it.
                    observer.notifyError(ex);
                } finally {
                    source.order(oldOrder);
                }
            }
        });
    }

    /**
     * Assumes the source is already little-endian and positioned right after the subtype; a
     * leading byte other than 0x0a aborts before any SearchResult is obtained.
     */
    private void parseFoundUserInfo(IcqDataSource source) throws BadResultException {
        if (source.readByte() != 0xa)
            throw new BadResultException("Strange rule violates");

        source.skip(2);
        SearchResult result = observer.obtainSearchResult();
        int buddyUin = source.readInt();
        result.putMetainfo(Metainfo.ICQ_UIN, String.valueOf(buddyUin));

        // Each string is an unsigned 16-bit length followed by that many Cp1251 bytes, so a length
        // of 0 gives an empty string.
        String login = source.readString(source.readUnsignedShort(), "Cp1251");
        result.putMetainfo(Metainfo.LOGIN, login);

        String firstName = source.readString(source.readUnsignedShort(), "Cp1251");
        result.putMetainfo(Metainfo.FIRST_NAME, firstName);

        String lastName = source.readString(source.readUnsignedShort(), "Cp1251");
        result.putMetainfo(Metainfo.LAST_NAME, lastName);

        String email = source.readString(source.readUnsignedShort(), "Cp1251");
        result.putMetainfo(Metainfo.HOME_EMAIL, email);

        // Any nonzero byte counts as auth required; the UIN is stored a second time, as an int
        // extra.
        result.getBundle().putBoolean(IcqBosProtocol.EXTRA_AUTH_REQUIRED, source.readByte() != 0);
        result.getBundle().putInt(IcqBosProtocol.EXTRA_BUDDY_ID, buddyUin);

        // Three bytes between the auth flag and the age are skipped.
        source.skip(2);
        source.skip(1);

        int age = source.readUnsignedShort();
        result.putMetainfo(Metainfo.AGE, String.valueOf(age));

        observer.notifyFinish();
    }

    private class BadResultException extends Exception {
        private BadResultException(String detailMessage) {
            super(detailMessage);
        }

        private BadResultException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        private BadResultException(Throwable throwable) {
            super(throwable);
        }
    }
}
