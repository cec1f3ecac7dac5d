package com.cylatra.views;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card panel and the pager directly under views/. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/** A card whose view is as tall as given; it remembers whether it is shown in full. */
	static class Card implements ChatPanel.Adapter {
		final View view = new View(RuntimeEnvironment.getApplication());
		boolean extended;

		Card(int height) {
			view.setMinimumHeight(height);
		}

		public void inflate(ViewGroup container) { container.addView(view); }
		public void deflate() { }
		public View getView() { return view; }
		public void switchToSmallMode() { extended = false; }
		public void switchToExtendedMode() { extended = true; }
		public Object getItem() { return this; }
	}

	@Test
	public void chatPanelNextGoesThroughTheCardsInOrderAndARemovedCurrentCardGivesWayToTheNext() {
		ChatPanel panel = new ChatPanel(RuntimeEnvironment.getApplication());
		Card a = new Card(10), b = new Card(20), c = new Card(30);
		panel.addAdapter(a);
		panel.addAdapter(b);
		panel.addAdapter(c);
		panel.next();
		panel.next();
		assertTrue(c.extended);

		// c is current; removing it makes a, the card after it, current: the panel takes a's height.
		panel.removeAdapter(c);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		panel.measure(unspecified, unspecified);
		assertEquals(10, panel.getMeasuredHeight());
	}
}
