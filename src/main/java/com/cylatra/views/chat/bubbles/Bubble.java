/*
 * Abstract base for chat row views, each subclass inflating its own layout to show one kind of
 * ChatEvent. getInstance picks the subclass from the event type and gives it the shared
 * String-to-Spanned converter, and the caller then passes the event to setEvent. getTimeString
 * builds a time label that gains a date line for older events.
 */
package com.cylatra.views.chat.bubbles;

import android.content.Context;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.widget.FrameLayout;

import com.cylatra.kernel.ChatEvent;
import com.cylatra.util.Converter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Bubble extends FrameLayout {

    /**
     * When null, the message and quote bubbles skip text conversion in setEvent and leave their
     * text view as it was.
     */
    @Nullable
    protected Converter<String, Spanned> converter;

    public Bubble(Context context) {
        super(context);
    }

    public abstract boolean canHoldThisEvent(ChatEvent event);

    /**
     * The message and quote bubbles return false and change nothing when canHoldThisEvent rejects
     * the event.
     */
    public abstract boolean setEvent(ChatEvent event);

    @Nullable
    public Converter<String, Spanned> getConverter() {
        return converter;
    }

    public void setConverter(@Nullable Converter<String, Spanned> converter) {
        this.converter = converter;
    }

    /**
     * Both status types and every unlisted type fall to StatusChangeBubble, so a bubble is always
     * returned, already holding the converter.
     */
    public static Bubble getInstance(@NotNull Context context, @NotNull Converter<String, Spanned> converter, @NotNull ChatEvent event) {
        Bubble result;
        switch (event.getType()) {
            case OUTGOING_MESSAGE:
                result = new OutgoingMessageBubble(context);
                result.setConverter(converter);
                return result;
            case INCOMING_MESSAGE:
                result = new IncomingMessageBubble(context);
                result.setConverter(converter);
                return result;
            case OUTGOING_QUOTE:
                result = new OutgoingQuoteBubble(context);
                result.setConverter(converter);
                return result;
            case INCOMING_QUOTE:
                result = new IncomingQuoteBubble(context);
                result.setConverter(converter);
                return result;
            case COMPANION_STATUS_CHANGE:
                result = new StatusChangeBubble(context);
                result.setConverter(converter);
                return result;
            case USER_STATUS_CHANGE:
                result = new StatusChangeBubble(context);
                result.setConverter(converter);
                return result;
            default:
                result = new StatusChangeBubble(context);
                result.setConverter(converter);
                return result;
        }
    }

    /**
     * Gives the 24-hour time, and an event more than one day (86,400,000 ms) old also gets a
     * newline and its date with an abbreviated month. For example, an event 30 hours old shows the
     * time, then the date on a second line.
     */
    protected String getTimeString(ChatEvent event) {
        int flags = DateUtils.FORMAT_24HOUR;

        flags |= DateUtils.FORMAT_SHOW_TIME;

        String dateTime = DateUtils.formatDateTime(this.getContext(), event.getTime(), flags);

        if (System.currentTimeMillis() - event.getTime() > DateUtils.DAY_IN_MILLIS) {
            flags = 0;
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            dateTime += "\n" + DateUtils.formatDateTime(this.getContext(), event.getTime(), flags);
        }

        return dateTime;
    }
}
