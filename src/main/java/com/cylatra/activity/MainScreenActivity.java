package com.cylatra.activity;

import android.app.Activity;

/**
 * Placeholder for the main screen that the notifications open; the main-screen issue replaces it.
 */
public class MainScreenActivity extends Activity {
}
