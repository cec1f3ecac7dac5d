/*
 * Saves an 8 by 8 bitmap to the avatar cache under the file name made for id 5, opens CacheViewer,
 * and expects its container to list that one file by name.
 */
package com.cylatra.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.avatars.AvatarCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CacheViewerTest {
	@Test
	public void listsTheCachedAvatars() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.getAvatarCache().saveBitmap(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), AvatarCache.generateFilename(5));
		CacheViewer activity = Robolectric.buildActivity(CacheViewer.class, new Intent(app, CacheViewer.class)).setup().get();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
		// Exactly one row, so the test counts on no other file being in the cache.
		assertEquals(1, container.getChildCount());
		// The row shows the bare file name the cache used for id 5.
		assertEquals("5.png", ((TextView) container.getChildAt(0)).getText().toString());
	}
}
