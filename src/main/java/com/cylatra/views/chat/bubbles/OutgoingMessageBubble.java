/*
 * Chat row for a message the user sent, on the user's bubble background, with a time label and a
 * MessageStateIndicator. setEvent accepts only OUTGOING_MESSAGE events. For live events it shows
 * the indicator bound to the event's message, and for history events it hides it. In both cases it
 * sets the text style and timestamp, and with a converter, the converted message text.
 */
package com.cylatra.views.chat.bubbles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.views.chat.MessageStateIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutgoingMessageBubble extends Bubble {

    @Nullable
    private ChatEvent event;

    @NotNull
    private MessageStateIndicator indicator;

    @NotNull
    private TextView textView;

    @NotNull
    private TextView timeView;

    public OutgoingMessageBubble(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.bubble_outgoing_message, this);

        textView = (TextView) this.findViewById(R.id.text);

        Drawable bubble = this.getResources().getDrawable(R.drawable.bbl_my);
        textView.setBackgroundDrawable(bubble);

        // The indicator is found in the inflated layout and cast to MessageStateIndicator, and its
        // visibility is then chosen per event in setEvent.
        indicator = (MessageStateIndicator) this.findViewById(R.id.messageStateIndicator);

        int dateColor = this.getResources().getColor(R.color.form_text_color);

        timeView = (TextView) this.findViewById(R.id.time);
        timeView.setTextColor(dateColor);
    }

    @Override
    public boolean canHoldThisEvent(ChatEvent event) {
        return (event.getType() == ChatEvent.Type.OUTGOING_MESSAGE);
    }

    @Override
    public boolean setEvent(ChatEvent event) {
        if (!canHoldThisEvent(event)) {
            return false;
        }

        if (!event.isFromHistory()) {
            textView.setTextAppearance(getContext(), R.style.bubbleText);

            // Visibility is set in both branches, so a later setEvent call with the other history
            // flag flips the indicator back.
            indicator.setVisibility(View.VISIBLE);
            indicator.setMessage(event.getMessage());

            Date date = new Date(event.getTime());
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            String strDate = formatter.format(date);

            timeView.setText(strDate);
        } else {
            textView.setTextAppearance(getContext(), R.style.bubbleText_fromHistory);
            // GONE rather than INVISIBLE, so history rows take no space for the indicator.
            indicator.setVisibility(View.GONE);

            Date date = new Date(event.getTime());
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy\nHH:mm:ss");
            String strDate = formatter.format(date);

            timeView.setText(strDate);
        }

        this.event = event;

        // event.getMessage() must be non-null for every accepted event here, history ones
        // included.
        if (converter != null) {
            Spanned text = converter.convert(event.getMessage().getText());
            textView.setText(text, TextView.BufferType.SPANNABLE);
        }

        return true;
    }
}
