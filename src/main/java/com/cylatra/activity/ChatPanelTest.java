/*
 * Activity that inflates the chat_panel_test layout and keeps the ChatPanel found in it in a
 * field.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cylatra.R;
import com.cylatra.views.chat.ChatPanel;

public class ChatPanelTest extends Activity {
	private ChatPanel chatPanel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_panel_test);
		
		chatPanel = (ChatPanel) findViewById(R.id.chatPanel);
	}
}
