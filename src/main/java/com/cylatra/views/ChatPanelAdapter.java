/*
 * Binds one contact to a carousel card. inflate adds the card layout, sets up the avatar,
 * registers for contact changes and fills in the nick and status text. Later changes refresh the
 * text until deflate unregisters. The extended section is visible only while the panel has this
 * card first.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.Contact;

public class ChatPanelAdapter implements ChatPanel.Adapter, Contact.Listener {

	private Contact contact;
	private View view;
	private View extendedView;

	public ChatPanelAdapter(Contact contact) {
		this.contact = contact;
	}

	@Override
	public void inflate(ViewGroup container) {
		Context context = container.getContext();
		LayoutInflater.from(context).inflate(R.layout.chat_panel_view, container);
		// Inflating with a root attaches the new layout to it, so the card is taken as the
		// container's last child.
		view = container.getChildAt(container.getChildCount() - 1);
		extendedView = view.findViewById(R.id.extendedView);
		AvatarView avatarView = (AvatarView) view.findViewById(R.id.avatarView);
		avatarView.setContact(contact);
		avatarView.setStatusStripePosition(2);
		contact.addListener(this);

		updateText();
	}

	private void updateText() {
		TextView name = (TextView) view.findViewById(R.id.contactName);
		name.setText(contact.getNick());
		TextView status = (TextView) view.findViewById(R.id.contactStatus);
		// A contact without a status shows an empty status line.
		if (contact.getStatus() != null)
			status.setText(contact.getStatus().getExtStatusMessage());
		else
			status.setText("");
	}

	@Override
	public void deflate() {
		contact.removeListener(this);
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
	public void switchToExtendedMode() {
		extendedView.setVisibility(View.VISIBLE);
		// Fades from transparent to opaque over 300 ms on every rearrangement where this card
		// comes first, even if it already was.
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(300);
		extendedView.startAnimation(anim);
	}

	@Override
	public void switchToSmallMode() {
		extendedView.setVisibility(View.GONE);
	}

	@Override
	public Object getItem() {
		return contact;
	}
}
