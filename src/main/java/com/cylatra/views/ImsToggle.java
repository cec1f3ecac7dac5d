/*
 * An image toggle showing an IMS's online icon that flips its checked flag on each finished touch
 * and reports it to a listener. Pressed and checked are tracked by hand and turned into drawable
 * states on the background each time the view invalidates, so a state-list background can draw all
 * four combinations.
 */
package com.cylatra.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cylatra.kernel.IMS;
import com.cylatra.util.ResourceLocator;

public class ImsToggle extends ImageView {

    public interface CheckedListener {
        void onChecked( ImsToggle source, boolean checked);
    }

    /**
     * Both flags are read in invalidate to build the background's state array.
     */
    private boolean checked = false;
    private boolean pressed = false;

    private IMS ims;
    private CheckedListener listener;

    public ImsToggle(Context context) {
        super(context);
    }

    public ImsToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImsToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(CheckedListener listener) {
        this.listener = listener;
    }

    public IMS getIms() {
        return ims;
    }

    public void setIms( IMS ims) {
        this.ims = ims;
        // Always the online icon, whatever the IMS's login state; an IMS with an unknown name
        // makes ResourceLocator throw.
        setImageDrawable(ResourceLocator.getImsIcon(ims, getResources(), true));
    }

    /**
     * Changing the flag in code does not call the listener; postInvalidate leads to invalidate,
     * which redraws the background in its new state.
     */
    public void setChecked( boolean checked) {
        this.checked = checked;
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions, such as moves, leave the flags as they are but still trigger a redraw.
        switch ( event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                // Every release toggles, even one that ends outside the view's bounds.
                checked = !checked;
                if ( listener != null)
                    listener.onChecked( this, checked);
                break;
        }

        postInvalidate();
        // Consumes every event so later events of the gesture keep arriving here.
        return true;
    }

    @Override
    public void invalidate() {
        // Without a background there is no state to set, so the view invalidates normally.
        Drawable background = getBackground();
        if ( background == null) {
            super.invalidate();
        } else {
            int[] state;
            // For example pressed and not checked gives just state_pressed, and neither flag gives
            // an empty state.
            if ( pressed && checked)
                state = new int[] {android.R.attr.state_pressed, android.R.attr.state_checked};
            else if ( !pressed && checked)
                state = new int[] {android.R.attr.state_checked};
            else if ( pressed && !checked)
                state = new int[] {android.R.attr.state_pressed};
            else
                state = new int[]{};
            background.setState( state);
            super.invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applies the initial flags to any background set during inflation.
        postInvalidate();
    }
}
