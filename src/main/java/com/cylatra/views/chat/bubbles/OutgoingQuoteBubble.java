/*
 * Chat row for a quote the user sent, showing the quoted text with a leading quote mark and an
 * attribution line, with the user's bubble background set on the container. It follows the
 * incoming quote row and differs only in the layout, the background drawable and the accepted
 * type, OUTGOING_QUOTE, which setEvent checks first.
 */
package com.cylatra.views.chat.bubbles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.ChatEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutgoingQuoteBubble extends Bubble {

    @Nullable
    private ChatEvent event;

    @NotNull
    private LinearLayout textContainer;

    @NotNull
    private TextView quoteAuthor;

    @NotNull
    private TextView textView;

    @NotNull
    private TextView timeView;

    /**
     * Views are found once after inflation, and the container, not the text view, carries the
     * bubble background.
     */
    public OutgoingQuoteBubble(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.bubble_outgoing_quote, this);

        textView = (TextView) this.findViewById(R.id.text);

        textContainer = (LinearLayout) this.findViewById(R.id.text_container);

        Drawable bubble = this.getResources().getDrawable(R.drawable.bbl_my);
        textContainer.setBackgroundDrawable(bubble);

        quoteAuthor = (TextView) this.findViewById(R.id.quote_author);

        int dateColor = this.getResources().getColor(R.color.form_text_color);

        timeView = (TextView) this.findViewById(R.id.time);
        timeView.setTextColor(dateColor);
    }

    @Override
    public boolean setEvent(ChatEvent event) {
        if (!canHoldThisEvent(event)) {
            return false;
        }

        // Live events get the normal style and an HH:mm:ss label, while history events get the
        // history style and a dd.MM.yy line above the time.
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

        // Without a converter, neither the quote text nor the attribution is touched.
        if (converter != null) {
            Spanned text = converter.convert("\"" + event.getText());
            textView.setText(text, TextView.BufferType.SPANNABLE);

            // The first character of the quote text is cut before the dash is added, so xabc shows
            // " — abc". A null or empty quote text makes this line throw.
            String message = event.getQuoteText();
            quoteAuthor.setText(" — " + message.substring(1, message.length()));
        }

        return true;

    }

    @Override
    public boolean canHoldThisEvent(ChatEvent event) {
        return (event.getType() == ChatEvent.Type.OUTGOING_QUOTE);
    }
}
