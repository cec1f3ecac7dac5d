/*
 * The activity logs a MockIms account in, hands every returned contact to the layout's
 * Plane3DView, and relays resume and pause to that view.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.cylatra.R;
import com.cylatra.kernel.IMS.Contact;
import com.cylatra.kernel.mock.MockIms;
import com.cylatra.views.Plane3DView;

/**
 * Shows a Plane3DView filled with contacts from a mock account, without a title bar.
 */
public class GLActivity extends Activity {
	Plane3DView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gl_layout);
		view = (Plane3DView) findViewById(R.id.plane3dView);
		MockIms ims = new MockIms();
		ims.login();
		for (Contact c : ims.getContacts()) {
			view.addContact(c);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView needs these calls to resume and pause its rendering thread along with the
		// activity.
		view.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}
}
