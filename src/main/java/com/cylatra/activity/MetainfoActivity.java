/*
 * Shows the static metainfo layout, with MainScreenActivity as the home target.
 */
package com.cylatra.activity;

import android.os.Bundle;

import com.cylatra.R;

public class MetainfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.metainfo_activity);
		
		setHome(MainScreenActivity.class);
	}
}
