/*
 * Builds a pull-down popup panel under a header view and keeps the user's free-text status in step
 * with every account keeper. Touching the header or the panel's slide button creates the popup
 * once, makes the scroll view's height follow the finger, and on release picks opening or closing
 * from the finger's speed or position. The animation is stepped from EditStatusView.onDraw:
 * closing and opening change scrollViewHeight and re-lay out the scroll view, so the motion
 * advances once per redraw until a limit ends it. hide dismisses the popup, drops the per-keeper
 * views and the velocity tracker, and saves keeper state. Submitting the edit field rewrites
 * matching keeper messages and persists the text.
 */
package com.cylatra.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.StateKeeper;
import com.cylatra.kernel.StateKeeperManager;
import com.cylatra.kernel.Status;
import com.cylatra.util.Lang;

import java.util.List;

/**
 * This panel could slide up,down,open,close,auto close...
 */
public class StatusSlidePanel
{
    /**
     * Assigned by the EditStatusView constructor, which runs first in this class's constructor;
     * read by dispatchKeyEvent.
     */
    private InputMethodManager inputManager;
    private View parent;
    private PopupWindow popupWindow;
    private LinearLayout currentView;
    private EditText editStatusText;
    private ImageButton slideButton;
    private ScrollView scrollView;
    private LinearLayout statusViews;
    private TextView statusTextView;
    /**
     * Last submitted status text; it also serves as the match key when keeper messages are
     * rewritten on submit.
     */
    private String textStatus;
    private String defaultStatus;
    /**
     * Velocity of the sliding window. Adjust this so that it feels good.
     */
    private int minVelocity;
    /**
     * Set to twice minVelocity in initWindow; a fling step above it falls back to minVelocity
     * instead of being capped at this value.
     */
    private int maxVelocity;
    /**
     * Pixels added to or taken from the scroll view height on each animation step.
     */
    private int currentVelocity;

    /**
     * Control the visibility of the sliding window
     */
    private boolean isOpening = false;
    /**
     * onDraw checks both flags on every draw; hide clears both.
     */
    private boolean isClosing = false;

    /* Calculated in the constructor */
    private int displayHeight;
    private int displayWidth;
    /* Calculated when the window is initialized */
    private int parentH;
    /**
     * Stays 0 until the button has been measured, so touch handlers read it lazily and opening
     * refreshes it.
     */
    private int slideButtonH;

    /* Maintain this during openning or closing */
    private int scrollViewHeight = 0;
    /**
     * Obtained in initWindow and recycled and nulled in hide, so it exists only while the popup
     * does.
     */
    private VelocityTracker velocityTracker;

    private StateKeeperManager stateKeeperManager;

    /**
     * currentView must be created before the findViewById calls on it; the header touch listener
     * is attached before the popup exists.
     */
    public StatusSlidePanel(final View parentView)
    {
        this.currentView = new EditStatusView(parentView.getContext());
        statusTextView = (TextView) parentView
                .findViewById(R.id.globalStatusText);
        stateKeeperManager = Application.instance().getStateKeeperManager();
        parent = parentView;
        initParentView();

        slideButton = (ImageButton) currentView.findViewById(R.id.slide_button);
        scrollView = (ScrollView) currentView.findViewById(R.id.status_scroll_object);
        editStatusText = (EditText) currentView.findViewById(R.id.expand_edit_status);

        WindowManager manager = (WindowManager) parentView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Display size in pixels drives both the velocity bounds and the maximum panel height.
        displayHeight = display.getHeight();
        displayWidth = display.getWidth();

        defaultStatus = Lang.get(parent.getContext(), R.string.globalStatusText);
        // Falls back to the localized default text when no status has been saved.
        textStatus = Preferences.Strings.STATUS.get(parent.getContext(), defaultStatus);
        editStatusText.setText(textStatus);
        statusTextView.setText(textStatus);

        editStatusText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                InputMethodManager manager = (InputMethodManager) parent
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editStatusText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // Replace the previous extMessage in all IMS by the new one given
                for (StateKeeper keeper : stateKeeperManager.getKeepers())
                {
                    // Only keepers whose desired message still equals the old text get the new
                    // one; keepers with a custom message keep theirs. This loop must run before
                    // textStatus is overwritten below, since it compares against the old value.
                    Status prev = keeper.getDesiredStatus();
                    if (prev.getExtStatusMessage().equals(textStatus))
                        keeper.setStatus(new Status(prev.getType(),
                            editStatusText.getText().toString()));
                }
                textStatus = editStatusText.getText().toString();
                Preferences.Strings.STATUS.set(parent.getContext(), textStatus);
                statusTextView.setText(textStatus);
                return true;
            }

        });
    }

    /**
     * Touching the parent view opens the popup window and drags it.
     */
    private void initParentView()
    {
        // Every event is consumed, so the header handles the whole gesture itself.
        parent.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Creates the popup and velocity tracker on the first touch; afterwards
                    // initWindow does nothing, so the tracker exists before addMovement.
                    initWindow();
                    velocityTracker.addMovement(event);
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    velocityTracker.addMovement(event);
                    // The button may not be measured at ACTION_DOWN, so its height is picked up on
                    // the first move.
                    if(slideButtonH <= 0)
                        slideButtonH = slideButton.getMeasuredHeight();
                    // Drags are ignored while a closing animation runs, so the finger does not
                    // fight it.
                    if(!isClosing)
                        move(event.getRawY());
                }else if(event.getAction() == MotionEvent.ACTION_UP && event.getRawY() < parentH){
                    // A release still inside the header band dismisses the panel outright.
                    hide();
                } else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // If the velocity is low < minVelocity then we open or close
                    // the window depending on where the finger was released
                    velocityTracker.computeCurrentVelocity(1000, Float.MAX_VALUE);
                    // Pixels per second after computeCurrentVelocity(1000); positive means the
                    // finger moved down the screen.
                    final float vel = velocityTracker.getYVelocity();
                    
                    // Example with displayHeight 1800: minVelocity is 100, so 800 px/s gives 80
                    // and counts as slow; a release at rawY 1000 (at least 900) then opens, one
                    // higher up closes.
                    if (Math.abs(vel * 0.1) < minVelocity)
                    {
                        // Allocate default value!
                        currentVelocity = minVelocity;
                        if(event.getRawY() >= displayHeight/2){
                            isOpening = true;
                        }else{
                            isClosing = true;
                        }
                        // Only the flags and step size are set here; the movement itself happens
                        // in EditStatusView.onDraw.
                        scrollView.invalidate();
                    }
                    else
                    {
                        // Example with maxVelocity 200: 3000 px/s gives a step of 150; 5000 px/s
                        // gives 250, which exceeds the maximum and resets to 100. A downward fling
                        // opens, an upward or zero one closes.
                        currentVelocity  = (int)Math.abs(vel * 0.1*0.5);
                        if(currentVelocity > maxVelocity) currentVelocity = minVelocity;
                        if (vel <= 0){
                            isClosing = true;
                        }
                        else
                        {
                            isOpening = true;
                        }
                        scrollView.invalidate();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Content of the popup window; drives the opening and closing
     * animation on each draw.
     */
    private class EditStatusView extends LinearLayout{

        public EditStatusView(Context context)
        {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.edit_status_layout, this);
            inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        
        public EditStatusView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        /**
         * Each draw advances whichever animation is flagged by one step of currentVelocity pixels.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if (isClosing)
            {
                closing(currentVelocity);
            }
            if(isOpening)
            {
                opening(currentVelocity);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            // Back starts a close from the scroll view's real height, since scrollViewHeight may
            // lag the current layout.
            if (inputManager.isActive(slideButton) && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                scrollViewHeight = scrollView.getHeight();
                isClosing = true;
                currentVelocity = minVelocity;
                this.invalidate();
            }
            // Independent of the block above, so one Back press can both start closing and hide
            // the keyboard; focus moves to the slide button.
            if (inputManager.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                inputManager.hideSoftInputFromWindow(getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                slideButton.requestFocusFromTouch();
            }
            // The key still reaches normal dispatch after the handling above.
            return super.dispatchKeyEvent(event);
        }

    }
    /**
     * Init a layout for showing
     * When can we show it? --> when we are opening the window!
     */
    private void initImsViews()
    {
        // Runs only when initWindow builds a new popup; hide removes all children, so a rebuild
        // does not duplicate rows.
        statusViews = (LinearLayout) currentView.findViewById(R.id.status_keeper_views);
        List<StateKeeper> stateKeeperList = stateKeeperManager.getKeepers();
        for (int i = 0; i < stateKeeperList.size(); i++)
        {
            // One StatusKeeperView for one IMS account.
            statusViews.addView(new StatusKeeperView(currentView.getContext(),
                    stateKeeperList.get(i)),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageView split = (ImageView)LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.separator_horizontal, null);
            // Separators go only between rows: with three keepers they follow rows 0 and 1.
            if(i < stateKeeperList.size() - 1)
                statusViews.addView(split,
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Opens the panel without a gesture; if the popup already exists only the opening flag is set.
     */
    public void show()
    {
        initWindow();
        isOpening = true;
        scrollView.invalidate();
    }

    /**
     * The block runs once per popup lifetime; hide nulls popupWindow, so the next touch or show
     * rebuilds it.
     */
    private void initWindow(){
        
        // Only initialize the popup window once
        if (popupWindow == null)
        {
            initImsViews();
            velocityTracker = VelocityTracker.obtain();
            // Example: displayHeight 1800 gives steps of 100 to 200 pixels.
            minVelocity = displayHeight / 18;
            maxVelocity = minVelocity * 2;
            currentVelocity = minVelocity;
            popupWindow = new PopupWindow(currentView,
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.slide_panel_animation);

            popupWindow.setWidth(displayWidth);
            // The header must already be laid out, since its measured height bounds both release
            // checks and every height calculation.
            parentH = parent.getMeasuredHeight();

            // Mirrors the header listener, except that a slow release here always closes instead
            // of choosing by position.
            slideButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if(slideButtonH <= 0)
                         slideButtonH = slideButton.getMeasuredHeight();
                        velocityTracker.addMovement(event);
                    }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                        velocityTracker.addMovement(event);
                        if(!isClosing)
                            move(event.getRawY());
                    }else if(event.getAction() == MotionEvent.ACTION_UP && event.getRawY() < parentH + slideButtonH)
                    {
                        // If the button is hidden at the top of the window, we should close the window
                        hide();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // If the velocity is low < minVelocity then we
                        // close the window by default
                        velocityTracker.computeCurrentVelocity(1000, Float.MAX_VALUE);
                        final float vel = velocityTracker.getYVelocity();
                        if (Math.abs(vel * 0.1) < minVelocity)
                        {
                            // Allocate default value!
                            currentVelocity = minVelocity;
                            isClosing = true;
                            scrollView.invalidate();
                        }
                        else
                        {
                            currentVelocity  = (int)Math.abs(vel * 0.1*0.5);
                            if(currentVelocity > maxVelocity) currentVelocity = minVelocity;
                            if (vel <= 0){
                                isClosing = true;
                            }
                            else
                            {
                                isOpening = true;
                            }
                            scrollView.invalidate();
                        }
                    }
                    return true;
                }
            });
            popupWindow.showAtLocation(this.parent, Gravity.FILL_VERTICAL, 0, 0);
        }
    }

    /**
     * Adjust the scroll view height...
     * @param scH
     */
    private void updateViewPos(int scH)
    {
        // A fresh full-width params object with the given height is applied on every drag or
        // animation step.
        LinearLayout.LayoutParams msv = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                scH);
        scrollView.setLayoutParams(msv);
        scrollView.requestLayout();
    }

    /**
     * Decide the position of the scrollView based
     * on the finger position
     *
     * @param rawY
     */
    private void move(float rawY)
    {
        // Between the limits the height tracks the finger: rawY 500 with parentH 100 and
        // slideButtonH 60 gives 341; a finger above header plus button gives 0.
        int scH = 0;
        // rawY is the raw screen Y of the finger. Near the bottom edge the height
        // is capped at the same maximum that opening() uses, e.g. 1800 - 100 - 60 - 30 = 1610.
        if (rawY+slideButtonH/2 >= displayHeight)
        {
            scH = (displayHeight
                    - parentH
                    - slideButtonH
                    - slideButtonH / 2);
        }
        else if ((int) (rawY - parentH -slideButtonH) <= 0)
        {
            scH = 0;
        }
        else
        {
            scH = (int) ((rawY - parentH -slideButtonH) + 1);
        }
        // Stored so a following opening or closing animation continues from the dragged height.
        scrollViewHeight = scH;
        updateViewPos(scrollViewHeight);
    }

    /**
     * Each step removes 90% of delta, truncated by the int compound assignment; from 341 with
     * delta 100 it goes 251, 161, 71, then -19 and hides. A height of exactly 0 is still drawn and
     * hides on the next step.
     */
    private void closing(float delta)
    {
        scrollViewHeight -= delta*0.9;
        if (scrollViewHeight < 0)
        {
            isClosing = false;
            hide();
        }
        else
        {
            updateViewPos(scrollViewHeight);
        }
    }

    private void opening(float delta)
    {
        scrollViewHeight += delta;
        // Re-read every step because the field may still be 0 if no touch measured it.
        slideButtonH = slideButton.getHeight();
        // The height stops at the same cap move uses, e.g. 1800 - 100 - 60 - 30 = 1610, and
        // clearing isOpening ends the animation.
        if(scrollViewHeight > (displayHeight - parentH -slideButtonH -slideButtonH/2)){
            scrollViewHeight = displayHeight - parentH -slideButtonH -slideButtonH/2;
            isOpening = false;
            updateViewPos(scrollViewHeight);
        }else{
            updateViewPos(scrollViewHeight);
        }
    }

    /**
     * Each teardown is null-guarded, so repeated calls only repeat the flag reset and the save.
     */
    public void hide()
    {
        isClosing = false;
        isOpening = false;
        if (popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (statusViews != null)
        {
            statusViews.removeAllViews();
            statusViews = null;
        }
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Keeper state is saved on every hide, including after a status edit made while the panel
        // was open.
        stateKeeperManager.save(Application.instance());
    }
}
