package com.cylatra.views.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cylatra.R;
import com.cylatra.kernel.Message;

public class MessageStateIndicator extends ImageView {
    public MessageStateIndicator(Context context) {
        super(context);
        setupLayout();
    }

    public MessageStateIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public MessageStateIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayout();
    }

    private Message message;


    private void setupLayout() {
        setScaleType(ScaleType.CENTER);
    }

    public void setMessage(Message message) {
        this.message = message;
        update();
    }

    /**
     * Only DELIVERED and ERROR have markers. For any other state, or a null message, the current
     * drawable stays as it is, so a recycled indicator can keep showing an earlier marker.
     */
    private void update() {
        Drawable indicator = null;

        if (message != null) {
            switch (message.getState()) {
                case DELIVERED:
                    indicator = getContext().getResources().getDrawable(R.drawable.mrkr_delivered);
                    break;
                case ERROR:
                    indicator = getContext().getResources().getDrawable(R.drawable.mrkr_not_delivered);
                    break;
            }

            if (indicator != null) {
                setImageDrawable(indicator);
                invalidate();
            }
        }
    }
}
