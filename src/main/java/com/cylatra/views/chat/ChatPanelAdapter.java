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
import com.cylatra.app.Application;
import com.cylatra.kernel.Chat;
import com.cylatra.kernel.ChatManager;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Message;
import com.cylatra.kernel.MessagePool;
import com.cylatra.kernel.Status;
import com.cylatra.util.Lang;
import com.cylatra.util.ResourceLocator;
import com.cylatra.views.AvatarMessageIndicator;

/**
 * Panel entry for one contact that shows its name, status and unread state, and fades in and out
 * when added or removed.
 */
public class ChatPanelAdapter  implements ChatPanel.Adapter, Contact.Listener, MessagePool.Listener {

    private static final int DURATION_MILLIS = 300;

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
     * Guards against inflating twice or deflating something never inflated; listeners are added
     * and removed only on these transitions.
     */
    private Boolean inflated = false;

    private AvatarMessageIndicator avatarView;

    private View extendedView;

    private Contact contact;

    public ChatPanelAdapter(Contact contact) {
        this.contact = contact;
    }

    @Override
    public void inflate(ViewGroup viewGroup) {
        if (!inflated) {
            Context context = viewGroup.getContext();

            LayoutInflater.from(context).inflate(R.layout.chat_panel_view, viewGroup);
            
            inflated = true;
            
            // With a root given, inflate attaches the layout to viewGroup and returns viewGroup
            // itself, so the new panel is read back as its last child.
            view = viewGroup.getChildAt(viewGroup.getChildCount()-1);

            statusIcon = (ImageView)view.findViewById(R.id.statusIcon);
            // Stays invisible until the posted fade-in runs, so the panel never appears at full
            // opacity before the animation starts.
            view.setVisibility(View.INVISIBLE);

            extendedView = view.findViewById(R.id.extendedView);
            extendedView.setVisibility(View.GONE);

            avatarView = (AvatarMessageIndicator)view.findViewById(R.id.avatarView);
            avatarView.setContact(contact);
            avatarView.setStatusStripePosition(2);
            // Weak listeners stop this adapter from being kept alive by the contact or the message
            // pool; deflate still removes both.
            contact.addWeakListener(this);
            MessagePool messagePool = Application.instance().getMessagePool();
            messagePool.getDispatcher(contact).addWeakListener(this);

            if (messagePool.hasUnreadMessages(contact)) {
                avatarView.setState(AvatarMessageIndicator.State.ACTIVE);
            }

            updateText();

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
        nick.setText(contact.getBestName(""));
        TextView status = (TextView)view.findViewById(R.id.contactStatus);
        // A null status leaves the status text empty.
        String newStatus = "";
        Status contactStatus = contact.getStatus();
        if (contactStatus != null) {
            String extStatusMessage = contactStatus.getExtStatusMessage();
            // A non-empty extended status message takes priority; otherwise the text falls back to
            // the localized offline or online label.
            if (!extStatusMessage.equals("")) {
                newStatus = extStatusMessage;
            }
            else {
                if (contactStatus.getType() == Status.Type.OFFLINE) {
                    newStatus = Lang.get(view.getContext(), R.string.offline);
                }
                else {
                    newStatus = Lang.get(view.getContext(), R.string.online);
                }
            }
        }
        status.setText(newStatus);

        statusIcon.setImageDrawable(ResourceLocator.getContactStatusIcon(contact, statusIcon.getResources()));
    }

    @Override
    public void deflate(final ViewGroup viewGroup) {
        if (inflated) {
            inflated = false;
            contact.removeListener(this);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(DURATION_MILLIS);
            view.startAnimation(alphaAnimation);
            // The listener is attached after startAnimation, which still works because it is read
            // only when the animation ends.
            alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removing the view is posted so that it is not taken out of its parent inside
                    // that parent's animation callback.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.removeView(view);
                        }
                    });
                }
            });

            Application.instance().getMessagePool().getDispatcher(contact).removeListener(this);
        }
    }

    public AvatarMessageIndicator getAvatarView() {
        return avatarView;
    }

    @Override
    public void onContactDataChanged(Contact contact) {
        updateText();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void switchToSmallMode() {
        if (extendedView.getVisibility() != View.GONE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(DURATION_MILLIS);
            extendedView.startAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only after the fade finishes so the view stays visible while it
                    // fades out.
                    extendedView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void switchToExtendedMode() {

        if (extendedView.getVisibility() != View.VISIBLE) {

            // Made VISIBLE before animating, because an animation on a GONE view is never drawn.
            extendedView.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(DURATION_MILLIS);
            extendedView.startAnimation(alphaAnimation);

            ChatManager chatManager = Application.instance().getChatManager();
            Chat chat = chatManager.findChatByContact(contact);
            // Opening the extended panel marks the chat visible; this assumes the manager returns
            // a chat for the contact.
            chat.setVisibility(Chat.Visibility.VISIBLE);
        }
    }

    @Override
    public Object getItem() {
        return contact;
    }

    @Override
    public String toString() {
        return contact.getNick();
    }

    @Override
    public void onNewUnreadMessage(Message message) {
        avatarView.setState(AvatarMessageIndicator.State.ACTIVE);
    }

    @Override
    public void onNoMoreUnreadMessages() {
        avatarView.setState(AvatarMessageIndicator.State.REGULAR);
    }

    @Override
    public void onMessageWasRead(Message message) {

    }
}
