/*
 * Wizard page that collects the user alias and an optional master password, and writes both to
 * preferences when Next is pressed. The alias field is prefilled from the stored alias, while the
 * password field always starts empty. The toggle enables the password field, and its checked state
 * decides whether the typed password or an empty string is stored as the new master value. The
 * page never blocks switching.
 */
package com.cylatra.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.cylatra.R;
import com.cylatra.kernel.MasterPageFragment;
import com.cylatra.kernel.Preferences;

/**
 * Setup page that stores the alias and the master password choice; MasterPageActivity sets the
 * keys up from it once the wizard is finished.
 */
public class MasterAlias extends MasterPageFragment {
	private EditText editText;
	private ToggleButton toggleButton;
	private EditText aliasText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.master_password, container, false);
		
		editText = (EditText) view.findViewById(R.id.passwordField);
		toggleButton = (ToggleButton) view.findViewById(R.id.togglePassword);
		aliasText = (EditText) view.findViewById(R.id.aliasField);
		
		editText.setText("");
		// The empty default leaves the field blank until an alias has been stored.
		aliasText.setText(Preferences.Strings.USER_ALIAS.get(getActivity(), ""));
		
		// Runs before the listener is attached, so the field's enabled state matches the toggle
		// from the start.
		updateField();
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateField();
			}
		});
		return view;
	}
	
	@Override
	public boolean isReadyToSwitch() {
		return true;
	}
	
	@Override
	public void onNextButtonPress() {
		String pass = editText.getText().toString();
		
		// With the toggle off, the empty string is stored even if text was typed; for example,
		// toggle off with "abc" typed stores "".
		Preferences.Strings.NEW_MASTER.set(getActivity(), toggleButton.isChecked() ? pass : "");
		Preferences.Strings.USER_ALIAS.set(getActivity(), aliasText.getText().toString());
	}

	@Override
	public void onPrevButtonPress() {
	}

	private void updateField() {
		editText.setEnabled(toggleButton.isChecked());
	}
}
