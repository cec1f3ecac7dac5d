/*
 * Inflates the loading_stub layout into itself, so it shows that layout wherever it is placed.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cylatra.R;

public class LoadingStubView extends FrameLayout {

    public LoadingStubView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.loading_stub, this);
    }
}
