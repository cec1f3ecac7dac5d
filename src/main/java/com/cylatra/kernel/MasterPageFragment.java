/*
 * Base for one page of a step-by-step flow. Subclasses report whether the page is ready to switch
 * and handle next and previous presses, and the hosting activity is told of state changes through
 * the listener.
 */
package com.cylatra.kernel;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class MasterPageFragment extends SherlockFragment {

    public interface ChangeFragmentStateListener {
        void stateChanged(MasterPageFragment fragment);
    }

    protected ChangeFragmentStateListener listener;

    public abstract boolean isReadyToSwitch();

    public abstract void onNextButtonPress();

    public abstract void onPrevButtonPress();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ChangeFragmentStateListener, or attaching throws
        // ClassCastException.
        listener = (ChangeFragmentStateListener)activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page reports its state each time it resumes.
        dispatchStateChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that dispatchStateChanged does nothing afterwards and the activity
        // is no longer referenced.
        listener = null;
    }

    protected void dispatchStateChanged() {
        if (listener != null) {
            listener.stateChanged(this);
        }
    }
}
