/*
 * Backs a contact list with two lists: the contacts in display order, and the contacts marked for
 * removal. Each position is bound to a reusable ManageContactView, which takes its removed state
 * from the second list.
 */
package com.cylatra.views;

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
    
	public ManageAdapter(Collection<Contact> contactCollection)
	{
    	for(Contact c: contactCollection)
    		addContact(c);
	}

	public void addContact(Contact contact)
	{
        contactList.add(contact);
        
        this.notifyDataSetChanged();
	}
	
	public void removeContact(Contact contact)
	{
        // Removes the first equal entry; a contact that was marked stays in removedContacts.
        contactList.remove(contact);
        
        this.notifyDataSetChanged();
	}
	
	public void markContactRemoved(Contact contact, boolean isRemoved)
	{
		// No refresh is sent; the caller updates the visible row itself.
		if(isRemoved)
			removedContacts.add(contact);
		else
			removedContacts.remove(contact);
	}
	
	@Override
	public int getCount() 
	{
		return contactList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// Rows are created only here, so the cast below also holds for a recycled convertView.
			convertView = new ManageContactView(parent.getContext());
		}

		ManageContactView view = (ManageContactView)convertView;
		view.setContact(contactList.get(position));
		view.setRemoved(removedContacts.contains(contactList.get(position)));
		
		return convertView;
	}

	public List<Contact> getRemovedContacts() {
		// Returns the list itself, so callers see later marks.
		return removedContacts;
	}

	public Collection<Contact> getAllContacts() {
		return contactList;
	}
}
