package com.cylatra.service;

import android.app.Notification;
import android.content.Context;

/**
 * Interface that must be implemented by all classes
 * representing notification status.
 *
 */
interface NotificationState {
  /**
   * Returns whenever same-state transition are allowed
   *
   * @return true if same-state transitions are enables
   */
  boolean isSelfTransitionEnabled();

  /**
   * Priority of this notification. Changes in one state
   * to another which has less priority are not allowed.
   *
   * @return priority of this state, higher value wins
   */
  int getPriority();

  /**
   * Method to create notification.
   *
   * @param context current context
   * @return new notification
   */
  Notification getNotification(Context context);
}
