package com.cylatra.activity;

import android.os.Bundle;
import android.view.View;

import com.cylatra.R;

/**
 * First page of the setup flow, so there is no previous page and the back button is hidden.
 */
public class HelloPage extends MasterPageActivity {

	public HelloPage() {
		super(R.layout.master_hello, null, ProtocolSetupPage.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPrevButton().setVisibility(View.INVISIBLE);
	}
}
