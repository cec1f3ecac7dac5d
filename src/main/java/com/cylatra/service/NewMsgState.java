package com.cylatra.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cylatra.R;
import com.cylatra.activity.ChatActivity;
import com.cylatra.kernel.Preferences;
import com.cylatra.util.Lang;
import com.cylatra.util.UIDetector;

/**
 * Notification state for new incoming messages
 */
class NewMsgState implements NotificationState {
  /**
   * Vibration pattern
   */
  private long[] vibrationTiming = new long[]{300, 300, 300};
  private int priority = 1;

  @Override
  public boolean isSelfTransitionEnabled() {
    return true;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  /**
   * Generate notification to display whenever are new messages
   *
   * @param context current context
   * @return notification
   */
  public Notification getNotification(Context context) {
    Notification notification = new Notification();
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    // icon
    notification.icon = UIDetector.isSenseUI(context) ? R.drawable.status_bar_blink_icon_sense : R.drawable.status_bar_blink_icon;
    // values depending on preferences
    if (Preferences.Booleans.NOTIFICATIONS_ENABLED.get(context, true)) {
      if (Preferences.Booleans.VIBRATION_ENABLED.get(context, false))
        notification.vibrate = vibrationTiming;

      String ringTone = PreferenceManager.getDefaultSharedPreferences(context).getString("RINGTONE", null);
      if (ringTone != null)
        notification.sound = Uri.parse(ringTone);
    }
    // notify tick text
    String tickerText = Lang.format(context, R.string.newMessage, ((NetService) context).getUnreadMessagesCount());
    notification.tickerText = tickerText;
    // open chat on click
    Intent notifyIntent = new Intent(context, ChatActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
    notification.setLatestEventInfo(context, "Tornado", tickerText, pendingIntent);
    return notification;
  }
}
