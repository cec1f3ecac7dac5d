/*
 * Gives access to a contact's typed profile entries and avatar; Contact implements it.
 */
package com.cylatra.kernel;

import android.graphics.drawable.Drawable;

import java.util.List;

public interface ContactDataProvider {
	
	List<Contact.ContactData> getAllContactData();
	
	Drawable getAvatar();
}
