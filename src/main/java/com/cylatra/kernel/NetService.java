/*
 * Runs as a sticky foreground service that keeps one ongoing status-bar notification showing
 * whether the IMS accounts are online and alerting on unread messages. onCreate subscribes to
 * login, logoff and error events, which refresh the state text, and to the message pool, whose
 * new-message events schedule a blinking alert and whose "no more unread" event restores the plain
 * state notification. Every path ends in updateStatusbar, which reuses one Notification object and
 * reposts it under a single ID. onDestroy undoes each registration made in onCreate.
 */
package com.cylatra.kernel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cylatra.R;
import com.cylatra.activity.ChatActivity;
import com.cylatra.activity.ContactsActivity;
import com.cylatra.app.Application;
import com.cylatra.auth.ScreenReceiver;
import com.cylatra.util.Lang;
import com.cylatra.util.UIDetector;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public class NetService extends Service {


    /**
     * Shared by notify() and startForeground() so both refer to the same notification.
     */
    private static final int ID = 1;
    private static final String TORNADO = "Tornado ";
    /**
     * Static so other code can reach it through getScreenReceiver(); replaced on each onCreate.
     */
    private static ScreenReceiver screenReceiver;
    private Notification notification = null;
    /**
     * Android vibration pattern: a wait, then alternating on and off durations in milliseconds.
     */
    private long vibrationTiming[] = { 300, 300, 300 };
    private Handler handler = new Handler();
    private IMSManager manager;
    private MessagePool messagePool;
    private String onlineCaption;
    private String offlineCaption;
    private String newMessagesString;

    private IMS.Listener listener;
    private MessagePool.Listener messageListener;
    /**
     * Null until showState() first runs, which then shows whichever state applies.
     */
    @Nullable
    private Boolean isOnline = null;

    @Override
    public void onCreate() {
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        onlineCaption = " " + Lang.get(this, R.string.online);
        offlineCaption = " " + Lang.get(this, R.string.offline);
        newMessagesString = Lang.get(this, R.string.newMessage) + " ";

        screenReceiver = new ScreenReceiver();

        registerReceiver(screenReceiver, screenFilter);

        manager = Application.instance().getImsManager();
        messagePool = Application.instance().getMessagePool();

        listener = new IMSSimpleListener() {
            @Override
            public void onLogin(IMS ims) {
                showState();
            }

            @Override
            public void onLogoff(IMS ims) {
                showState();
            }

            @Override
            public void onError(IMS ims, Exception e) {
                showState();
            }
        };
        manager.addListener(listener);
        messageListener = new MessagePool.Listener() {
            @Override
            public void onNewUnreadMessage(Message message) {
                // The preference is checked when the message arrives, and the alert is shown 100
                // ms later; updateStatusbar checks it again before adding sound or vibration.
                if (Preferences.Booleans.NOTIFICATIONS_ENABLED.get(NetService.this, true)) {
                    handler.postDelayed(updateStatusbarTask, 100L);
                }
            }

            @Override
            public void onMessageWasRead(Message message) {
            }

            @Override
            public void onNoMoreUnreadMessages() {
                // Cancels a pending alert first so it cannot overwrite the plain state shown next;
                // a null ticket means no ticker text.
                handler.removeCallbacks(updateStatusbarTask);
                updateNotification(null);
            }
        };
        messagePool.getDispatcher().addListener(messageListener);
    }


    private void showState() {
        // The first call shows the current state. After that, the state flips only when it differs
        // from whether all IMS are offline, so repeated events don't re-notify.
        if ((isOnline == null || !isOnline) && !manager.isAllIMSOffline()) {
            // Example: with every IMS offline, null fails the first test and takes the second
            // branch, showing offline; after one logs in, false plus not all offline takes the
            // first branch; an error while another IMS stays online matches neither branch and
            // changes nothing.
            isOnline = true;
            updateNotification(TORNADO + onlineCaption);
        } else if (isOnline == null || (isOnline && manager.isAllIMSOffline())) {
            isOnline = false;
            updateNotification(TORNADO + offlineCaption);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }



    private String getUnreadMessagesSummary() {
        Collection<Message> messages = messagePool.getUnreadMessages();
        return newMessagesString + messages.size();
    }

    private Runnable updateStatusbarTask = new Runnable() {
        public void run() {
            updateStatusbar(getTicketForUnreadMessage(), getUnreadMessagesSummary(), true);
        }
    };

    /**
     * One unread message becomes the ticker with its own text; zero or several give the summary,
     * e.g. three unread give the newMessage string, a space and "3".
     */
    public String getTicketForUnreadMessage() {
        Collection<Message> messages = messagePool.getUnreadMessages();
        if (messages.size() == 1) {
            return messages.iterator().next().getMessageText();
        }
        return getUnreadMessagesSummary();
    }


    /**
     * Plain state notification: text from updateMessageString, with no sound, vibration or
     * blinking icon.
     */
    private void updateNotification(String ticket) {
        String msg = updateMessageString();
        updateStatusbar(ticket, msg, false);
    }


    /**
     * notificate picks the blinking icon, ChatActivity as the tap target and allows sound and
     * vibration; sound and vibration also need notifications enabled and a non-null ticket,
     * otherwise both are cleared because the Notification object is reused. Sense UI devices get
     * their own icon set.
     */
    private void updateStatusbar(String ticket, String msg, boolean notificate) {
        if (notification == null) {
            notification = new Notification();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        if (notificate) {
            if (UIDetector.isSenseUI(this)) {
                notification.icon = R.drawable.status_bar_blink_icon_sense;
            } else {
                notification.icon = R.drawable.status_bar_blink_icon;
            }
        } else {
            if (UIDetector.isSenseUI(this)) {
                notification.icon = R.drawable.status_icon_sense;
            } else {
                notification.icon = R.drawable.status_icon;
            }
        }
        notification.tickerText = ticket;

        if (notificate && Preferences.Booleans.NOTIFICATIONS_ENABLED.get(this, true) && ticket != null) {
            if (Preferences.Booleans.VIBRATION_ENABLED.get(this, false)) {
                notification.vibrate = vibrationTiming;
            } else {
                notification.vibrate = null;
            }

            SharedPreferences preferences;
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Ringtone URI from the default preferences under "RINGTONE", with the silent-picker
            // string as fallback.
            String ringtone = preferences.getString("RINGTONE",
                    "android.intent.extra.ringtone.SHOW_SILENT");
            notification.sound = Uri.parse(ringtone);
        } else {
            notification.vibrate = null;
            notification.sound = null;
        }

        Intent notifyIntent;
        if (!notificate) {
            notifyIntent = new Intent(this, ContactsActivity.class);
        } else {
            notifyIntent = new Intent(this, ChatActivity.class);
        }
        notifyIntent.putExtra("NotificationStart", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        notification.setLatestEventInfo(this, "Tornado", msg, pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(ID, notification);
        // Posting through startForeground keeps the service in the foreground with the same
        // notification.
        startForeground(ID, notification);
    }

    private void removeNotifications() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Online when at least one IMS reports being logged in, offline otherwise.
     */
    private String updateMessageString() {
        int online = 0;
        for (IMS i : manager.getImsList()) {
            if (i.isLoggedIn()) { online++; }
        }
        return online > 0
                ? onlineCaption
                : offlineCaption;
    }


    @Override
    public void onDestroy() {
        // Undoes each registration from onCreate; cancelAll clears every notification this app
        // posted, not only ID.
        manager.removeListener(listener);
        messagePool.getDispatcher().removeListener(messageListener);
        handler.removeCallbacks(updateStatusbarTask);
        unregisterReceiver(screenReceiver);
        removeNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is only started.
        return null;
    }

    public static ScreenReceiver getScreenReceiver() {
        return screenReceiver;
    }
}
