/*
 * Presents a metacontact for editing. show inflates the panel, fills in the avatar and nick, and
 * lists the metacontact's contacts through a ManageAdapter. Tapping a row toggles its removed mark
 * on both the row and the adapter, and the OK and Cancel buttons forward to an optional listener.
 * Other metacontacts can be merged in, and their contacts join the list. Methods that use the
 * adapter need show to have run first.
 */
package com.cylatra.views;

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

public class ManagePanel extends FrameLayout
{
	private Metacontact metacontact;
	
	/**
	 * Metacontacts merged into the shown one, in the order they were added.
	 */
	private List<Metacontact> addedMetacontacts = new LinkedList<Metacontact>();
	
	/**
	 * May stay null, in which case the buttons do nothing.
	 */
	private OnResultListener listener;
	
	private ManageAdapter manageAdapter;
	
	public ManagePanel(Context context) 
	{
		super(context);
	}
	
    public ManagePanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ManagePanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	
	public interface OnResultListener
	{
		void onOK();
		void onCancel();
	}
	
	public void setOnResultListener(OnResultListener listener)
	{
		this.listener = listener;
	}
	
	public void show(Metacontact metacontact)
	{
		this.metacontact = metacontact;
		
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		
		// The panel's children are inflated into this frame; hide removes them.
		inflater.inflate(R.layout.manage_panel, this);
		
		ImageView iconView = (ImageView) findViewById(R.id.avatarView);
		// Falls back to a default avatar drawable when the metacontact has none.
		if(metacontact.getAvatar() == null)
			iconView.setImageResource(R.drawable.default_avatarf);
		else
			iconView.setImageDrawable(metacontact.getAvatar());
		
		TextView nickView = (TextView) findViewById(R.id.contactNick);
		nickView.setText(metacontact.getNick());
    	    	
    	ListView listView = (ListView)findViewById(R.id.contactList);
    	manageAdapter = new ManageAdapter(metacontact.getContacts());
    	listView.setAdapter(manageAdapter);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			// Every row comes from ManageAdapter.getView, so the cast holds.
    			ManageContactView manageView = (ManageContactView) view;
    			
    			// The row is toggled first, and its new state is then copied into the adapter so
    			// that recycled rows keep the mark.
    			manageView.setRemoved(!manageView.getRemoved());
    			
    			manageAdapter.markContactRemoved( manageView.getContact(), manageView.getRemoved() );
    		}
		});
    	
        View okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			{
				if(ManagePanel.this.listener != null)
					ManagePanel.this.listener.onOK();
			}
		});

        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			{
				if(ManagePanel.this.listener != null)
					ManagePanel.this.listener.onCancel();
			}
		});
        
        this.requestLayout();
	}

	public void hide()
	{
		// Only the children are dropped; the adapter and the metacontact fields keep their values.
		this.removeAllViews();
	}

	public void addMetacontact(Metacontact metacontact) 
	{
		addedMetacontacts.add(metacontact);
		
		// manageAdapter is created in show, so show must have run; the list refreshes once per
		// contact added.
		for( Contact c: metacontact.getContacts() )
			manageAdapter.addContact(c);
	}
	
	public void removeMetacontact(Metacontact metacontact)
	{
		addedMetacontacts.remove(metacontact);
		
		// Each contact is removed from the list by equality, one entry at a time.
		for( Contact c: metacontact.getContacts() )
			manageAdapter.removeContact(c);
	}

	public Metacontact getMetacontact() {
		return metacontact;
	}

	public Collection<Contact> getRemovedContacts()
	{
		return manageAdapter.getRemovedContacts();
	}
	
	public Collection<Contact> getAllContacts()
	{
		return manageAdapter.getAllContacts();
	}

	public Collection<Metacontact> getAllMetacontacts() 
	{
		List<Metacontact> result = new LinkedList<Metacontact>();
		
		result.addAll(addedMetacontacts);
		// The shown metacontact comes after all the added ones.
		result.add( this.getMetacontact() );
		
		return result;
	}

}
