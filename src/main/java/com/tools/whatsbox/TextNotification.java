/*
 * Posts and removes one app notification that opens the Splash screen when tapped. The public
 * notify builds the notification and hands it to the private notify, which posts it under the tag
 * Text with id 0 on ECLAIR and later, or under the tag's hash code as id before that. cancel uses
 * the same keys, so each new notify replaces the one shown and cancel removes it.
 */
package com.tools.whatsbox;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Helper class for showing and canceling text
 * notifications.
 */
public class TextNotification {
    /**
     * The unique identifier for this type of notification.
     */
    private static final String NOTIFICATION_TAG = "Text";

    /**
     * Shows the notification, or updates a previously shown
     * notification of this type, with the given parameters.
     */
    public static void notify(final Context context, final String title,
                              final String body, final int number) {

        Intent intent = new Intent(context, Splash.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // DEFAULT_ALL uses the system's default sound, vibration and lights; auto-cancel removes
        // the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(context)
                .setDefaults(
                        Notification.DEFAULT_ALL
                )
                .setSmallIcon(getSmallIcon())
                .setContentTitle(title)
                .setContentText(body).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setTicker(title)
                .setNumber(number)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();

        notify(context, notification);
    }

    private static int getSmallIcon() {
        // KITKAT and later get the white icon; older versions use the launcher icon.
        boolean useWhiteIcon =
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
        return useWhiteIcon ? R.drawable.ic_notification_white
                : R.mipmap.ic_launcher;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag-and-id notify overload needs ECLAIR; the fallback keys on the tag's hash code
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    /**
     * Cancels any notifications of this type previously shown using
     * {@link #notify(Context, String, String, int)}.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }

}
