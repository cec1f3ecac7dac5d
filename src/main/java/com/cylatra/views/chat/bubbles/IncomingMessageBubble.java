/*
 * Chat row for an incoming text message, drawn on the contact bubble background with a time label.
 * setEvent accepts only INCOMING_MESSAGE events, styles the text by whether the event came from
 * history and writes its timestamp. When a converter is set, it also shows the converted message
 * text.
 */
package com.cylatra.views.chat.bubbles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.ChatEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncomingMessageBubble extends Bubble {

    @Nullable
    private ChatEvent event;

    @NotNull
    private TextView textView;

    @NotNull
    private TextView timeView;

    /**
     * Views are looked up once here, after inflating into this layout, so setEvent can reuse them
     * on every call.
     */
    public IncomingMessageBubble(@NotNull Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.bubble_incoming_message, this);

        textView = (TextView) this.findViewById(R.id.text);

        Drawable bubble = this.getResources().getDrawable(R.drawable.bbl_contact);
        textView.setBackgroundDrawable(bubble);

        int dateColor = this.getResources().getColor(R.color.form_text_color);

        timeView = (TextView) this.findViewById(R.id.time);
        timeView.setTextColor(dateColor);
    }

    @Override
    public boolean canHoldThisEvent(@NotNull ChatEvent event) {
        return event.getType() == ChatEvent.Type.INCOMING_MESSAGE;
    }

    @Override
    public boolean setEvent(@NotNull ChatEvent event) {
        if (!canHoldThisEvent(event)) {
            return false;
        }

        // Live events use the normal style and a time-only label such as 14:07:09. History events
        // use the history style and a two-line label, with day.month.two-digit year above the
        // time.
        if (!event.isFromHistory()) {
            textView.setTextAppearance(getContext(), R.style.bubbleText);

            Date date = new Date(event.getTime());
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            String strDate = formatter.format(date);

            timeView.setText(strDate);
        } else {
            textView.setTextAppearance(getContext(), R.style.bubbleText_fromHistory);

            Date date = new Date(event.getTime());
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy\nHH:mm:ss");
            String strDate = formatter.format(date);

            timeView.setText(strDate);
        }

        this.event = event;

        // Without a converter the text view keeps whatever it showed before, though style and time
        // are already updated.
        if (converter != null) {
            Spanned text = converter.convert(event.getMessage().getText());
            textView.setText(text, TextView.BufferType.SPANNABLE);
        }

        return true;
    }
}
