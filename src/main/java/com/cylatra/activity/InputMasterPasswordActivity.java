/*
 * A tap on OK runs the typed text through AuthManager.prepare, tests the resulting bytes as the
 * master password, and on success installs them and finishes with the plain text as the result.
 */
package com.cylatra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.skin.SkinnableActivity;

/**
 * Asks for the master password and unlocks the AuthManager with it; returns RESULT_OK with the
 * password in MASTER_EXTRA, or RESULT_CANCELED when left with Back.
 */
public class InputMasterPasswordActivity extends SkinnableActivity implements View.OnClickListener {

    public static final String MASTER_EXTRA = "master";

    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.input_master_password);

        passwordField = (EditText) findViewById(R.id.passwordField);
        findViewById(R.id.okButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String master = passwordField.getText().toString();
        AuthManager authManager = Application.instance().getAuthManager();
        // The same prepared bytes are tested and then installed, so what is set is exactly what
        // passed the test.
        byte[] masterBytes = AuthManager.prepare(master);

        if (authManager.testMaster(masterBytes)) {
            authManager.setMaster(masterBytes);
            // The caller receives the typed string, not the prepared bytes.
            setResult(RESULT_OK, new Intent().putExtra(MASTER_EXTRA, master));
            finish();
        } else {
            // On failure nothing is stored, and the screen stays open for another try.
            passwordField.setError(getString(R.string.wrongMaster));
        }
    }
}
