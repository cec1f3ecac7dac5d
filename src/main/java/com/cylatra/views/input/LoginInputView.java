/*
 * Text input for the login field, inflated from input_login; validate throws ValidationException
 * when the text is empty, and getContentDescription supplies "login" as the restore-map key.
 */
package com.cylatra.views.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatra.R;

public class LoginInputView extends DataInputView {

  private CharSequence fieldName;
  private EditText editText;

  public LoginInputView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.input_login, this);
    editText = (EditText) findViewById(R.id.loginEditText);
    TextView tv = (TextView) findViewById(R.id.fieldName);
    // The label text is captured once, at construction.
    fieldName = tv.getText();
  }

  @Override
  public void validate() throws ValidationException {
    // Only the exact empty string fails; whitespace-only input such as " " passes.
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

  @Override
  public void setContent(CharSequence value) {
    editText.setText(value);
  }

  @Override
  public CharSequence getContentDescription() {
    return "login";
  }
}
