/*
 * Lays its child screens side by side in one horizontal strip, optionally with a divider image
 * between neighbours, and lets the user drag the strip and release it onto one screen.
 * onInterceptTouchEvent takes a gesture from a child once it moves horizontally past the touch
 * slop. onTouchEvent then scrolls with the finger inside the strip's bounds, and on release a
 * fling or the nearest position picks the screen. snapToScreen records that screen as current,
 * tells ViewListener children, and starts the Scroller, whose frames computeScroll applies. The
 * scrollX field carries the scroll position between these steps, and ControllerListeners hear a
 * gesture that moves by one screen as onNext or onPrev.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.cylatra.util.Debug;
import com.cylatra.util.EventDispatcher;

public class FlingFlipper extends ViewGroup {

    /**
     * Upper bound on a snap animation in milliseconds; shorter snaps last one millisecond per
     * pixel moved, as set in snapToScreen.
     */
    private static final int TRANSITION_DURATION_MILLIS = 200;
    /**
     * Release speed in pixels per second, as computed in onTouchEvent, above which a release turns
     * the page instead of settling on the nearest screen.
     */
    private static final int SNAP_VELOCITY = 300;
    /**
     * The first screen shown is the second one; snapToScreen ignores this index until a child
     * exists for it.
     */
    private static final int DEFAULT_SCREEN = 1;

    /**
     * X of the last handled touch: the down point while intercepting, then each move's point, so
     * drags are applied as differences.
     */
    private float lastTouchX;
    private int touchSlope;
    private VelocityTracker velocityTracker;
    /**
     * Index among screens only, not among all children; getScreenViewIndex converts it when
     * dividers are interleaved.
     */
    private int currentScreen = DEFAULT_SCREEN;
    /**
     * Set once a drag passes the touch slop, and cleared on each down, up or cancel seen by
     * onInterceptTouchEvent.
     */
    private boolean isScrollingNow = false;
    private Scroller scroller;
    /**
     * Copy of getScrollX() refreshed after each touch event and each animation frame; snaps and
     * drag clamps start from it.
     */
    private int scrollX;
    private EventDispatcher<ControllerListener> dispatcher = new EventDispatcher<ControllerListener>();
    /**
     * Holds children that implement ViewListener, which are told which screen becomes current on
     * every snap.
     */
    private EventDispatcher<ViewListener> childDispatcher = new EventDispatcher<ViewListener>();
    /**
     * Mirrors a descendant's request not to intercept, so a drag it owns is left alone until the
     * gesture ends.
     */
    private boolean disableTouchEventIntercepting = false;
    private Drawable dividerDrawable;
    private int dividerWidth;
    /**
     * With dividers the child list alternates screen, divider, screen, so screen i sits at child
     * 2i and the divider after it at 2i+1.
     */
    private int screensTotal = 0;
    private int dividersTotal = 0;
    private int screenPadding;

    public FlingFlipper(Context context) {
        super(context);
        init(context);
    }

    public FlingFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from both constructors; reads the platform touch slop that tells a drag from a tap,
     * and builds the Scroller that animates snaps.
     */
    public void init(Context context) {
        touchSlope = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        scroller = new Scroller(context, new DecelerateInterpolator(0.7f));
    }

    @Override
    public void addView(View child) {
        // A divider is made only when a child is already present, and it is added before the new
        // child, keeping the screen-divider alternation that the index arithmetic expects.
        View view = onChildAdded(child);
        if(view != null) {
            super.addView(view);
        }
        super.addView(child);
    }

    @Override
    public void removeView(View view) {
        int i = getScreenIndex(view);
        // Takes the divider that follows this screen; the last screen has none after it, so it
        // takes the one before it.
        View divider = getDividerView(i);
        if(divider == null && i > 0) divider = getDividerView(i - 1);
        if(divider != null) {
            super.removeView(divider);
            dividersTotal --;
        }
        // Counts drop and currentScreen is clamped so it still names a screen: removing the last
        // of three screens while on it moves currentScreen from 2 to 1.
        super.removeView(view);
        screensTotal --;
        if(currentScreen >= screensTotal) {
            currentScreen = screensTotal - 1;
        }
    }

    public int getScreenPadding() {
        return screenPadding;
    }

    public void setScreenPadding(int screenPadding) {
        this.screenPadding = screenPadding;
    }

    /**
     * Counts the child as a screen and returns the divider to place before it, or null for the
     * first child or when no divider drawable is set.
     */
    private View onChildAdded(View child) {
        View additionView = null;
        if (getChildCount() != 0 && dividerDrawable != null) {
            additionView = createDivider();
            dividersTotal ++;
        }
        if(child instanceof ViewListener) {
            childDispatcher.addWeakListener((ViewListener) child);
        }
        screensTotal ++;
        return additionView;
    }
    
    /**
     * A missing resource is only logged, and the previous drawable stays in place.
     */
    public void setDividerResource(int id) {
        try {
            dividerDrawable = getContext().getResources().getDrawable(id);
            requestLayout();
        } catch (Resources.NotFoundException ex) {
            Debug.error(FlingFlipper.class, ex.getMessage());
        }
    }

    public void setDividerWidth(int width) {
        dividerWidth = width;
        requestLayout();
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Child index of a screen, doubled when dividers are interleaved, so screen 2 is child 4.
     */
    private int getScreenViewIndex(int screenIndex) {
        return (dividerDrawable != null) ? screenIndex * 2 : screenIndex;
    }
    
    /**
     * Inverse of getScreenViewIndex; integer division maps child index 4 back to screen 2.
     */
    private int getScreenIndex(View view) {
        int index = indexOfChild(view);
        if(dividerDrawable != null) index /= 2;
        return index;
    }

    private View getScreenView(int screenIndex) {
        return getChildAt(getScreenViewIndex(screenIndex));
    }

    private View getCurrentScreenView() {
        return getScreenView(currentScreen);
    }

    /**
     * Width a screen takes in the strip: its own width plus the divider after it, which the last
     * screen lacks.
     */
    public int getScreenWidth(int index) {
        return (dividerDrawable != null && index != screensTotal - 1)
                ? getWidth() + dividerWidth - screenPadding * 2
                : getWidth() - screenPadding * 2;
    }

    /**
     * Stride between the left edges of neighbouring screens, used for snapping. With width 480,
     * divider 10 and padding 20, screens measured to 440 plus a 10-pixel divider give a stride of
     * 450, so screen 2 starts at 900.
     */
    public int getFullScreenWidth() {
        return (dividerDrawable == null)
                ? getWidth() - screenPadding * 2
                : getWidth() + dividerWidth - screenPadding * 2;
    }

    /**
     * Each divider is a new ImageView that stretches the drawable to the size measureDividers
     * gives it.
     */
    private View createDivider() {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(dividerDrawable);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }
    
    /**
     * Returns the divider that follows screen index; getChildAt yields null past the end, as for
     * the last screen.
     */
    private ImageView getDividerView(int index) {
        return (dividerDrawable == null)
         ? null
         : (ImageView) getChildAt(index * 2 + 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        if (screensTotal < 2) return false; // don't horizontal-swipe, if there is only one item in slider
        final float x = ev.getX();
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                isScrollingNow = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once the slop is passed the flag stays set, so later moves keep intercepting
                // until up or cancel.
                if (isScrollingNow) break;
                // lastTouchX is not moved here, so the distance is measured from the down point
                // and a slow drag still adds up past the slop.
                final float pixelsDragged = Math.abs(x - lastTouchX);
                if (pixelsDragged > touchSlope) {
                    isScrollingNow = true;
                }
                break;
            }
            // Ending the gesture also forgets any child's request not to intercept.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                isScrollingNow = false;
                disableTouchEventIntercepting = false;
            }
        }

        if(isScrollingNow && !disableTouchEventIntercepting){
            // The drag is taken from a child, so onTouchEvent saw no down that stops a snap.
            abortScrollAnimation();
            intercept = true;
        }

        return intercept;
    }

    private boolean isScrollFinished(){
        return scroller.isFinished();
    }

    private void abortScrollAnimation(){
        scroller.forceFinished(true);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Passes the request on as usual and keeps a copy, which the intercept check reads.
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        disableTouchEventIntercepting = disallowIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created on the first event and then kept, collecting movements for the
        // release velocity.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final float x = event.getX();
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if(!isScrollFinished()){
                    abortScrollAnimation();
                }
                lastTouchX = x;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A positive delta means the finger moved left, which advances the strip.
                float delta = lastTouchX - x;
                lastTouchX = x;
                if(delta < 0) {
                    // Clamped so scrolling back stops at 0: with scrollX 30 and delta -50 it
                    // scrolls by -30.
                    if(scrollX > 0) scrollBy((int) Math.max(-scrollX, delta), 0);
                } else if(delta > 0) {
                    // Room left before the current screen's width would pass the right edge of the
                    // last screen; a forward drag is cut down to it.
                    int availableToScroll = getScreenView(screensTotal - 1).getRight()
                            - scrollX - getScreenWidth(currentScreen);
                    if(availableToScroll > 0)
                        scrollBy((int) Math.min(availableToScroll, delta), 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity in pixels per second; a positive value is a rightward fling, which goes
                // back one screen.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                // A fling at the first or last screen falls through to snapToDestination.
                if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                    for(ControllerListener controllerListener : dispatcher.getListeners()) {
                        controllerListener.onPrev();
                    }
                } else if (velocityX < -SNAP_VELOCITY && currentScreen < screensTotal - 1) {
                    snapToScreen(currentScreen + 1);
                    for(ControllerListener controllerListener : dispatcher.getListeners()) {
                        controllerListener.onNext();
                    }
                } else {
                    snapToDestination();
                }
                break;
            }
            // A cancelled drag settles on the nearest screen, like a slow release.
            case MotionEvent.ACTION_CANCEL: {
                snapToDestination();
                break;
            }
        }
        // Recorded after scrollBy so the next move's clamp and any snap start from where the strip
        // now is.
        scrollX = getScrollX();
        // The down is taken, so the rest of the gesture comes here when no child takes it.
        return isScrollingNow || action == MotionEvent.ACTION_DOWN;
    }

    private void snapToDestination() {
        final int scrollX = this.scrollX;
        final int screenWidth = getFullScreenWidth();
        // Adding half a stride before dividing rounds to the nearest screen: with stride 450,
        // scrollX 700 gives 925 / 450 = 2 and 600 gives 825 / 450 = 1. The stride must be
        // positive.
        final int whichScreen = (scrollX + (screenWidth / 2)) / screenWidth;
        final int previousScreen = currentScreen;
        // Snaps first, so listeners find the new screen current, as after a fling.
        snapToScreen(whichScreen);

        // Only a move of exactly one screen is reported; staying put or jumping further notifies
        // nobody.
        if(whichScreen == previousScreen + 1) {
            for(ControllerListener controllerListener : dispatcher.getListeners()) {
                controllerListener.onNext();
            }
        }
        if(whichScreen == previousScreen - 1) {
            for(ControllerListener controllerListener : dispatcher.getListeners()) {
                controllerListener.onPrev();
            }
        }
    }

    public void snapToScreen(int screen) {
        final int viewIndex = getScreenViewIndex(screen);
        // An index with no matching child is ignored, leaving currentScreen and the scroll
        // untouched.
        if (!(viewIndex >= 0 && viewIndex < getChildCount())) {
            return;
        }

        currentScreen = screen;
        View view = getCurrentScreenView();
        // Children that implement ViewListener are told of the current screen with addedNow false,
        // even when the screen did not change.
        for(ViewListener listener : childDispatcher.getListeners()) {
            listener.onCurrentViewSelected(view, false);
        }

        final int newX = screen * getFullScreenWidth();
        int delta = newX - scrollX;
        abortScrollAnimation();
        // The running animation is forced to end first. Duration is one millisecond per pixel,
        // capped at 200: a 450-pixel snap takes 200 ms, a 40-pixel one 40 ms, and no movement 0
        // ms.
        scroller.startScroll(scrollX, 0, delta, 0, Math.min(TRANSITION_DURATION_MILLIS, Math.abs(delta)));
        // The redraw this requests calls computeScroll, which steps the animation.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Runs while the Scroller has frames left; each step scrolls to the animation's position
        // and asks for another redraw, which calls this again.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollTo(scrollX, 0);
            postInvalidate();
        }
    }

    /**
     * Snaps to the screen holding the given child, without notifying ControllerListeners.
     */
    public void snapToView(View view) {
        int screenIndex = getScreenIndex(view);
        snapToScreen(screenIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Screens are measured first to find the tallest; the view then takes that height exactly,
        // whatever height the parent offered.
        final int maxHeight = getMaxHeight(widthMeasureSpec, heightMeasureSpec);
        measureDividers(heightMeasureSpec);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureDividers(int heightMeasureSpec) {
        // Each divider gets exactly dividerWidth and the parent's height spec.
        for (int i = 0; i < dividersTotal; i++) {
            View divider = getDividerView(i);
            int widthSpec = MeasureSpec.makeMeasureSpec(dividerWidth, MeasureSpec.EXACTLY);
            divider.measure(widthSpec, heightMeasureSpec);
        }
    }

    private int getMaxHeight(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        // Screens are offered the parent's full height exactly and the tallest measured height
        // wins; with no screens the result is 0.
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        // Screens are narrower by the padding on each side, as the snap stride counts them.
        int screenWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - screenPadding * 2, MeasureSpec.getMode(widthMeasureSpec));
        for (int i = 0; i < screensTotal; i++) {
            View child = getScreenView(i);
            child.measure(screenWidthSpec, maxHeightSpec);
            int h = child.getMeasuredHeight();
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        return maxHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places every child that is not gone, screens and dividers alike, edge to edge from x 0
        // at its measured size, so the strip is wider than the view and scrolling reveals the
        // rest.
        final int count = getChildCount();
        int offset_x = 0;
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int width = child.getMeasuredWidth();
                child.layout(offset_x, 0, offset_x + width, child.getMeasuredHeight());
                offset_x += width;
            }
        }
        // Each layout snaps to the current screen again, which also notifies the ViewListener
        // children again.
        snapToScreen(currentScreen);
    }

    /**
     * ControllerListeners hear onNext and onPrev only from touch gestures, not from calls to
     * snapToScreen or snapToView.
     */
    public void addListener(ControllerListener controllerListener) {
        dispatcher.addListener(controllerListener);
    }

    public void removeListener(ControllerListener controllerListener) {
        dispatcher.removeListener(controllerListener);
    }

    /**
     * Returns the child at the current screen's index, or null if no child has that index.
     */
    public View getCurrentView(){
        return getCurrentScreenView();
    }

    public interface ControllerListener {
        void onNext();
        void onPrev();
    }

    public interface ViewListener {

        void onCurrentViewSelected(View view, boolean addedNow);
    }
}
