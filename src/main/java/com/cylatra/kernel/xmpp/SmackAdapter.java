package com.cylatra.kernel.xmpp;

import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Provides adapting between Tornado's entities and Smack's ones
 */
class SmackAdapter {
  private SmackAdapter() {
  }

  /**
   * Perform parsing vCard to metainfo. Measures used to ensure filling metadata even is particular fields not exist
   * @param vCard card to parse
   * @param observer parse destination
   */
  public static void parseVCard(final VCard vCard, @NotNull final VCardParseObserver observer) {
    final VCardParseObserver safeObserver = new SafeVCardObserver(observer);

    safeObserver.onMetainfo(Metainfo.FIRST_NAME, vCard.getFirstName());
    safeObserver.onMetainfo(Metainfo.LAST_NAME, vCard.getLastName());
    safeObserver.onMetainfo(Metainfo.HOME_EMAIL, vCard.getEmailHome());
    safeObserver.onMetainfo(Metainfo.WORK_EMAIL, vCard.getEmailWork());
    safeObserver.onMetainfo(Metainfo.LOGIN, vCard.getNickName());

    String[] phoneTypes = {"VOICE", "", "PAGER", "MSG", "CELL", "VIDEO", "", "MODEM", "", "", "PREF"};
    for(String phoneType: phoneTypes) {
      safeObserver.onMetainfo(Metainfo.HOME_PHONE_NO, vCard.getPhoneHome(phoneType));
      safeObserver.onMetainfo(Metainfo.WORK_PHONE_NO, vCard.getPhoneWork(phoneType));
    }

    safeObserver.onAvatar(vCard.getAvatar());
  }

  /**
   * Perform adapting of Tornado's status to Smack's presence
   * @param status status to convert
   * @param statusExt status text
   * @return presence
   */
  public static Presence convertToPresence(final Status status, final String statusExt) {
    Presence presence = new Presence(Presence.Type.available);

    switch(status) {
      case ONLINE:
        presence.setMode(Presence.Mode.available);
        break;
      case READY_TO_TALK:
        presence.setMode(Presence.Mode.chat);
        break;
      case AWAY:
        presence.setMode(Presence.Mode.away);
        break;
      default:
        presence.setMode(Presence.Mode.available);
    }

    presence.setStatus(statusExt);

    return presence;
  }

  /**
   * Perform adapting of Smack's presence to Tornado's status
   *
   * @param presence presence to convert
   * @return tornado's status
   */
  public static Status convertFromPresence(final Presence presence) {
    return presence == null ? Status.OFFLINE : presence.isAway() ? Status.AWAY :
                        !presence.isAvailable() ? Status.OFFLINE : Status.ONLINE;
  }

  public static ProxyInfo.ProxyType convertToProxyType(final String proxyType) {
    return proxyType.equals("http") ? ProxyInfo.ProxyType.HTTP :
                proxyType.equals("socks4") ? ProxyInfo.ProxyType.SOCKS4 :
                        proxyType.equals("socks5") ? ProxyInfo.ProxyType.SOCKS5 :
                                ProxyInfo.ProxyType.NONE;
  }

  public static ImsError convertFromConnectionException(final Exception ex) {
    if(ex instanceof XMPPException) {
      final XMPPError error = ((XMPPException) ex).getXMPPError();
      if(error != null && error.getType() == XMPPError.Type.AUTH || String.valueOf(ex.getMessage()).startsWith("SASL authentication"))
        return ImsError.WRONG_PASSWORD;
    }

    return ImsError.DISCONNECTED;
  }

  /**
   * Interface to use by {@link SmackAdapter#parseVCard(org.jivesoftware.smackx.packet.VCard , SmackAdapter.VCardParseObserver)}
   */
  public interface VCardParseObserver {
    /**
     * Called on metainfo receiving
     * @param metainfoKey key
     * @param metainfoValue value
     */
    public void onMetainfo(Metainfo metainfoKey, String metainfoValue);

    /**
     * Called on avatar byte-array loaded or in other cases
     * @param avatar avatar byte-array or NULL (if no avatar)
     */
    public void onAvatar(@Nullable byte[] avatar);
  }

  /**
   * Observer that ignores null and empty metainfo values
   */
  private static class SafeVCardObserver implements VCardParseObserver {
    @NotNull
    private final VCardParseObserver wrapped;

    /**
     * Constructor
     * @param wrapped observer to delegate to
     */
    private SafeVCardObserver(@NotNull final VCardParseObserver wrapped) {
      this.wrapped = wrapped;
    }

    @Override
    public void onMetainfo(Metainfo metainfoKey, String metainfoValue) {
      if(metainfoValue != null && !"".equals(metainfoValue) && metainfoKey != null)
        wrapped.onMetainfo(metainfoKey, metainfoValue);
    }

    @Override
    public void onAvatar(@Nullable byte[] avatar) {
      wrapped.onAvatar(avatar);
    }
  }
}
