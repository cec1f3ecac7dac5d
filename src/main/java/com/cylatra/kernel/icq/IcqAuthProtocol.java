/*
 * Runs the login-server half of an ICQ sign-in. It connects, answers the server hello, trades an
 * MD5 key for a login request, then collects an auth cookie and a BOS address from the login
 * reply. Readers registered in the constructor drive each step as packets arrive, and they share
 * uin, password, authCookie and bosHost through fields that processConnect sets or clears first.
 * The result is reported only when the connection closes: onDisconnected calls onAuthSuccess if
 * both the cookie and the host were collected, and onAuthFailed otherwise.
 */
package com.cylatra.kernel.icq;

import com.cylatra.kernel.icq.packets.flap.AuthStartFlap;
import com.cylatra.kernel.icq.packets.flap.CloseSessionFlap;
import com.cylatra.kernel.icq.packets.flap.Md5AuthRequestFlap;
import com.cylatra.kernel.icq.packets.flap.Md5AuthStartFlap;
import com.cylatra.uniclient.Client;

class IcqAuthProtocol extends IcqProtocol implements Client.Listener {

    private static final String HOST = "login.icq.com";

    private static final int PORT = 5190;

    private String uin;

    private String password;

    private byte[] authCookie;

    private String bosHost;

    /**
     * This value is only meaningful once bosHost has been set.
     */
    private int bosPort;

    private final Listener listener;

    IcqAuthProtocol(Listener listener) {
        this.listener = listener;

        // AUTH-channel frames carry the server hello. This reader does not read the payload; it
        // sends both replies back to back.
        mapFlap(Flap.Channel.AUTH, new RawReader() {
            @Override
            public void read(IcqDataSource source) {
                // Answer the server's hello with ours
                getClient().send(new AuthStartFlap(IcqAuthProtocol.this));

                // And start the MD5 login by asking for the password key
                getClient().send(new Md5AuthStartFlap(IcqAuthProtocol.this, uin));
            }
        });

        // MD5 key response: send the login request
        mapSnack(Snac.Family.AUTH, Snac.Subtype.MD5_AUTH_KEY_RES,
                new AuthResponseReader());

        // Login reply on success: auth cookie
        mapTlv(Snac.Family.AUTH, Snac.Subtype.LOGIN_RES, Tlv.Type.AUTH_COOKIE, new AuthCookieReader());

        // Login reply on success: address of the BOS server
        mapTlv(Snac.Family.AUTH, Snac.Subtype.LOGIN_RES, Tlv.Type.RECONNECT_ADDRESS, new ReconnectAddressReader());

        // Login reply on failure: error description url
        mapTlv(Snac.Family.AUTH, Snac.Subtype.LOGIN_RES, Tlv.Type.ERRORDESCRIPTIONURL, new RawReader() {
            @Override
            public void read(IcqDataSource source) {
                // The whole TLV is taken as the URL. After disconnecting, onDisconnected reports
                // failure unless a cookie and address were already stored.
                String url = source.readString(source.available(), "UTF-8");
                getClient().log("Got error description url: " + url);
                getClient().disconnect();
            }
        });
    }

    /**
     * Nothing happens on connect, because the exchange starts from the server hello that arrives
     * on the AUTH channel.
     */
    @Override
    public void onConnected(Client client) {

    }

    @Override
    public void onDisconnected(Client client, boolean byError) {
        if (bosHost != null && authCookie != null) {
            listener.onAuthSuccess(authCookie, bosHost, bosPort);
            getClient().log("Auth success");
        } else {
            listener.onAuthFailed();
            getClient().log("Auth failed");
        }
    }

    /**
     * Credentials are stored first because the readers use them once the server answers. A missing
     * or empty host, or a port of 0, means the default login server.
     */
    public void processConnect(String uin, String password, String host, int port) {
        this.uin = uin;
        this.password = password;
        // These are cleared so that a cookie or address left over from an earlier attempt cannot
        // make onDisconnected report success.
        authCookie = null;
        bosHost = null;
        getClient().connect(host == null || host.length() == 0 ? HOST : host, port > 0 ? port : PORT, 0L);
    }

    public void processDisconnect() {
        Client client = getClient();
        // When the client is already down, nothing is sent or closed, so a second call has no
        // effect.
        if (client.connected()) {
            client.send(new CloseSessionFlap(IcqAuthProtocol.this));
            client.disconnect();
        }
    }

    private class AuthResponseReader implements RawReader {

        @Override
        public void read(IcqDataSource source) {
            // The key is length-prefixed. For example, the bytes 00 0A are followed by ten key
            // bytes.
            int len = source.readUnsignedShort();
            byte[] key = source.readBytes(len);
            getClient().send(new Md5AuthRequestFlap(IcqAuthProtocol.this, key, uin, password));
        }
    }

    private class AuthCookieReader implements RawReader {

        @Override
        public void read(IcqDataSource source) {
            getClient().log("Want some cookie? I have one!");
            // All bytes left in the TLV are taken as the cookie.
            authCookie = source.readBytes(source.available());
            // The auth connection is closed as soon as the cookie arrives. The outcome is then
            // decided in onDisconnected from whichever fields are set.
            processDisconnect();
        }
    }

    private class ReconnectAddressReader implements RawReader {

        @Override
        public void read(IcqDataSource source) {
            // Only the first address is kept, until processConnect clears bosHost.
            if (bosHost == null) {
                // The value is expected as host:port, decoded with the platform charset. For
                // example, "host:5190" gives bosHost "host" and bosPort 5190.
                String[] tokens = new String(source.readBytes(source.available())).split(":");
                try {
                    bosHost = tokens[0];
                    bosPort = Integer.parseInt(tokens[1]);
                    getClient().log("Got reconnect address");
                } catch (Exception ex) {
                    getClient().log(ex);
                    processDisconnect();
                }
            }
        }
    }

    /**
     * Exactly one of these two methods is called each time the auth connection reports a
     * disconnect.
     */
    public interface Listener {
        void onAuthSuccess(byte[] authCookie, String bosHost, int bosPort);

        void onAuthFailed();
    }
}
