/*
 * Group header row: inflates group_layout into this frame once at construction and caches its name
 * label, which setGroup then overwrites with the given text.
 */
package com.cylatra.views.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylatra.R;

public class GroupView extends FrameLayout {

  private TextView textView;

  public GroupView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.group_layout, this);
    textView = (TextView) findViewById(R.id.groupName);
  }

  public void setGroup(String name) {
    textView.setText(name);
  }
}
