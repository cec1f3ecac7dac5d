/*
 * Chooses an IMS icon by the IMS's display name and online flag, and a small status icon for a
 * contact by its IMS name and whether its status is offline. Both methods load the chosen drawable
 * through the Resources passed in, so a ResourcesWrapper there applies the current skin's
 * replacements. Any name not listed throws IllegalArgumentException.
 */
package com.cylatra.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cylatra.R;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.Status;

import org.jetbrains.annotations.NotNull;

public class ResourceLocator {

    /**
     * Uses the IMS's login state as the online flag; the other overload lets a caller force it, as
     * ImsToggle does with true.
     */
    public static @NotNull Drawable getImsIcon( IMS ims, Resources resources) {
        return getImsIcon( ims, resources, ims.isLoggedIn());
    }

    public static @NotNull Drawable getImsIcon( IMS ims, Resources resources, boolean online) {

        int drawableId;

        // Names must match exactly, case included; for example "Jabber/XMPP" with online false
        // picks the jabber_off drawable.
        String name = ims.getName().toString();

        if ( name.equals( "Jabber/XMPP")) {
            drawableId = online ? R.drawable.jabber : R.drawable.jabber_off;
        } else if ( name.equals( "ICQ")) {
            drawableId = online ? R.drawable.icq : R.drawable.icq_off;
        } else if ( name.equals( "Gtalk")) {
            drawableId = online ? R.drawable.gtalk : R.drawable.gtalk_off;
        } else if ( name.equals( "Vkontakte")) {
            drawableId = online ? R.drawable.vk_on : R.drawable.vk_off;
        } else if ( name.equals( "Facebook")) {
            drawableId = online ? R.drawable.facebook_on : R.drawable.facebook_off;
        } else
            throw new IllegalArgumentException( "Unknown IMS");

        return resources.getDrawable( drawableId);
    }

    public static @NotNull Drawable getContactStatusIcon( Contact contact, Resources resources) {

        IMS ims = contact.getIMS();

        int drawableId;

        String name = ims.getName().toString();

        // Any status type other than OFFLINE counts as online here.
        boolean onLine = contact.getStatus().getType() != Status.Type.OFFLINE;

        if ( "Jabber/XMPP".equals( name)) {
            drawableId = onLine ? R.drawable.small_jabber_on : R.drawable.small_jabber_off;
        } else if ( "Gtalk".equals( name)) {
            drawableId = onLine ? R.drawable.small_gtalk_on : R.drawable.small_gtalk_off;
        } else if ( name.equals( "ICQ")) {
            drawableId = onLine ? R.drawable.small_icq_on : R.drawable.small_icq_off;
        } else if ( name.equals( "Vkontakte")) {
            drawableId = onLine ? R.drawable.small_vk_on : R.drawable.small_vk_off;
        } else if ( name.endsWith( "Facebook")) {
            drawableId = onLine ? R.drawable.small_facebook_on : R.drawable.small_facebook_off;
        } else
            throw new IllegalArgumentException( "Unknown IMS");

        return resources.getDrawable( drawableId);

    }

}
