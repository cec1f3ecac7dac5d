/*
 * Backs a list of contacts that is being edited. One list holds the contacts shown, in the order
 * they were added, and a second records which of them are marked for removal. Each row is a
 * ManageContactView, reused when the list passes one back, and is set to its contact and to
 * whether that contact is in the removal list.
 */
package com.cylatra.views.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cylatra.kernel.Contact;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ManageAdapter extends BaseAdapter {
	private List<Contact> contactList = new LinkedList<Contact>();
	private List<Contact> removedContacts = new LinkedList<Contact>();
	
	public ManageAdapter(Collection<Contact> contacts) {
		for (Contact contact : contacts)
			addContact(contact);
	}
	
	public void addContact(Contact contact) {
		contactList.add(contact);
		notifyDataSetChanged();
	}
	
	public void removeContact(Contact contact) {
		// List.remove drops only the first equal entry, and nothing happens if the contact is
		// absent.
		contactList.remove(contact);
		notifyDataSetChanged();
	}
	
	/**
	 * The row's look is not refreshed here, so the caller updates the clicked view itself.
	 */
	public void markContactRemoved(Contact contact, boolean removed) {
		if (removed)
			removedContacts.add(contact);
		else
			removedContacts.remove(contact);
	}
	
	public int getCount() {
		return contactList.size();
	}

	public Object getItem(int index) {
		return contactList.get(index);
	}

	/**
	 * Every item reports id 0.
	 */
	public long getItemId(int id) {
		return 0; 
	}

	public View getView(int index, View view, ViewGroup parent) {
		if (view == null)
			view = new ManageContactView(parent.getContext());
		
		ManageContactView manageView = (ManageContactView)view;
		manageView.setContact(contactList.get(index));
		manageView.setRemoved(removedContacts.contains(contactList.get(index)));
		
		return view;
	}

	/**
	 * Both getters return the adapter's own lists, so a caller's changes alter the adapter.
	 */
	public List<Contact> getRemovedContacts() {
		return removedContacts;
	}
	
	public Collection<Contact> getAllContacts() {
		return contactList;
	}
}
