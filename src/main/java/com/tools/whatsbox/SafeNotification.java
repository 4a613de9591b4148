/*
 * Builds and posts one status notification about whether an app is safe, always under the tag
 * "Safe" with id 0, so each call replaces the previous one and cancel removes it. The public
 * notify picks the text and builder settings, then passes the built Notification to the private
 * notify to post it. Both that method and cancel use the tag and id, or the tag's hash code on
 * older platforms.
 */
package com.tools.whatsbox;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class SafeNotification {
    /**
     * The unique identifier for this type of notification.
     */
    private static final String NOTIFICATION_TAG = "Safe";

    /**
     * Shows the notification, or updates a previously shown notification of
     * this type, with the given parameters.
     *
     * @see #cancel(Context)
     */
    public static void notify(final Context context, String app, Bitmap icon, boolean isSafe, int risk) {
        // isSafe wins whatever risk is. Otherwise risk 2 gives the vulnerable message, and any
        // other value, such as 1, gives the risky-permissions message.
        String text;

        if (isSafe)
            text = app + " is safe to use.";
        else
            if (risk == 2)
                text = app + " is vulnerable to your security. Please scan you device.";
            else
                text = app + " has some risky permissions. Please scan you device to know more.";

        // risk also becomes the notification's number. Tapping opens Splash, and auto-cancel
        // removes the notification after the tap.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_stat_safe)
                .setContentTitle(app)
                .setContentText(text)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setLargeIcon(icon)
                .setTicker(text)
                .setNumber(risk)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Splash.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);

        notify(context, builder.build());
    }


    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below ECLAIR the tag's hash code serves as the id. The tag is constant, so every call
        // yields the same id, matching cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    /**
     * Cancels any notifications of this type previously shown using
     * {@link #notify(Context, String, Bitmap, boolean, int)}.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Must use the same tag and id as notify, or the posted notification is not matched.
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }

}
