/*
 * Builds the contact panel shown with a chat and controls its life. inflate adds the panel layout
 * to a given parent, fills in the contact's name, status text and status icon, and fades the panel
 * in; deflate fades it out and then removes it. The inflated flag pairs these calls so a repeat
 * call to either does nothing. The panel also switches between a small and an extended mode by
 * fading an inner view. updateText, the mode switches and onContactDataChanged use views looked up
 * during inflate, so inflate must run first.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.Status;
import com.cylatra.util.Lang;
import com.cylatra.views.AvatarMessageIndicator;

public class ChatPanelAdapter  implements ChatPanel.Adapter {

    /**
     * Length of every fade in this panel, in milliseconds.
     */
    private static final int DURATION_MILLIS = 300;

    /**
     * Empty listener so the anonymous subclasses below override only onAnimationEnd.
     */
    private class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private View view;
    private ImageView statusIcon;

    /**
     * Guards against inflating twice or deflating something never inflated.
     */
    private Boolean inflated = false;

    private AvatarMessageIndicator avatarView;

    private View extendedView;

    private ContactInfo contact;

    /**
     * Last text written by updateText, kept for getStatusText; empty until inflate runs.
     */
    private String statusText = "";

    public ChatPanelAdapter(ContactInfo contact) {
        this.contact = contact;
    }

    @Override
    public void inflate(ViewGroup viewGroup) {
        if (!inflated) {
            Context context = viewGroup.getContext();

            // Inflating with the parent attaches the layout to it, which is why the new panel is
            // then taken as the parent's last child.
            LayoutInflater.from(context).inflate(R.layout.chat_panel_view, viewGroup);
            
            inflated = true;
            
            view = viewGroup.getChildAt(viewGroup.getChildCount()-1);

            statusIcon = (ImageView)view.findViewById(R.id.statusIcon);
            // Kept invisible until the posted fade-in runs, so the panel does not flash at full
            // opacity before the animation starts.
            view.setVisibility(View.INVISIBLE);

            extendedView = view.findViewById(R.id.extendedView);
            extendedView.setVisibility(View.GONE);

            avatarView = (AvatarMessageIndicator)view.findViewById(R.id.avatarView);
            avatarView.setContact(contact.getId());
            avatarView.setStatusStripePosition(2);

            updateText();

            // Posted so the fade starts after the panel has been added to the layout.
            view.post(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(DURATION_MILLIS);
                    view.startAnimation(alphaAnimation);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void updateText() {
        TextView nick = (TextView)view.findViewById(R.id.contactName);
        nick.setText(contact.getDisplayName());
        TextView status = (TextView)view.findViewById(R.id.contactStatus);
        String newStatus = "";
        Status contactStatus = contact.getStatus();
        // The extended status wins when it is non-empty; otherwise a status of OFFLINE shows the
        // offline string and any other status shows the online string. With no status the text
        // stays empty.
        if (contactStatus != null) {
            String extStatusMessage = contact.getExtStatus();
            if (!extStatusMessage.equals("")) {
                newStatus = extStatusMessage;
            }
            else {
                if (contactStatus == Status.OFFLINE) {
                    newStatus = Lang.get(view.getContext(), R.string.offline);
                }
                else {
                    newStatus = Lang.get(view.getContext(), R.string.online);
                }
            }
        }
        status.setText(newStatus);
        statusText = newStatus;

        // The level is the status ordinal, as in the contact list's status stripe.
        statusIcon.setImageResource(R.drawable.status_levels);
        statusIcon.setImageLevel(contactStatus.ordinal());
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public void deflate(final ViewGroup viewGroup) {
        if (inflated) {
            // Cleared before the fade starts, so a second deflate during the fade does nothing.
            inflated = false;

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(DURATION_MILLIS);
            view.startAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits for the fade to end and is posted, so the parent changes
                    // outside the animation callback.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.removeView(view);
                        }
                    });
                }
            });
        }
    }

    public AvatarMessageIndicator getAvatarView() {
        return avatarView;
    }

    /**
     * Only the texts and icon are redrawn; the avatar keeps the contact id set during inflate.
     */
    public void onContactDataChanged(ContactInfo contact) {
        this.contact = contact;
        updateText();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void switchToSmallMode() {
        // Hiding waits for the fade's end, so the view stays visible and takes space while it
        // fades.
        if (extendedView.getVisibility() != View.GONE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(DURATION_MILLIS);
            extendedView.startAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    extendedView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void switchToExtendedMode() {

        if (extendedView.getVisibility() != View.VISIBLE) {

            // Made visible before the fade starts, since a GONE view draws no animation.
            extendedView.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(DURATION_MILLIS);
            extendedView.startAnimation(alphaAnimation);
        }
    }

    @Override
    public Object getItem() {
        return contact;
    }

    @Override
    public String toString() {
        return contact.getDisplayName();
    }
}
