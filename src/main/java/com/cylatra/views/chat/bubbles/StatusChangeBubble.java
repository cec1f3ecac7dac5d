package com.cylatra.views.chat.bubbles;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.ChatEvent;

/**
 * Single-line bubble that shows the extended status message of a status change event.
 */
public class StatusChangeBubble extends Bubble {

    private TextView textView;
    private ChatEvent statusEvent;

    public StatusChangeBubble(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.bubble_status_change, this);
        textView = (TextView) this.findViewById(R.id.textView);
    }

    @Override
    public boolean canHoldThisEvent(ChatEvent event) {
        return (event.getType() == ChatEvent.Type.COMPANION_STATUS_CHANGE ||
                event.getType() == ChatEvent.Type.USER_STATUS_CHANGE);
    }

    @Override
    public boolean setEvent(ChatEvent event) {
        // A recycled row takes the new event. The event type is not checked, so
        // Bubble.getInstance can put any unmatched type here.
        statusEvent = event;
        textView.setText(event.getStatus().getExtStatusMessage());

        return true;
    }
}
