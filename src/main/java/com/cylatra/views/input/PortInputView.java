/*
 * Port number input inflated from input_port and keyed as "port" for restoring; unlike the other
 * fields it may be left empty, and validate only checks that non-empty text parses as a decimal
 * integer.
 */
package com.cylatra.views.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatra.R;

public class PortInputView extends DataInputView {

  private CharSequence fieldName;
  private EditText editText;

  public PortInputView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.input_port, this);
    editText = (EditText) findViewById(R.id.portField);
    TextView tv = (TextView) findViewById(R.id.fieldName);
    fieldName = tv.getText();
  }

  @Override
  public void validate() throws ValidationException {
    // The cast holds because getContent returns the result of toString.
    String raw = (String) getContent();
    if (!"".equals(raw)) {
      try {
        // The parsed value is discarded: "5222" passes, while "52a" fails and its
        // NumberFormatException message becomes the ValidationException message.
        Integer.valueOf(raw, 10);
      } catch (NumberFormatException ex) {
        throw new ValidationException(ex.getMessage());
      }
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
    return "port";
  }
}
