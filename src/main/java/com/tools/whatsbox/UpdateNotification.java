/*
 * Builds one auto-cancelling notification with the default sound, vibration and lights. The
 * message serves as both text and ticker, and number is the count. It is then posted through the
 * notification manager.
 */
package com.tools.whatsbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a pushed update message, titled with the app's name. A tap opens Splash.
 */
public class UpdateNotification {

    /**
     * Posting with this tag and the fixed id 0 replaces any earlier update notification instead of
     * stacking a new one.
     */
    private static final String NOTIFICATION_TAG = "Update";

    public static void notify(final Context context, final String message, final int number) {
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its extras; the intent here carries none.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, Splash.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setTicker(message)
                .setNumber(number)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_TAG, 0, notification);
    }
}
