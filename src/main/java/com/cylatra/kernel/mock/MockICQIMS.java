/*
 * Mock account reporting the name ICQ that fills itself with fifteen generated contacts. Names,
 * statuses and unread counts come from a fixed-seed Random, so every run produces the same list.
 * Each avatar is a drawable resource loaded through the stored context, which is cleared once the
 * contacts are added.
 */
package com.cylatra.kernel.mock;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cylatra.R;
import com.cylatra.kernel.Status;

import java.util.Random;

public class MockICQIMS extends MockIMS {
	private Context context;
	
	public MockICQIMS(Context context) {
		this.context = context;
	}

	@Override
	public void addMockContacts() {
		// Because the context is cleared at the end, a repeat call returns here without adding
		// anything.
		if(context==null) return;
		Random rand = new Random(7);
		
		String[] names  = {"Петя", "Вася", "Ваня", "Степа", "Серега"};
		String[] patrs  = {"Петрович", "Василич", "Татьяныч", "Иваныч", "Степаныч"};
		
		int[] avatarIds = {R.drawable.a1,R.drawable.a2,R.drawable.a3,R.drawable.a4,R.drawable.a5,R.drawable.a6,R.drawable.a7,R.drawable.a8,R.drawable.a9,R.drawable.a10,R.drawable.a11,R.drawable.a12,R.drawable.a13,R.drawable.a14,R.drawable.a15};  
		
		// The bound of 15 matches avatarIds, whose entry i becomes contact i's avatar.
		for (int i=0;i<15; i++) {
			String name = names[rand.nextInt(names.length)] + " " +
			              patrs[rand.nextInt (patrs.length )];
			
			String statusMessage = "mail" + i + "@gmail.com";
			
			final Status status;
			switch(rand.nextInt(3)) {
			case 0: status = new Status(Status.Type.ONLINE); break;
			case 1: status = new Status(Status.Type.OFFLINE); break;
			default: status = new Status(Status.Type.READY_TO_TALK); break;
			}
		
			Drawable avatar;
			avatar = context.getResources().getDrawable(avatarIds[i]);
			
			int messageCount = 0;
			// Roughly half the contacts get a count from nextInt(3), so counts run from 0 to 2.
			if(rand.nextFloat()>0.5) messageCount = rand.nextInt(3);
	
			addContact(new MockContact(name, status, statusMessage, avatar, messageCount));
		}
		
		context = null;
	}
	
	@Override
	public CharSequence getName() {
		return "ICQ";
	}
}
