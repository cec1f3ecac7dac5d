/*
 * Greeting page of the setup wizard: it only inflates its layout, lets the wizard move on at any
 * time and does nothing on either navigation button.
 */
package com.cylatra.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylatra.R;
import com.cylatra.kernel.MasterPageFragment;

public class MasterHelloPage extends MasterPageFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.master_hello, container, false);
	}

	@Override
	public boolean isReadyToSwitch() {
		return true;
	}

	@Override
	public void onNextButtonPress() {
	}

	@Override
	public void onPrevButtonPress() {
	}
}
