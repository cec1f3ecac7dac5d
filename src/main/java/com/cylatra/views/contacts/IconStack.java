/*
 * Shows one icon for each messaging service that a metacontact has a contact on. The constructor
 * inflates the layout and binds five image views to fixed slots, so slot i of the image array and
 * slot i of the flag array always mean the same service. setMetacontact recomputes the flags from
 * the contacts' service names and then shows or collapses each image, so it only works after
 * construction.
 */
package com.cylatra.views.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylatra.R;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Metacontact;

public class IconStack extends LinearLayout {
	/**
	 * Slot order: 0 ICQ, 1 Jabber/XMPP, 2 Gtalk, 3 Vkontakte, 4 every other name.
	 */
	private ImageView[] images = new ImageView[5];
	private boolean[] actives = new boolean[5];
	
	public IconStack(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.icon_stack, this);
		
		images[0] = (ImageView)findViewById(R.id.icqIcon);
		images[1] = (ImageView)findViewById(R.id.jabberIcon);
		images[2] = (ImageView)findViewById(R.id.gtalkIcon);
		images[3] = (ImageView)findViewById(R.id.vkIcon);
		images[4] = (ImageView)findViewById(R.id.fbIcon);
	}
	
	public void setMetacontact(Metacontact metacontact) {
		// Flags are cleared first so that a reused view keeps no icon from the metacontact it
		// showed before.
		for (int i = 0; i < actives.length; i++)
			actives[i] = false;
		
		for (Contact contact : metacontact) {			
			// A contact without a service lights no icon.
			if (contact.getIMS() == null)
				continue;
			String protocol = contact.getIMS().getName().toString();
			// Matching is exact and case-sensitive, and any name that fails the first four tests
			// lights slot 4; for example "icq" in lower case would show the last icon.
			if ("ICQ".equals(protocol))
				actives[0] = true;
			else if ("Jabber/XMPP".equals(protocol))
				actives[1] = true;
			else if ("Gtalk".equals(protocol))
				actives[2] = true;
			else if ("Vkontakte".equals(protocol))
				actives[3] = true;
			else
				actives[4] = true;
		}
		
		// GONE collapses the hidden icons, so the visible ones close up with no gaps.
		for (int i = 0; i < actives.length; i++)
			images[i].setVisibility(actives[i] ? VISIBLE : GONE);
	}
}
