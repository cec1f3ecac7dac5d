/*
 * Text input for the id field: the constructor inflates input_id, caches its edit text and reads
 * the label once into fieldName. validate rejects an empty field, and the value is saved and
 * restored under the key "id".
 */
package com.cylatra.views.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatra.R;

public class IDInputView extends DataInputView {

  private CharSequence fieldName;
  private EditText editText;

  public IDInputView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.input_id, this);
    editText = (EditText) findViewById(R.id.loginEditText);
    TextView tv = (TextView) findViewById(R.id.fieldName);
    // The label is read once here, so later changes to that TextView are not reflected by
    // getFieldName.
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
    return "id";
  }
}
