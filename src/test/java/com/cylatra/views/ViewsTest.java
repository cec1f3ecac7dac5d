package com.cylatra.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cylatra.R;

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
			// With an unspecified spec a plain View measures to its minimum height, which the test
			// reads back through the panel.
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
		// Starting at a, two next calls make c current, which switches it to extended mode.
		panel.next();
		panel.next();
		assertTrue(c.extended);

		// c is current; removing it makes a, the card after it, current: the panel takes a's height.
		panel.removeAdapter(c);
		// UNSPECIFIED lets the panel take the current card's own height instead of a size set from
		// outside.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		panel.measure(unspecified, unspecified);
		assertEquals(10, panel.getMeasuredHeight());
	}

	/** A pager of three 480 px screens in a frame, laid out at the second screen. */
	private static FlingFlipper flipper(boolean clickableScreens, int dividerWidth) {
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		FlingFlipper flipper = new FlingFlipper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			View screen = new View(RuntimeEnvironment.getApplication());
			// Clickable screens take the down event themselves, so the pager has to take the drag
			// over from a child.
			screen.setClickable(clickableScreens);
			flipper.addView(screen);
		}
		if (dividerWidth > 0) {
			flipper.setDivider(R.drawable.stroke_active);
			flipper.setDividerWidth(dividerWidth);
		}
		frame.addView(flipper);
		// Measuring and laying out at 480 px gives the pager its screen width before any drag or
		// snap.
		frame.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		frame.layout(0, 0, 480, 100);
		return flipper;
	}

	/** A drag from x 300 to x 0 handed to the pager's frame, with a move at x 250 first. */
	private static void dragLeft(FlingFlipper flipper) {
		ViewGroup frame = (ViewGroup) flipper.getParent();
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 250, 50, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 0, 50, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 0, 50, 0));
	}

	@Test
	public void flipperIsDraggedOverScreensThatTakeNoTouch() {
		FlingFlipper flipper = flipper(false, 0);
		dragLeft(flipper);
		// From screen 1, a 300 px leftward drag ends on screen 2.
		assertEquals(2, flipper.getCurrentScreen());
	}

	@Test
	public void flipperResetsToItsFirstShownScreenAfterADragTakenFromAScreen() {
		FlingFlipper flipper = flipper(true, 0);
		dragLeft(flipper);
		assertEquals(2, flipper.getCurrentScreen());
		// resetScreen returns to screen 1, where the pager was first laid out, not to screen 0.
		flipper.resetScreen();
		assertEquals(1, flipper.getCurrentScreen());
	}

	@Test
	public void flipperWithDividersStandsAtItsScreenAfterLayoutAndSnapsFromThere() {
		FlingFlipper flipper = flipper(false, 4);
		// Screen 1 starts after one 480 px screen and one 4 px divider: 480 + 4 = 484.
		assertEquals(484, flipper.getScrollX());
		flipper.snapToScreen(2);
		flipper.computeScroll();
		// A single computeScroll right after snapToScreen must still read 484: the snap starts
		// from the laid-out position, not from 0.
		assertEquals(484, flipper.getScrollX());
	}
}
