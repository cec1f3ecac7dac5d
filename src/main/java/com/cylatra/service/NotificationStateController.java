package com.cylatra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import org.jetbrains.annotations.Nullable;

/**
 * Class that controls notification state transitions
 * but didn't care about states.
 *
 */
class NotificationStateController {
  /**
   * ID of the shown notification.
   */
  private static final int NOTIFICATION_ID = 1;
  private Service service;
  private NotificationManager notificationManager;
  private NotificationState currentState;


  /**
   * Creates controller from passed
   * service and notification manager
   *
   * @param service             Current service
   * @param notificationManager corresponding notification manager
   */
  NotificationStateController(Service service, NotificationManager notificationManager) {
    this.service = service;
    this.notificationManager = notificationManager;
  }

  /**
   * Make a transition to passed state. Remember,
   * that transition conditions (self state transition, priority)
   * are implemented here.
   * Note also, that passing a
   * null would cancel a notification.
   *
   * @param next   next state to transit
   * @param silent if this is true, ticker text, sound and vibration
   *               are cancelled
   */
  void transitToState(@Nullable NotificationState next, boolean silent) {
    if (next == null) {
      notificationManager.cancelAll();
      currentState = null;
      service.stopForeground(true);
    } else {
      // calculate boolean variable that determine
      // if transition was enabled
      boolean selfTransitionEnabled = !(currentState == next && !next.isSelfTransitionEnabled());
      // calculate check priority
      boolean priorityTransitionEnabled = !(currentState != null && currentState.getPriority() > next.getPriority());
      // make check..
      boolean transitionEnabled = selfTransitionEnabled && priorityTransitionEnabled;
      if (transitionEnabled) {
        currentState = next;
        Notification notification = next.getNotification(service);
        if (silent) {
          notification.tickerText = null;
          notification.sound = null;
          notification.vibrate = null;
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
        service.startForeground(NOTIFICATION_ID, notification);
      }
    }
  }

}
