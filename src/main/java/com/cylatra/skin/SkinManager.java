/*
 * Builds a fixed, ordered list of skins and tracks which one is current, persisting it as its list
 * index in preferences. The constructor fills the list, then restores the saved index, so the
 * preference is read only after the list exists. Changing the current skin notifies every
 * registered Listener, which is how skin-dependent code such as SkinnableActivity can learn of the
 * change.
 */
package com.cylatra.skin;

import android.content.Context;

import com.cylatra.R;
import com.cylatra.kernel.Preferences;
import com.cylatra.util.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

public class SkinManager extends EventDispatcher< SkinManager.Listener> {

    public interface Listener {
        public void onSkinChanged( SkinManager manager);
    }

    /**
     * Order matters: a skin's position here is the id stored in preferences and used by
     * getCurrentSkinId and setCurrentSkin(int).
     */
    private List< Skin> skins = new ArrayList< Skin>();

    /**
     * Holds the same object as one entry of skins; identity, not content, decides whether it
     * changed.
     */
    private Skin currentSkin;

    public SkinManager( Context context) {
        prepareSkins();
        loadLastCurrentSkin( context);
    }

    /**
     * Index 0 has no replacements and is the default; index 1 swaps in grey resources; index 2
     * swaps in dark ones.
     */
    private void prepareSkins() {
        Skin skin = new Skin();
        skins.add( skin);
        // Current before any preference is read, so a skin is always set once construction ends.
        currentSkin = skin;

        skin = new Skin();
        skin.setReplace( R.drawable.send_icon, R.drawable.send_icon_grey);
        skin.setReplace( R.drawable.info_icon, R.drawable.info_icon_grey);
        skin.setReplace( R.drawable.rename_icon, R.drawable.rename_icon_grey);
        skin.setReplace( R.drawable.delete_icon, R.drawable.delete_icon_grey);
        skin.setReplace( R.drawable.merge_icon, R.drawable.merge_icon_grey);
        skin.setReplace( R.drawable.default_avatarf, R.drawable.default_avatarf_grey);

        skin.setReplace( R.drawable.background_gradient, R.drawable.background_gradient_grey);
        skin.setReplace(R.drawable.chat_separator, R.drawable.chat_separator_grey);
        skin.setReplace( R.color.background_color, R.color.background_color_grey);
        skin.setReplace( R.drawable.quote_end, R.drawable.quote_end_gray);
        skins.add( skin);

        skin = new Skin();

        skin.setReplace( R.drawable.splash, R.drawable.splash_dark);

        skin.setReplace( R.drawable.flowing_menu, R.drawable.flowing_menu_dark);
        skin.setReplace( R.drawable.button_add_bg, R.drawable.button_add_bg_dark);
        skin.setReplace( R.drawable.button_prev_bg, R.drawable.button_prev_bg_dark);
        skin.setReplace( R.drawable.button_next_bg, R.drawable.button_next_bg_dark);
        skin.setReplace( R.drawable.messaging_stripe, R.drawable.messaging_stripe_dark);
        skin.setReplace( R.drawable.my_profile_cover, R.drawable.my_profile_cover_dark);

        skin.setReplace( R.drawable.bbl_contact, R.drawable.bbl_contact_dark);
        skin.setReplace( R.drawable.bbl_my, R.drawable.bbl_my_dark);
        skin.setReplace( R.drawable.mrkr_delivered, R.drawable.mrkr_delivered_dark);
        skin.setReplace( R.drawable.mrkr_not_delivered, R.drawable.mrkr_not_delivered_dark);
        skin.setReplace( R.drawable.protocol_selector, R.drawable.protocol_selector_dark);

        skin.setReplace( R.drawable.default_avatarf, R.drawable.default_avatarf_dark);

        // These two map to the same drawable, so in this skin the adapter's alternating row covers
        // look identical.
        skin.setReplace(R.drawable.light_contact_cover, R.drawable.empty_drawable);
        skin.setReplace(R.drawable.dark_contact_cover, R.drawable.empty_drawable);

        skin.setReplace(R.drawable.send_icon, R.drawable.send_icon_dark);
        skin.setReplace(R.drawable.info_icon, R.drawable.info_icon_dark);
        skin.setReplace(R.drawable.rename_icon, R.drawable.rename_icon_dark);
        skin.setReplace(R.drawable.delete_icon, R.drawable.delete_icon_dark);
        skin.setReplace(R.drawable.merge_icon, R.drawable.merge_icon_dark);
        skin.setReplace(R.drawable.swipe_cover, R.drawable.swipe_cover_dark);

        skin.setReplace(R.drawable.background_gradient, R.drawable.background_gradient_dark);

        skin.setReplace(R.drawable.chat_separator, R.drawable.chat_separator_dark);
        skin.setReplace(R.color.form_text_color, R.color.form_text_color_dark);

        skin.setReplace( R.color.background_color, R.color.background_color_dark);
        skin.setReplace( R.drawable.quote_end, R.drawable.quote_end_white);

        skins.add( skin);

    }

    /**
     * The stored value must lie within the list (0 to 2); skins.get throws otherwise, and with
     * nothing stored the default skin at index 0 is used.
     */
    public void loadLastCurrentSkin( Context context) {
        int skinIndex = Preferences.Integers.SKIN_ID.get( context, 0);
        currentSkin = skins.get( skinIndex);
    }

    /**
     * Stores the position found by identity; a skin not in the list gives -1.
     */
    public void saveCurrentSkin( Context context) {
        int skinIndex = skins.indexOf( currentSkin);
        Preferences.Integers.SKIN_ID.set( context, skinIndex);
    }

    public Skin getCurrentSkin() {
        return currentSkin;
    }

    /**
     * Returns -1 when the current skin is not one of the listed objects.
     */
    public int getCurrentSkinId() {
        return skins.indexOf( currentSkin);
    }


    /**
     * Listeners fire only when a different object is passed in; passing the current one again is
     * silent.
     */
    public void setCurrentSkin( Skin currentSkin) {
        if ( this.currentSkin != currentSkin) {
            this.currentSkin = currentSkin;
            for ( Listener listener : getListeners())
                listener.onSkinChanged( this);
        }
    }

    /**
     * Out-of-range ids are ignored, but a valid id notifies listeners even when it names the skin
     * already current.
     */
    public void setCurrentSkin( int skinId) {
        if (skinId >= 0 && skinId < skins.size()) {
            this.currentSkin = skins.get( skinId);
            for (Listener listener : getListeners())
                listener.onSkinChanged( this);
        }
    }


    /**
     * Returns the live list, so callers can add to or reorder it and shift the stored indices.
     */
    public List< Skin> getSkins() {
        return skins;
    }
}
