/*
 * A row for one contact in the manage list, showing its nick, its service icon and an action icon.
 * The removed flag only decides the action icon, and setContact and setRemoved both refresh it, so
 * either call order leaves the icon matching the flag.
 */
package com.cylatra.views.contacts;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.Contact;
import com.cylatra.util.ResourceLocator;

public class ManageContactView extends FrameLayout {
	private ImageView protocolImage, actionImage;
	
	private TextView nick;
	
	private Contact contact;
	
	private boolean removed = false;
	
	public ManageContactView(Context context) {
		super(context);
		
		inflate(context, R.layout.manage_contact_view, this);
		
		protocolImage = (ImageView)findViewById(R.id.protocolImage);
		actionImage = (ImageView)findViewById(R.id.actionIcon);
		nick = (TextView)findViewById(R.id.contactNick);
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
		updateActionIcon();
	}

	public void setContact(Contact contact) {
		this.contact = contact;
		
		nick.setText(contact.getNick());
		
		protocolImage.setImageDrawable(ResourceLocator.getImsIcon(contact.getIMS(), getResources()));
		updateActionIcon();
	}
	
	/**
	 * A removed contact shows the add button, for putting it back, and a kept contact shows the
	 * delete button.
	 */
	private void updateActionIcon() {
		if (removed)
			actionImage.setImageResource(R.drawable.add_button);
		else
			actionImage.setImageResource(R.drawable.delete_button);
	}

	public boolean getRemoved() {
		return removed;
	}
	
	public Contact getContact() {
		return contact;
	}
}
