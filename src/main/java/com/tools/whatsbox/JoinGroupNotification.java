/*
 * Posts one notification telling the user that a named group is ready. Tapping the body and
 * tapping the Join action both open Splash with the group url as the link extra and NOTIFY set to
 * true. The public notify builds the notification, using a channel-aware builder on Android 8 and
 * later, and hands it to the private notify. That method posts it under the tag Group and id 0,
 * and cancel removes the same entry. Because the tag and id are fixed, each new call replaces the
 * previous group notification.
 */
package com.tools.whatsbox;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class JoinGroupNotification {

    /**
     * Channel ID the builder uses on Android 8 and later, where a notification is shown only if a
     * channel with this ID exists.
     */
    public static final String ANDROID_CHANNEL_ID = "com.whatsBox.tools.ANDROID";
    private static final String NOTIFICATION_TAG = "Group";

    /**
     * groupName goes into both the title and the text, url becomes the link extra, and number is
     * passed to setNumber.
     */
    public static void notify(final Context context,
                              final String groupName,final String url,final int number) {
        final Resources res = context.getResources();



        // The bundled drawable is decoded into a Bitmap for the large icon on every call.
        final Bitmap picture = BitmapFactory.decodeResource(res, R.drawable.whatsapp);

        // Both PendingIntents use request code 0 and intents that match when extras are ignored,
        // so they resolve to one PendingIntent. FLAG_UPDATE_CURRENT then gives it the url from the
        // latest call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches set identical content; only the builder constructor differs.
            notify(context, new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_stat_group)
                    .setContentTitle(groupName+" Ready")
                    .setContentText("Hello your group "+ groupName+" is ready to join. PLease click join button below.")
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLargeIcon(picture)
                    .setTicker("")
                    .setNumber(number)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    new Intent(context, Splash.class)
                                            .putExtra("link", url)
                                            .putExtra("NOTIFY",true),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_action_stat_share,
                            res.getString(R.string.action_join),
                            PendingIntent.getActivity(context, 0,
                                    new Intent(context, Splash.class)
                                            .putExtra("link", url)
                                            .putExtra("NOTIFY",true),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .build());
        } else {
            // Before Android 8 the builder is created without a channel ID.
            notify(context, new NotificationCompat.Builder(context)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_stat_group)
                    .setContentTitle(groupName+" Ready")
                    .setContentText("Hello your group "+ groupName+" is ready to join. PLease click join button below.")
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLargeIcon(picture)
                    .setTicker("")
                    .setNumber(number)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    new Intent(context, Splash.class)
                                            .putExtra("link", url)
                                            .putExtra("NOTIFY",true),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_action_stat_share,
                            res.getString(R.string.action_join),
                            PendingIntent.getActivity(context, 0,
                                    new Intent(context, Splash.class)
                                            .putExtra("link", url)
                                            .putExtra("NOTIFY",true),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .build());
        }
    }

    /**
     * A null NotificationManager means the notification is dropped without any error.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The fixed tag and id 0 make a later call overwrite this notification instead of
            // adding another.
            nm.notify(NOTIFICATION_TAG, 0, notification);
        }

    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        // Removes only the notification posted under the tag Group with id 0.
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_TAG, 0);
        }
    }

}
