/*
 * Shows one contact as a row with its nick, a protocol icon and an action icon that reflects
 * whether the contact is marked removed.
 */
package com.cylatra.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.Contact;

public class ManageContactView extends FrameLayout
{
    private Contact contact;

    private boolean removed = false;

	public ManageContactView(Context context)
    {
        super(context);

        // The findViewById lookups below rely on the ids in this inflated layout.
        inflate( context, R.layout.manage_contact_view, this );
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;

        updateActionIcon();
    }

    public void setContact(Contact contact)
    {
        this.contact = contact;

        TextView textView = (TextView)findViewById(R.id.contactNick);

        // Needs a contact that is not null and whose IMS is not null.
        textView.setText(contact.getNick());

        ImageView image = (ImageView)findViewById(R.id.protocolImage);
        String protocol = contact.getIMS().getName().toString();
        // Matches the IMS name exactly; any other name gets the third protocol icon.
        if(protocol.equals("Jabber/XMPP"))
        		image.setImageResource(R.drawable.jabber);
        else if(protocol.equals("ICQ"))
    			image.setImageResource(R.drawable.icq);
        else
    			image.setImageResource(R.drawable.gtalk);

        // Refreshed here as well, so a recycled row keeps its icon in step with the removed flag.
        updateActionIcon();
    }

    private void updateActionIcon()
    {
    		ImageView image = (ImageView)findViewById(R.id.actionIcon);
    		// A removed contact shows the add image so it can be restored; otherwise the row shows
    		// the delete image.
    		if(removed)
    			image.setImageResource(R.drawable.add_button);
    		else
    			image.setImageResource(R.drawable.delete_button);
    }

	public boolean getRemoved() {
		return removed;
	}

	public Contact getContact() 
	{
		return contact;
	}
}
