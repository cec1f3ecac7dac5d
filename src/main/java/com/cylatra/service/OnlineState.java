package com.cylatra.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cylatra.R;
import com.cylatra.activity.MainScreenActivity;
import com.cylatra.util.Lang;
import com.cylatra.util.UIDetector;

/**
 * Notification state that represent state where
 * IMS are online, and notification is just information.
 *
 */
class OnlineState implements NotificationState {
  @Override
  public boolean isSelfTransitionEnabled() {
    return false;
  }

  @Override
  /**
   * Generate notification to display
   *
   * @param context current context
   * @return notification
   */
  public Notification getNotification(Context context) {
    Notification notification = new Notification();
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    // icon
    notification.icon = UIDetector.isSenseUI(context) ? R.drawable.status_icon_sense : R.drawable.status_icon;
    // tick and text
    String tickerText = Lang.get(context, R.string.online);
    notification.tickerText = Lang.format(context, R.string.tornadoLabel, tickerText.toLowerCase());
    // open main screen on click
    Intent notifyIntent = new Intent(context, MainScreenActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
    notification.setLatestEventInfo(context, "Tornado", tickerText, pendingIntent);
    return notification;
  }

  @Override
  /**
   * Priority of this notification
   */
  public int getPriority() {
    return 0;
  }
}
