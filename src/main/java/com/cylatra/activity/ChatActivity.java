package com.cylatra.activity;

import android.app.Activity;

/**
 * Placeholder for the chat screen that the new-message notification opens; the chat issue
 * replaces it.
 */
public class ChatActivity extends Activity {
}
