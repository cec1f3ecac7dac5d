package com.cylatra.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.avatars.AvatarCache;

/**
 * A contact's picture: the avatar saved for its id in the avatar cache, else the default one.
 */
public class AvatarView extends ImageView {

    private int statusStripePosition;

    public AvatarView(Context context) {
        super(context);
        // Shown until setContact finds a saved picture.
        setImageResource(R.drawable.default_avatarf);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.default_avatarf);
    }

    /**
     * The side, 0, 1 or 2, that the status stripe of an older-model contact (kernel.Contact, out of
     * the build) was drawn on. Contacts given by id show their status beside the avatar
     * (ContactView's statusStripe), so the position is only kept.
     */
    public void setStatusStripePosition(int position) {
        statusStripePosition = position;
    }

    /**
     * Takes the picture from memory, else from the file AvatarManager saved, else the default.
     */
    public void setContact(int contactId) {
        AvatarCache cache = Application.instance().getAvatarCache();
        Bitmap avatar = cache.get(contactId);
        if (avatar == null) {
            avatar = cache.loadAvatar(getContext(), AvatarCache.generateFilename(contactId));
            if (avatar != null) {
                // Only found pictures are cached, so a contact with no file is looked up on disk
                // again at every call.
                cache.put(contactId, avatar);
            }
        }
        if (avatar != null) {
            setImageBitmap(avatar);
        } else {
            // Needed even though the constructor sets it: a view given a new contact would
            // otherwise keep the previous contact's picture.
            setImageResource(R.drawable.default_avatarf);
        }
    }
}
