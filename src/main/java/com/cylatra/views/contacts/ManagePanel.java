/*
 * A panel for editing which contacts a metacontact holds. show inflates the layout into the panel,
 * fills in the avatar and nick, and builds a ManageAdapter from the metacontact's contacts. A tap
 * on a row toggles that contact's removal mark in both the row and the adapter, and the OK and
 * Cancel buttons only forward to the listener. addMetacontact and removeMetacontact fold other
 * metacontacts' contacts into or out of the list, and they need show to have run first because the
 * adapter is created there.
 */
package com.cylatra.views.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Metacontact;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ManagePanel extends FrameLayout {
	/**
	 * Told when the user confirms or cancels. It then reads the result through the getters below.
	 */
	public interface OnResultListener {
		public void onOK();
		public void onCancel();
	}
	
	private Metacontact metacontact;
	private OnResultListener listener;
	private ManageAdapter manageAdapter;
	
	/**
	 * Metacontacts merged in while the panel is open, kept apart from the one passed to show.
	 */
	private List<Metacontact> addedMetacontacts = new LinkedList<Metacontact>();

	public ManagePanel(Context context) {
		super(context);
	}
	
	public ManagePanel(Context context, AttributeSet set) {
		super(context, set);
	}
	
	public ManagePanel(Context context, AttributeSet set, int style) {
		super(context, set, style);
	}
	
	public void setOnResultListener(OnResultListener listener) {
		this.listener = listener;
	}
	
	public void show(Metacontact metacontact) {
		this.metacontact = metacontact;
		
		// The layout is inflated into this panel itself, and hide removes it again.
		LayoutInflater.from(getContext()).inflate(R.layout.manage_panel, this);
		
		ImageView avatar = (ImageView)findViewById(R.id.avatarView);
		// A metacontact without an avatar gets the default drawable.
		if (metacontact.getAvatar() == null)
			avatar.setImageResource(R.drawable.default_avatarf);
		else
			avatar.setImageDrawable(metacontact.getAvatar());

		TextView nick = (TextView)findViewById(R.id.contactNick);
		nick.setText(metacontact.getNick());
		
		ListView listView = (ListView)findViewById(R.id.contactList);
		
		manageAdapter = new ManageAdapter(metacontact.getContacts());
		listView.setAdapter(manageAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				
				// The cast holds because the adapter builds every row as a ManageContactView.
				ManageContactView contactView = (ManageContactView)view;
				// The row is flipped first and its new state is then copied into the adapter, so
				// the row and the removal list agree.
				contactView.setRemoved(!contactView.getRemoved());
				manageAdapter.markContactRemoved(contactView.getContact(), contactView.getRemoved());
			}
		});
		
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener set, both buttons do nothing.
				if (listener != null)
					listener.onOK();
			}
		});
		
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel();
			}
		});
		
		requestLayout();
	}
	
	public void hide() {
		// Only the child views are dropped. The adapter and the list of merged metacontacts are
		// kept until the next show.
		removeAllViews();
	}
	
	public void addMetacontact(Metacontact metacontact) {
		addedMetacontacts.add(metacontact);
		
		for (Contact contact : metacontact.getContacts()) 
			manageAdapter.addContact(contact);
	}
	
	public void removeMetacontact(Metacontact metacontact) {
		// Each of the metacontact's contacts is taken out of the adapter once.
		addedMetacontacts.remove(metacontact);
		
		for (Contact contact : metacontact.getContacts())
			manageAdapter.removeContact(contact);
	}
	
	public Metacontact getMetacontact() {
		return metacontact;
	}
	
	public Collection<Contact> getRemovedContacts() {
		return manageAdapter.getRemovedContacts();
	}
	
	public Collection<Contact> getAllContacts() {
		return manageAdapter.getAllContacts();
	}
	
	/**
	 * Gives a new list with the merged metacontacts first and the shown one last, so the caller
	 * can change it without affecting the panel.
	 */
	public Collection<Metacontact> getAllMetacontacts() {
		LinkedList<Metacontact> ret = new LinkedList<Metacontact>();
		ret.addAll(addedMetacontacts);
		ret.add(metacontact);
		return ret;
	}
}
