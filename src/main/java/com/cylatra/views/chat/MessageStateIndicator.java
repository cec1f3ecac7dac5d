package com.cylatra.views.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cylatra.R;
import com.cylatra.service.messages.MessageInfo;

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

    private MessageInfo message;


    private void setupLayout() {
        setScaleType(ScaleType.CENTER);
    }

    public void setMessage(MessageInfo message) {
        this.message = message;
        update();
    }

    /**
     * Only a sent message has a marker; a message not sent yet, or a null message, clears it, so a
     * recycled indicator shows no earlier marker.
     */
    private void update() {
        Drawable indicator = null;

        if (message != null) {
            if (message.isSent()) {
                indicator = getContext().getResources().getDrawable(R.drawable.mrkr_delivered);
            }
        }

        setImageDrawable(indicator);
        invalidate();
    }
}
