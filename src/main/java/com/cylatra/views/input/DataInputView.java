/*
 * Base for single-field account form inputs: construct maps an IMS.DataInputType to the matching
 * concrete view, and each subclass supplies validation, a label, its text and a fixed content
 * description. That description doubles as the key for restoring saved values through
 * loadDataFromRestoreMap.
 */
package com.cylatra.views.input;

import android.content.Context;
import android.widget.LinearLayout;

import com.cylatra.kernel.IMS;

import java.util.Map;

public abstract class DataInputView extends LinearLayout {

  public DataInputView(Context context) {
    super(context);
    // Automatic view state saving is off; values come back through loadDataFromRestoreMap instead.
    setSaveEnabled(false);
  }

  public static DataInputView construct(IMS.DataInputType type, Context context) {
    DataInputView r = null;
    switch (type) {
      case LOGIN:
        r = new LoginInputView(context);
        break;
      case PASSWORD:
        r = new PasswordInputView(context);
        break;
      case ID:
        r = new IDInputView(context);
        break;
      case SERVER:
        r = new ServerInputView(context);
        break;
      case PORT:
        r = new PortInputView(context);
        break;
    }
    // Stays null for a type with no case above.
    return r;
  }

  public void loadDataFromRestoreMap(Map<String, String> data) {
    String datadesc = getContentDescription().toString();
    if (data.containsKey(datadesc)) {
      setContent(data.get(datadesc));
    }
  }

  public abstract void validate() throws ValidationException;

  public abstract CharSequence getFieldName();

  public abstract CharSequence getContent();

  public abstract void setContent(CharSequence value);

  @Override
  public abstract CharSequence getContentDescription();
}
