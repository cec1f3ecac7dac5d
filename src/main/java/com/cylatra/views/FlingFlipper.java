/*
 * Lays its children side by side as horizontal screens, optionally separated by a drawn divider,
 * and lets the user swipe between them. Touch events first pass through onInterceptTouchEvent,
 * which claims a gesture once it moves past the touch slop or starts while an animation is
 * running. onTouchEvent then drags the content and, on release, picks a target screen from the
 * fling velocity or from the nearest screen boundary. snapToScreen starts a Scroller animation
 * that computeScroll advances frame by frame. The cached scrollX is shared by all of these and
 * must track the real scroll offset.
 */
package com.cylatra.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.cylatra.util.Debug;
import com.cylatra.util.EventDispatcher;

public class FlingFlipper extends ViewGroup
{
    /**
     * While null, layout and snapping ignore dividerWidth.
     */
    private Drawable divider;
    /**
     * Gap in pixels left after each child while a divider is set; it stays 0 until setDividerWidth
     * is called.
     */
    private int dividerWidth;

    /**
     * Index of the screen shown or being animated to; it starts on the second child.
     */
    private int currentScreen = DEFAULT_SCREEN;

    /**
     * Fling threshold in pixels per second, matching the units from computeCurrentVelocity(1000)
     * in onTouchEvent.
     */
    private static final int SNAP_VELOCITY = 300;

    private Scroller scroller;

    private VelocityTracker velocityTracker;

    private int touchSlope;
    private float lastTouchX;
    /**
     * onInterceptTouchEvent returns this flag, so once it is true the children stop getting the
     * gesture.
     */
    private boolean isScrollingNow = false;

    private EventDispatcher<Listener> dispatcher = new EventDispatcher<Listener>();

    /**
     * Start point of each snap animation; it is refreshed after every touch event, every animation
     * frame and every measure.
     */
    private int scrollX;

    private static final int DEFAULT_SCREEN = 1;

    public FlingFlipper(Context context)
    {
        super(context);
        
        init(context);
    }

    public FlingFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init(context);
    }

    /**
     * If the lookup fails, the failure is logged and the previous divider stays; on success a new
     * layout re-spaces the children.
     */
    public void setDivider(int id)
    {
        try
        {
            divider = this.getContext().getResources().getDrawable(id);
            this.requestLayout();
        }
        catch(Resources.NotFoundException ex)
        {
            Debug.error(FlingFlipper.class, ex.getMessage());
        }
    }

    public void init(Context context)
    {
        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the dividers.
        this.setWillNotDraw(false);

        scroller = new Scroller(context);
        touchSlope = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) );
    }

    public int getCurrentScreen()
    {
        return currentScreen;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        final float x = ev.getX();

		switch (ev.getAction())
		{
        case MotionEvent.ACTION_DOWN:
            lastTouchX = x;
            // A touch that lands while a snap is still running is claimed at once, so the user can
            // catch the moving content.
            isScrollingNow = !scroller.isFinished();
            break;

			
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            isScrollingNow = false;
            break;

        case MotionEvent.ACTION_MOVE:
        		if(isScrollingNow)
        			break;

	        // Only horizontal distance from the down point counts, so vertical movement is left to
	        // the children.
	        final float pixelsDragged = Math.abs(x - lastTouchX);
	        if (pixelsDragged > touchSlope)
	        {
	            isScrollingNow = true;
	        }
		}

        return isScrollingNow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final float x = event.getX();

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // Stopping the animation leaves the content where it is, and the drag continues from
            // that offset.
            if (!scroller.isFinished())
            {
                scroller.abortAnimation();
            }
            lastTouchX = x;
            // No child took the touch, so this view takes the whole gesture.
            isScrollingNow = true;
            break;

        case MotionEvent.ACTION_MOVE:
            // A positive delta means the finger moved left, so the content scrolls toward later
            // screens.
            final float delta = lastTouchX - x;
            lastTouchX = x;

            if (delta < 0)
            {
                if (scrollX > 0)
                {
                    // Clamped so the offset never drops below 0: at scrollX 100, a delta of -150
                    // scrolls by only -100.
                    scrollBy(Math.max(-scrollX, (int) delta), 0);
                }
            }
            else if (delta > 0)
            {
                // Room left before the last child's right edge meets this view's right edge. With
                // three 480-pixel children and no dividers, the last right edge is 1440, so at
                // scrollX 960 and width 480 nothing is left.
                final int availableToScroll = getChildAt(getChildCount() - 1).getRight() -
                        scrollX - getWidth();
                if (availableToScroll > 0)
                {
                    scrollBy(Math.min(availableToScroll, (int) delta), 0);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            isScrollingNow = false;
            // A positive X velocity means the finger moved right, toward the previous screen.
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) velocityTracker.getXVelocity();

            // A fast fling to the right goes back one screen unless the first screen is showing;
            // listeners hear of it after the animation has started.
            if ((velocityX > SNAP_VELOCITY) && (currentScreen > 0))
            {
                snapToScreen(currentScreen - 1);

        			for(Listener l: dispatcher.getListeners())
        				l.onPrev();
            }
            else if ((velocityX < -SNAP_VELOCITY) && (currentScreen < getChildCount() - 1))
            {
                snapToScreen(currentScreen + 1);

        			for(Listener l: dispatcher.getListeners())
        				l.onNext();
            }
            else
            {
                // A slow release, or a fling past either end, settles on whichever screen is
                // nearest.
                snapToDestination();
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            isScrollingNow = false;
            snapToDestination();
            break;
        }
        
        // Brings the cache back in step after the scrollBy calls above.
        scrollX = getScrollX();
        return (isScrollingNow);
    }

    private void snapToDestination()
    {
        final int screenWidth = getWidth();
        // Adding half a width rounds to the nearest screen: at width 480, scrollX 700 gives
        // 940/480 = 1 and scrollX 730 gives 970/480 = 2.
        final int whichScreen = (scrollX + (screenWidth / 2)) / screenWidth;

        // Listeners are told only when the target is exactly one screen away; staying on the same
        // screen notifies no one.
        if(whichScreen == (currentScreen + 1))
        {
        		for(Listener l: dispatcher.getListeners())
        			l.onNext();
        }
        
        if(whichScreen == (currentScreen - 1))
        {
        		for(Listener l: dispatcher.getListeners())
        			l.onPrev();
        }
        
        snapToScreen(whichScreen);
    }

    public void snapToScreen(int whichScreen)
    {
        // An index outside the child range leaves currentScreen and the offset unchanged.
        if ((whichScreen >= 0) && (whichScreen < getChildCount()))
        {
            currentScreen = whichScreen;
            
            // Each earlier screen adds one width plus one divider gap: screen 2 at width 480 with
            // a 4-pixel divider targets 968.
            int newX = whichScreen * getWidth();
            if(divider != null)
            		newX += dividerWidth * whichScreen;
            
            final int delta = newX - scrollX;
            
            // The duration in milliseconds equals the distance in pixels, so a snap from 480 to
            // 968 takes 488 ms.
            scroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta));
            
            // The redraw this requests is what drives computeScroll.
            invalidate();
        }
    }

    public void resetScreen()
    {
    		// Skipped while a drag is in progress, so the user's gesture is not overridden.
    		if((currentScreen != DEFAULT_SCREEN) && ! isScrollingNow)
    			snapToScreen(DEFAULT_SCREEN);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Forces this view's height to exactly the tallest child's height, whatever height the
        // parent offered.
        super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(getMaxHeight(widthMeasureSpec, heightMeasureSpec),
                        MeasureSpec.EXACTLY));

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Re-aligns to the current screen after a size change, dividers counted as snapToScreen
        // counts them, and keeps the cached offset in step.
        scrollX = currentScreen * width;
        if(divider != null)
        		scrollX += dividerWidth * currentScreen;
        scrollTo(scrollX, 0);
    }

    private int getMaxHeight(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The children are given the same width and height as the scrollLayout
        final int heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.EXACTLY);
        // Stays 0 when there are no children.
        int maxHeight = 0;

        // Measure once to find the maximum child height.
        for (int i = 0; i < getChildCount(); i++)
        {
            View view = getChildAt(i);
            // Each child gets the parent's width spec and the parent's height size as an exact
            // spec.
            view.measure(widthMeasureSpec, heightSpec);
            int h = view.getMeasuredHeight();

            if (h > maxHeight)
            {
                maxHeight = h;
            }
        }

        return maxHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Places the children in one row from the left edge, at their measured sizes and with
        // their tops at 0.
        int nextChildLeft = 0;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++)
        {
            View child = getChildAt(i);
            // A gone child takes no space, and no divider gap follows it.
            if (child.getVisibility() != View.GONE)
            {
                final int childWidth = child.getMeasuredWidth();
                child.layout(nextChildLeft, 0, nextChildLeft + childWidth, child.getMeasuredHeight());
                nextChildLeft += childWidth;
                if(divider != null)
                	nextChildLeft += dividerWidth;
            }
        }
    }

    @Override
    public void computeScroll()
    {
        // True while the Scroller runs; postInvalidate asks for another frame, so this repeats
        // until the animation ends.
        if (scroller.computeScrollOffset())
        {
            scrollX = scroller.getCurrX();
            scrollTo(scrollX, 0);
            postInvalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    		super.onDraw(canvas);
    		
    		if(divider != null)
	    		{
	    			// The negative padding stretches each divider 2 pixels past the top and past
	    			// the bottom.
	    			int dividerVertPadding = -2;
	    			int height = getMeasuredHeight();
	    			int x = 0;
	    		
    				// Stops one child short, so dividers fall only between neighbours; x advances
    				// by each child's width and then by the gap.
    				for(int i=0; i < getChildCount()-1; i++)
    				{
    					View v = getChildAt(i);
    					x += v.getMeasuredWidth();
    					divider.setBounds(x, dividerVertPadding, x + dividerWidth, height-dividerVertPadding);
    				
    					divider.draw(canvas);
    				
    					x += dividerWidth;
    				}
	    		}
    }
    
	/**
	 * Fired when a gesture moves one screen forward or back; direct snapToScreen, snapToView and
	 * resetScreen calls do not fire it.
	 */
	public static interface Listener
	{
		void onNext();
		void onPrev();
	}
	
	public void addListener(Listener listener)
	{
		dispatcher.addListener(listener);
	}
	
	public void removeListener(Listener listener)
	{
		dispatcher.removeListener(listener);
	}

	public void snapToView(View view) 
	{
		int index = indexOfChild(view);
		// indexOfChild gives -1 for a view that is not a child, and that case does nothing.
		if(index >= 0)
			snapToScreen(index);
	}

	public View getCurrentView() 
	{
		return getChildAt(getCurrentScreen());
	}
	
	public void setDividerWidth(int width)
	{
		// The new gap affects spacing only while a divider is set.
		this.dividerWidth = width;
		
		this.requestLayout();
	}
}
