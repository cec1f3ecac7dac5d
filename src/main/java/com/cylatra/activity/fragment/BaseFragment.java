package com.cylatra.activity.fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.cylatra.activity.BaseActivity;

/**
 * Fragment hosted by a BaseActivity, through which it reaches the service's data providers.
 */
public class BaseFragment extends SherlockFragment {
    /**
     * Throws ClassCastException under any other host, and returns null before attach.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
