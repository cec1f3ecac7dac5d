/*
 * Chat message view built from one of four layouts, picked by direction (incoming or outgoing) and
 * by whether the message quotes another. getTypeId maps the two flags to ids 0 to 3, and
 * getInstance uses that id to choose the layout. These ids together with typesCount can serve as
 * list view types. After creation, set fills whichever text, time, quote and avatar views the
 * chosen layout contains.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.views.AvatarView;

public class Bubble extends FrameLayout {

   private static final int BBL_INC_REGULAR = 0;
   private static final int BBL_INC_QUOTE = 1;
   private static final int BBL_OUT_REGULAR = 2;
   private static final int BBL_OUT_QUOTE = 3;

   private TextView textView;
   private TextView timeView;
   private TextView quoteText;
   private AvatarView avatarView;

   /**
    * findViewById returns null for ids the layout lacks, and set skips those fields.
    */
   protected Bubble(Context context, int layoutId) {
      super(context);

      final LayoutInflater inflater = LayoutInflater.from(context);
      inflater.inflate(layoutId, this);
      textView = (TextView)findViewById(R.id.text);
      timeView = (TextView)findViewById(R.id.time);
      quoteText = (TextView)findViewById(R.id.quote);
      avatarView = (AvatarView)findViewById(R.id.avatar);
   }

   public void set(Spanned text, String quote, long time, int contactId) {
      if (textView != null) {
         textView.setText(text, TextView.BufferType.SPANNABLE);
      }
      if (timeView != null) {
         timeView.setText(getTimeString(time));
      }
      if (quoteText != null) {
         // Shows a dash and the quote without its first character, so quote must be non-null and
         // non-empty when the layout has a quote view.
         quoteText.setText(" — " + quote.substring(1));
      }
      if (avatarView != null) {
         avatarView.setContact(contactId);
      }
   }

   public static int getTypeId(boolean incoming, boolean hasQuote) {
      return incoming ? (hasQuote ? BBL_INC_QUOTE : BBL_INC_REGULAR) : (hasQuote ? BBL_OUT_QUOTE : BBL_OUT_REGULAR);
   }

   public static int typesCount() {
      return 4;
   }

   public static Bubble getInstance(Context context, boolean incoming, boolean hasQuote) {
      Bubble bubble;
      switch (getTypeId(incoming, hasQuote)) {
      case BBL_INC_REGULAR:
         bubble = new Bubble(context, R.layout.bubble_incoming_message);
         break;
      case BBL_INC_QUOTE:
         bubble = new Bubble(context, R.layout.bubble_incoming_quote);
         break;
      case BBL_OUT_REGULAR:
         bubble = new Bubble(context, R.layout.bubble_outgoing_message);
         break;
      case BBL_OUT_QUOTE:
         bubble = new Bubble(context, R.layout.bubble_outgoing_quote);
         break;
      default:
         // must not be here
         throw new IllegalStateException("Should not reach here");
      }
      return bubble;
   }

   /**
    * Shows only the time of day in 24-hour form; the date is left out.
    */
   protected String getTimeString(long time) {
      int flags = 0;
      flags |= DateUtils.FORMAT_24HOUR;
      flags |= DateUtils.FORMAT_SHOW_TIME;

      return DateUtils.formatDateTime(getContext(), time, flags);
   }

}
