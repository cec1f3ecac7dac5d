/*
 * An avatar view with two looks: REGULAR shows a plain stroke background, and ACTIVE shows an
 * active stroke and shakes the view on a repeating timer driven by a main-thread Handler. setState
 * only acts on a real change, and detaching from the window stops the timer and forgets the state.
 */
package com.cylatra.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.cylatra.R;

public class AvatarMessageIndicator extends AvatarView {

    public static enum State {
        ACTIVE, REGULAR
    }

    /**
     * Milliseconds; one shake runs 0-40 ms up to -2, 40-120 ms down to +2, 120-160 ms back to 0,
     * then the view rests until the next run one second after this one started.
     */
    private static final int SHORT_ANIM_DURATION = 40;
    private static final int TIME_BETWEEN_ANIMATIONS = 1000;

    /**
     * Null means no state applied yet, so the first setState, whichever value, always runs.
     */
    private State currentState = null;



    public AvatarMessageIndicator( Context context) {
        super( context);
        init();
    }

    public AvatarMessageIndicator( Context context, AttributeSet attrs) {
        super( context, attrs);
        init();
    }

    private void init() {
        // Called after the superclass constructor, so setState sees handler and animateTask
        // already set by the field initializers.
        setStatusStripePosition( 2);
        setState( State.REGULAR);
    }

    public void setState( State state) {
        // Repeating the current state does nothing, so an active view is not restarted and its
        // shake keeps its rhythm.
        if ( currentState != state) {
            switch ( state) {
                case ACTIVE:
                    activate();
                    break;
                case REGULAR:
                    deactivate();
                    break;
            }
            currentState = state;
        }
    }

    private void activate() {
        setBackgroundResource( R.drawable.stroke_active);
        // Removing first keeps a single loop; without it each activation would add another
        // self-rescheduling task.
        handler.removeCallbacks( animateTask);
        handler.post( animateTask);
    }

    private void deactivate() {
        handler.removeCallbacks( animateTask);
        setBackgroundResource( R.drawable.stroke_regular);
    }

    /**
     * Created with the constructing thread's looper, so the task and startAnimation run on the
     * thread that built the view.
     */
    private Handler handler = new Handler();

    /**
     * The shake loop stops with the view; setState(ACTIVE) on a view attached again starts it anew.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks( animateTask);
        currentState = null;
    }

    // Shakes the view up and down, then reschedules itself
    private Runnable animateTask = new Runnable() {

        @Override
        public void run() {

            TranslateAnimation centerTop = new TranslateAnimation( 0, 0, 0, -2);
            TranslateAnimation topBottom = new TranslateAnimation( 0, 0, -2, 2);
            TranslateAnimation bottomCenter = new TranslateAnimation( 0, 0, 2, 0);
            centerTop.setDuration( SHORT_ANIM_DURATION);

            topBottom.setDuration( 80);
            topBottom.setStartOffset( SHORT_ANIM_DURATION);
            bottomCenter.setDuration( SHORT_ANIM_DURATION);
            bottomCenter.setStartOffset( 120);

            // False lets each translation keep its own interpolator and timing; the offsets make
            // them play in sequence.
            AnimationSet animationSet = new AnimationSet( false);
            animationSet.addAnimation( centerTop);
            animationSet.addAnimation( topBottom);
            animationSet.addAnimation( bottomCenter);

            startAnimation( animationSet);

            // Reposting itself keeps the loop running until deactivate or detaching removes it.
            handler.postDelayed( this, TIME_BETWEEN_ANIMATIONS);

        }

    };

}
