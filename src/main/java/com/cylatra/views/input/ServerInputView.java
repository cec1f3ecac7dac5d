/*
 * Server host input inflated from input_server, with the editor found by serverField; validate
 * rejects an empty entry, and the value is saved and restored under the key "host" rather than
 * "server".
 */
package com.cylatra.views.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatra.R;

public class ServerInputView extends DataInputView {

  private CharSequence fieldName;
  private EditText editText;

  public ServerInputView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.input_server, this);
    editText = (EditText) findViewById(R.id.serverField);
    TextView tv = (TextView) findViewById(R.id.fieldName);
    fieldName = tv.getText();
  }

  @Override
  public void validate() throws ValidationException {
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
    // This key must match the one used when the restore map was filled, or loadDataFromRestoreMap
    // leaves the field unchanged.
    return "host";
  }
}
