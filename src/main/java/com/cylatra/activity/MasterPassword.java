package com.cylatra.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.cylatra.R;
import com.cylatra.kernel.EncryptionManager;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.Preferences;

/**
 * Setup page that stores the master password choice, then moves between ProtocolSetupPage and
 * SplashScreen.
 */
public class MasterPassword extends MasterPageActivity {
	private EditText editText;
	private ToggleButton toggleButton;

	public MasterPassword() {
		super(R.layout.master_password, ProtocolSetupPage.class, SplashScreen.class);
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		editText = (EditText) findViewById(R.id.passwordField);
		toggleButton = (ToggleButton) findViewById(R.id.togglePassword);
		
		editText.setText("qwerty");
		
		// Sync the field's enabled state with the toggle once before the listener takes over.
		updateField();
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateField();
			}
		});
	}
	
	
	@Override
	public boolean onNextButtonPress() {
		String pass = editText.getText().toString();
		
		// With the toggle off, the default key is used and the typed text is ignored.
		Preferences.Booleans.MASTER_PASS_ASSIGNED.set(this, toggleButton.isChecked());
		Preferences.Booleans.SETUP_SUCCESS.set(this, true);
		
		{
			EncryptionManager encryptionManager = EncryptionManager.getInstance();
			if(!toggleButton.isChecked())
				encryptionManager.setDefaultKey();
			else
				encryptionManager.setKey(pass.getBytes());
			
			// The key test is stored so a later key can be checked against it.
			String keyTest = encryptionManager.makeKeyTest();
			Preferences.Strings.KEY_TEST.set(this, keyTest);
		}
		
		{
			// Contacts are saved under the key just set, and marked loaded so they are not read
			// back again.
			IMSManager imsManager = IMSManager.getInstance();
			imsManager.save(this);
			imsManager.setAlreadyLoaded(true);
		}
		
		return true;
	}

	private void updateField() {
		editText.setEnabled(toggleButton.isChecked());
	}
}
