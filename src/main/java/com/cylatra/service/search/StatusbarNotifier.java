/*
 * Reports search outcomes as a status-bar notification whose tap opens the given activity intent,
 * with the results or the error message put into that intent as extras. Both paths add their extra
 * first and then call buildCommon, which wraps the intent in a PendingIntent. Both post under the
 * same notification id, so each new outcome replaces the previous notification.
 */
package com.cylatra.service.search;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cylatra.R;
import com.cylatra.util.Lang;
import com.cylatra.util.UIDetector;

import java.util.Collection;

class StatusbarNotifier implements Notifier {
    private final Context context;
    private final Intent intent;
    private final NotificationManager notificationManager;

    StatusbarNotifier(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Chooses the Sense-specific icon when UIDetector reports a Sense UI.
     */
    private int getIconId() {
        return UIDetector.isSenseUI(context) ? R.drawable.status_icon_sense : R.drawable.status_icon;
    }

    @Override
    public void notifySuccess(Collection<SearchResult> results) {
        // Stored as a SearchResult array, which the intent accepts because SearchResult is
        // Parcelable.
        intent.putExtra(SearchService.EXTRA_RESULTS, results.toArray(new SearchResult[results.size()]));

        NotificationCompat.Builder builder = buildCommon();

        String str;
        // An empty search shows the nothing-found text and leaves the badge number unset;
        // otherwise, with 4 results, Lang.get receives both string ids and 4, and 4 is formatted
        // into the text and set as the badge.
        if (results.isEmpty()) {
            str = Lang.get(context, R.string.nothingFound);
        } else {
            str = String.format(Lang.get(context, R.string.foundOne, R.string.foundMany, results.size()), results.size());
            builder.setNumber(results.size());
        }
        builder.setContentText(str);
        builder.setTicker(str);
        notificationManager.notify(3, builder.getNotification());
    }

    private NotificationCompat.Builder buildCommon() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(getIconId());
        builder.setContentTitle(Lang.get(context, R.string.tornadoSearch));
        // The intent is modified before this call, and FLAG_UPDATE_CURRENT puts the extras just
        // added into an existing pending intent too.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 11 | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setWhen(System.currentTimeMillis());
        return builder;
    }

    @Override
    public void notifyError(String errorMsg) {
        intent.putExtra(SearchService.EXTRA_ERROR_MSG, errorMsg);
        NotificationCompat.Builder builder = buildCommon();
        builder.setContentText(errorMsg);
        notificationManager.notify(3, builder.getNotification());
    }
}
