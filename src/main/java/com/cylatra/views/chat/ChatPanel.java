/*
 * Horizontal panel that shows one view per adapter: the current adapter's view is widened and the
 * others overlap in strips to its left and right, in list order. Adapters join through addAdapter,
 * which inflates their views into this panel. rearrangeViews then sets each adapter's mode and
 * stacking order, and onMeasure and onLayout size and place the views. A tap on the right or left
 * half moves the selection by one. Once attached, each view slides from the previous left position
 * stored in oldX to its new one.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class ChatPanel extends ViewGroup {
   /**
    * List order is left-to-right order on screen; currentAdapter is null only while the list is
    * empty.
    */
   private ArrayList<Adapter> adapters = new ArrayList<Adapter>();
   private Adapter currentAdapter;

   /**
    * MIN_OVERLAP shortens each side strip's step; MIN_SELECTED_PART caps each child's measured
    * width at 65% of the panel, and in onLayout it caps all side strips together at the remaining
    * 35%.
    */
   private static final int MIN_OVERLAP = 10;
   private static final float MIN_SELECTED_PART = 0.65f;
   private boolean animationEnabled = false;
   private static final int TRANSITION_DURATION_MILLIS = 200;

   /**
    * Last left coordinate given to each adapter's view, used as the start of its slide animation;
    * new adapters start at 0.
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
    * Inflating first lets rearrangeViews find the adapter's view; the first adapter added becomes
    * current.
    */
   public void addAdapter(Adapter adapter) {
      adapter.inflate(this);
      adapters.add(adapter);
      oldX.put(adapter, 0);
      if (currentAdapter == null) {
         currentAdapter = adapter;
      }
      rearrangeViews();
      requestLayout();
   }

   public void removeAdapter(Adapter adapter) {
      if (adapter != null) {
         adapters.remove(adapter);
         oldX.remove(adapter);
         adapter.deflate(this);
         // After removal indexOf cannot find the old current adapter, so selectNextAdapter makes
         // the first remaining adapter current, or null if none remain.
         if (adapter == currentAdapter) {
            selectNextAdapter();
         }
         rearrangeViews();
         requestLayout();
      }
   }

   /**
    * Leaves the current adapter alone while it is still in the list.
    */
   private void selectNextAdapter() {
      int currentIndex = currentAdapter == null ? -1 : adapters.indexOf(currentAdapter);
      if (currentIndex == -1) {
         if (adapters.isEmpty()) {
            currentAdapter = null;
         } else {
            currentAdapter = adapters.get(0);
         }
      }
   }

   /**
    * Views are brought to the front in list order, so the last adapter ends up drawn on top,
    * whichever one is current.
    */
   private void rearrangeViews() {
      for (Adapter adapter : adapters) {
         if (adapter == currentAdapter) {
            adapter.switchToExtendedMode();
         } else {
            adapter.switchToSmallMode();
         }
         bringChildToFront(adapter.getView());
      }
   }

   /**
    * The Rect only carries the four padding amounts; it is not a real rectangle.
    */
   private Rect getPaddingRect() {
      Rect paddingRect = new Rect();
      paddingRect.left += getPaddingLeft();
      paddingRect.right += getPaddingRight();
      paddingRect.top += getPaddingTop();
      paddingRect.bottom += getPaddingBottom();
      return paddingRect;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Rect paddingRect = getPaddingRect();

      // With no children the panel measures through the default path with no size limits.
      if (adapters.isEmpty()) {
         super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
         return;
      }

      // currentAdapter is set whenever the list is non-empty, as addAdapter and removeAdapter keep
      // it.
      View currentView = currentAdapter.getView();

      int correctedWidthMeasureSpec;
      int childWidthMeasureSpec = MeasureSpec.UNSPECIFIED;

      final int mode = MeasureSpec.getMode(widthMeasureSpec);
      final int allowedSize = MeasureSpec.getSize(widthMeasureSpec);
      switch (mode) {
      case MeasureSpec.AT_MOST:
      case MeasureSpec.EXACTLY:
         // Children may take at most 65% of the offered width, minus horizontal padding; with 1000
         // offered and padding 10 on each side, each child is measured AT_MOST 630.
         final int unselectedWidth = (int)(allowedSize * MIN_SELECTED_PART);
         final int height = MeasureSpec.getSize(heightMeasureSpec);

         for (Adapter adapter : adapters) {
            adapter.getView().measure(
               MeasureSpec.makeMeasureSpec(unselectedWidth - paddingRect.left - paddingRect.right, MeasureSpec.AT_MOST),
               MeasureSpec.makeMeasureSpec(height - paddingRect.top - paddingRect.bottom, MeasureSpec.getMode(heightMeasureSpec)));
         }
         // The panel takes exactly the offered width, and the current child's height plus vertical
         // padding.
         correctedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
         super.onMeasure(correctedWidthMeasureSpec,
            MeasureSpec.makeMeasureSpec(currentView.getMeasuredHeight() + paddingRect.top + paddingRect.bottom, MeasureSpec.EXACTLY));
         break;

      // Without a width limit children measure freely, and the panel asks for at most twice the
      // current child's width.
      case MeasureSpec.UNSPECIFIED:
         for (Adapter adapter : adapters) {
            adapter.getView().measure(childWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
         }
         super.onMeasure(
            MeasureSpec.makeMeasureSpec(currentView.getMeasuredWidth() * 2 + paddingRect.left + paddingRect.right, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(currentView.getMeasuredHeight() + paddingRect.top + paddingRect.bottom, MeasureSpec.AT_MOST));
      default:
         break;
      }
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      Rect paddingRect = getPaddingRect();
      // Children are placed in the panel's own coordinates, which start at 0,0.
      final Rect clip = new Rect(paddingRect.left, paddingRect.top, r - l - paddingRect.right, b - t - paddingRect.bottom);
      if (currentAdapter != null) {
         int currentIndex = adapters.indexOf(currentAdapter);
         float i = 0;
         View currentView = currentAdapter.getView();
         // The current view's height is used as selectedWidth. With three adapters, a height of
         // 100 and a clip width of 1000, unselectedWidth is (100 - 10) * 2 = 180, under the cap of
         // 350, and items_offset is (180 - 100) / 1 = 80.
         final float selectedWidth = currentView.getHeight();
         float unselectedWidth = (selectedWidth - MIN_OVERLAP) * (adapters.size() - 1);
         unselectedWidth = Math.min(unselectedWidth, clip.width() * (1 - MIN_SELECTED_PART));
         float items_offset = 0;
         if (adapters.size() > 2) {
            items_offset = (unselectedWidth - selectedWidth) / (adapters.size() - 2);
         } else if (adapters.size() == 2) {
            // With two adapters the single side strip steps by selectedWidth less the overlap.
            items_offset = selectedWidth - MIN_OVERLAP;
         }

         float left = clip.left;
         // Views before the current one are placed from the left edge, each items_offset further
         // right.
         for (i = 0; i < currentIndex; i++) {
            layoutView(adapters.get((int)i).getView(), (int)left, clip.top);
            left += items_offset;
         }

         // The current view is re-measured to fill the width left after the side strips, 820 in
         // the example, keeping its measured height.
         currentView.measure( MeasureSpec.makeMeasureSpec((int)(clip.width() - unselectedWidth), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(currentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
         layoutView(currentView, (int)left, clip.top);
         left += clip.width() * MIN_SELECTED_PART;
         // Views after the current one are placed from the right end inwards, last adapter first,
         // starting one selectedWidth from the right edge; with current index 1 in the example,
         // the current view lands at 80 and the third view at 900.
         float right = clip.right - selectedWidth;
         for (i = adapters.size() - 1; i > currentIndex; i--) {
            layoutView(adapters.get((int)i).getView(), (int)right, clip.top);
            right -= items_offset;
         }
      }
   }

   /**
    * Lays out only views owned by an adapter, starts the slide from the stored left once animation
    * is on, then records the new left for the next layout.
    */
   private void layoutView(View view, int left, int top, int width, int height) {
      if (view != null) {
         final Adapter adapter = findAdapterByView(view);
         if (adapter != null) {
            view.layout(left, top, left + width, top + height);
            if (animationEnabled) {
               Animation animation = createAnimation(oldX.get(adapter), left);
               view.startAnimation(animation);
            }
            oldX.put(adapter, left);
         }
      }
   }

   /**
    * Uses the size from the latest measure pass.
    */
   private void layoutView(View view, int left, int top) {
      layoutView(view, left, top, view.getMeasuredWidth(), view.getMeasuredHeight());
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Slide animations start once the panel is attached; nothing in this class turns them off
      // again.
      enableAnimation();
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Adapters stay in the list after their views are deflated here.
      for (Adapter adapter : adapters) {
         adapter.deflate(this);
      }
   }

   /**
    * Returns the internal list itself; changes made through it bypass inflate, deflate and oldX
    * bookkeeping.
    */
   public Collection<Adapter> getAdapters() {
      return adapters;
   }

   private Adapter findAdapterByView(View view) {
      for (Adapter adapter : adapters) {
         // Matches by reference, not by equals.
         if (adapter.getView() == view) {
            return adapter;
         }
      }
      return null;
   }

   private Animation createAnimation(int oldLeft, int newLeft) {
      // Starts offset by oldLeft - newLeft and ends at 0. A view moved from 80 to 0 starts 80
      // pixels right of its new place and slides back over 200 ms, with no vertical offset.
      Animation animaton = new TranslateAnimation(Animation.ABSOLUTE, oldLeft - newLeft, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
         0, Animation.RELATIVE_TO_SELF, 0);
      animaton.setDuration(TRANSITION_DURATION_MILLIS);
      return animaton;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Only ACTION_DOWN is handled: x past half the width goes to next, otherwise prev. The
      // listener is told even when the selection was already at that end.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         int w = getWidth();
         if (event.getX() > w / 2) {
            next();
            if (listener != null) {
               listener.onNext();
            }
         } else {
            prev();
            if (listener != null) {
               listener.onPrev();
            }
         }
      }
      return super.onTouchEvent(event);
   }

   public void next() {
      int currentIndex = adapters.indexOf(currentAdapter);
      // Does nothing on the last adapter; otherwise moves the selection one step right and re-lays
      // out with animation.
      if (currentIndex < adapters.size() - 1) {
         enableAnimation();
         currentAdapter = adapters.get(adapters.indexOf(currentAdapter) + 1);
         rearrangeViews();
         requestLayout();
      }
   }

   public void prev() {
      int currentIndex = adapters.indexOf(currentAdapter);
      // Does nothing on the first adapter; otherwise moves the selection one step left.
      if (currentIndex > 0) {
         enableAnimation();
         currentAdapter = adapters.get(adapters.indexOf(currentAdapter) - 1);
         rearrangeViews();
         requestLayout();
      }
   }

   private void enableAnimation() {
      animationEnabled = true;
   }

   public interface Adapter {
      View getView();

      void inflate(ViewGroup parent);

      Object getItem();

      void deflate(ViewGroup parent);

      void switchToExtendedMode();

      void switchToSmallMode();
   }

   public interface Listener {
      void onNext();

      void onPrev();
   }

   private Listener listener;

   public void addListener(Listener listener) {
      // Keeps a single listener; a later call replaces the earlier one.
      this.listener = listener;
   }

   public void snapToItem(Object item) {
      // Adapters are matched by item reference; an unknown item leaves the selection unchanged.
      Adapter adapter = findAdapterByItem(item);
      if (adapter != null) {
         currentAdapter = adapter;
         rearrangeViews();
         requestLayout();
      }
   }

   public Adapter findAdapterByItem(Object item) {
      for (Adapter adapter : adapters) {
         if (adapter.getItem() == item) {
            return adapter;
         }
      }
      return null;
   }

   public void select(Adapter adapter) {
      // Pass an adapter already added here, since onLayout positions views by the current
      // adapter's index in the list.
      if (adapter != null) {
         currentAdapter = adapter;
         rearrangeViews();
         requestLayout();
      }
   }

   public Adapter getCurrentAdapter() {
      return currentAdapter;
   }
}
