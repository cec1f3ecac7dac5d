/*
 * Lists the names of the files in the app's cache directory by adding one text view per name to
 * the layout's container.
 */
package com.cylatra.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.skin.SkinnableActivity;

import java.io.File;

public class CacheViewer extends SkinnableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before findViewById, which searches this inflated layout.
		setContentView(R.layout.cache_viewer);

		ViewGroup container = (ViewGroup) findViewById(R.id.container);

		File cacheDir = getCacheDir();
		// Only the top level is listed, with no recursion into subdirectories, in whatever order
		// File.list returns.
		for (String filename : cacheDir.list()) {
			TextView text = new TextView(this);
			text.setText(filename);
			container.addView(text);
		}

	}

	public void onAdd(View view) {}
}
