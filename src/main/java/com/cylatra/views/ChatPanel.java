/*
 * Shows contact cards as a carousel. Each Adapter inflates its own view into this group. The
 * adapters list is kept as a rotation of insertion order that starts at the current card.
 * linearList keeps plain insertion order and bounds next and prev. Any change to the current card
 * re-sorts adapters, switches the first card to extended mode and the rest to small mode, then
 * requests layout. onLayout places the current card at the left, the next at the right edge and
 * the rest between them, sliding each from its previous x once navigation has begun.
 */
package com.cylatra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.cylatra.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

public class ChatPanel extends ViewGroup {

	private ArrayList<Adapter> adapters = new ArrayList<Adapter>();
	/**
	 * Insertion order, never re-sorted; used for the next/prev bounds and for item lookup.
	 */
	private ArrayList<Adapter> linearList = new ArrayList<Adapter>();
	private Adapter currentAdapter;
	private Listener listener;
	/**
	 * Stays false until the first next or prev, so earlier layouts place cards without sliding;
	 * nothing resets it.
	 */
	private boolean animationEnabled = false;
	private boolean inverseZOrder = false;
	/**
	 * Left x of each card from the previous layout, used as the start of its slide animation; new
	 * cards start at 0.
	 */
	private Map<Adapter, Integer> oldX = new Hashtable<Adapter, Integer>();

	public ChatPanel(Context context) {
		super(context);
		init();
	}

	public ChatPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	/**
	 * The first adapter added becomes current.
	 */
	public void addAdapter(Adapter adapter) {
		adapter.inflate(this);
		adapters.add(adapter);
		linearList.add(adapter);
		oldX.put(adapter, 0);

		if (currentAdapter == null)
			currentAdapter = adapter;

		rearrangeViews();
		requestLayout();
	}

	public void removeAdapter(Adapter adapter) {
		adapters.remove(adapter);
		linearList.remove(adapter);
		oldX.remove(adapter);
		// The card after the removed current one takes its place.
		if (adapter == currentAdapter)
			currentAdapter = adapters.isEmpty() ? null : adapters.get(0);

		removeView(adapter.getView());
		adapter.deflate();

		rearrangeViews();
		requestLayout();
	}

	private void rearrangeViews() {
		// Sorts a copy, so the comparator reads the positions from before the sort.
		ArrayList<Adapter> sorted = new ArrayList<Adapter>(adapters);
		Collections.sort(sorted, new Comparator<Adapter>() {

			@Override
			public int compare(Adapter lhs, Adapter rhs) {
				// Rotation example: with four cards and the current one at index 2, indexes 2, 3,
				// 0, 1 get stack indexes 0, 1, 2, 3, so the sorted order is 2, 3, 0, 1.
				return getStackIndex(adapters.indexOf(lhs))
						- getStackIndex(adapters.indexOf(rhs));
			}
		});
		adapters = sorted;

		// Each view is brought to the front in list order, so the last card in stack order is
		// drawn on top.
		for (int i = 0; i < adapters.size(); i++) {
			Adapter adapter = adapters.get(i);
			if (i == 0)
				adapter.switchToExtendedMode();
			else
				adapter.switchToSmallMode();
			bringChildToFront(adapter.getView());
		}
	}

	/**
	 * Distance of a position after the current card, wrapping around the end of the list.
	 */
	private int getStackIndex(int index) {

		int currentIndex = adapters.indexOf(currentAdapter);
		return index == currentIndex ? 0 : index - currentIndex < 0 ? adapters
				.size() + (index - currentIndex) : index - currentIndex;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {

		// With no cards, the panel falls back to its minimum size.
		if (adapters.isEmpty()) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			return;
		}

		View currentView = currentAdapter.getView();
		int childUnspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		switch (MeasureSpec.getMode(widthSpec)) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				// Each card may use at most half the width; for example, a width of 480 lets a
				// card be up to 240 wide. The panel takes the full width and the current card's
				// height.
				int width = MeasureSpec.getSize(widthSpec) / 2;
				for (Adapter adapter : adapters)
					adapter.getView().measure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightSpec);
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec),
								MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
								currentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
				break;
			case MeasureSpec.UNSPECIFIED:
				// Without a width limit, only the current card is measured, and the panel allows
				// up to twice its width.
				currentView.measure(childUnspecifiedSpec, childUnspecifiedSpec);
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(currentView.getMeasuredWidth() * 2,
								MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(currentView.getMeasuredHeight(),
								MeasureSpec.AT_MOST));
				break;
		}
	}

	@Override
	protected void onLayout(boolean b, int lp, int tp, int rp, int bp) {
		int width = Math.abs(rp - lp);
		int height = Math.abs(bp - tp);

		if (currentAdapter == null)
			return;

		View current = currentAdapter.getView();
		layoutView(current, 0, 0);

		if (adapters.size() < 2)
			return;

		// After rearrangeViews, index 1 is the card following the current one, pinned to the right
		// edge.
		View right = adapters.get(1).getView();
		int rightWidth = right.getMeasuredWidth();
		layoutView(right, width - rightWidth, 0);

		if (adapters.size() < 3)
			return;

		// The remaining cards fan leftward from the right card toward the middle. With width 480,
		// five cards and rightWidth 100, dist is (240 - 100) / 3 = 46, giving left edges 334, 288
		// and 242.
		int dist = (width / 2 - rightWidth) / (adapters.size() - 2);
		for (int i = 2; i < adapters.size(); i++) {
			View item = adapters.get(i).getView();
			layoutView(item, width - rightWidth - (i - 1) * dist, 0);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Lets every adapter drop its contact listener once the panel leaves the window.
		for (Adapter a : adapters)
			a.deflate();
	}

	private void layoutView(View view, int left, int top) {
		if (view == null)
			return;

		Adapter adapter = findAdapterByView(view);
		view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
		if (animationEnabled) {
			// The animation starts offset by the old minus the new x and ends at 0, so the card
			// appears to glide from where it was.
			Animation animation = createAnimation(oldX.get(adapter), left);
			view.startAnimation(animation);
		}
		oldX.put(adapter, left);
	}

	private Adapter findAdapterByView(View view) {
		for (Adapter adapter : adapters) {
			if (adapter.getView() == view)
				return adapter;
		}
		return null;
	}

	private Animation createAnimation(int start, int end) {
		// The offset is measured in absolute pixels from the card's new laid-out position, which
		// is why the end delta is 0.
		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, start
				- end, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		animation.setDuration(300);
		return animation;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int width = getWidth();
			// A tap on the right half moves forward and a tap on the left half moves back. The
			// listener is notified even when the move is refused at either end.
			if (event.getX() > width / 2) {
				next();
				if (listener != null)
					listener.onNext();
			} else {
				prev();
				if (listener != null)
					listener.onPrev();
			}
		}
		return super.onTouchEvent(event);
	}

	public void next() {
		// Refuses to move past the last card in insertion order, so the carousel does not wrap
		// forward.
		if (linearList.indexOf(currentAdapter) >= linearList.size() - 1) {
			return;
		}

		enableAnimation();
		Debug.info(ChatPanel.class, "index: " + adapters.indexOf(currentAdapter));
		// The current card is at index 0 after rearranging, so this picks the card at stack index
		// 1.
		currentAdapter = adapters.get(adapters.indexOf(currentAdapter) + 1);
		Debug.info(ChatPanel.class, "next");
		rearrangeViews();
		requestLayout();
	}

	public void prev() {
		if (linearList.indexOf(currentAdapter) <= 0) {
			return;
		}

		enableAnimation();
		Debug.info(ChatPanel.class, "index: " + adapters.indexOf(currentAdapter));
		// The last card in stack order is the one inserted just before the current card; the bound
		// check above keeps this from wrapping to the end.
		currentAdapter = adapters.get(adapters.size() - 1);
		Debug.info(ChatPanel.class, "prev");
		rearrangeViews();
		// rearrangeViews leaves the last card on top, so the new current card is raised again
		// here.
		bringChildToFront(currentAdapter.getView());
		requestLayout();
	}

	private void enableAnimation() {
		animationEnabled = true;
	}

	public void addListener(Listener listener) {
		// Holds a single listener; a second call replaces the first.
		this.listener = listener;
	}

	public interface Listener {
		void onPrev();

		void onNext();
	}

	public void snapToItem(Object item) {
		Adapter adapter = findAdapterByItem(item);
		if (adapter == null)
			return;
		currentAdapter = adapter;
		rearrangeViews();
		requestLayout();
	}

	public Adapter findAdapterByItem(Object item) {
		for (Adapter adapter : linearList) {
			// Matches by reference, not by equals.
			if (adapter.getItem() == item)
				return adapter;
		}
		return null;
	}

	/**
	 * inflate must add the view to the container the panel passes in, and getView is read right
	 * after it. deflate runs on removal and on detach.
	 */
	public interface Adapter {
		void inflate(ViewGroup container);

		void deflate();

		View getView();

		void switchToSmallMode();

		void switchToExtendedMode();

		Object getItem();
	}
}
