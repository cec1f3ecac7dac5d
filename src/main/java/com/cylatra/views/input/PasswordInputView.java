/*
 * Password input inflated from input_password, with the editor found by passwordField; an empty
 * entry fails validate and the value is keyed as "password" when restoring.
 */
package com.cylatra.views.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatra.R;

public class PasswordInputView extends DataInputView {

  private CharSequence fieldName;
  private EditText editText;

  public PasswordInputView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.input_password, this);
    editText = (EditText) findViewById(R.id.passwordField);
    TextView tv = (TextView) findViewById(R.id.fieldName);
    fieldName = tv.getText();
  }

  @Override
  public void validate() throws ValidationException {
    // Whitespace-only text such as " " is not empty and passes.
    if (editText.getText().toString().equals("")) {
      throw new ValidationException("Empty field");
    }
  }

  @Override
  public CharSequence getFieldName() {
    return fieldName;
  }

  @Override
  public CharSequence getContent() {
    return editText.getText().toString();
  }

  /**
   * Replaces the editor text; loadDataFromRestoreMap calls this to refill a saved value.
   */
  @Override
  public void setContent(CharSequence value) {
    editText.setText(value);
  }

  @Override
  public CharSequence getContentDescription() {
    return "password";
  }
}
