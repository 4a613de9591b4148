/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications. A "message" value
 * containing "join" raises a join notification. Any other value raises an update notification with
 * id 151, but only when the "notifier" setting is true. A message whose handling throws falls to
 * the catch, which shows a chat text notification instead.
 */
package com.tools.whatsbox;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tools.whatsbox.groupchat.SharedPreferenceHelper;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            Log.d("NOTIFICATION", "onMessageReceived: " + remoteMessage);
            // This log already calls contains on the "message" value, so a payload without that
            // key throws here and goes to the chat branch.
            Log.d("Data", "Message " + remoteMessage.getData().get("message") + remoteMessage.getData().get("message").contains("join"));
            if (remoteMessage.getData().get("message").contains("join")) {
                JoinGroupNotification.notify(getBaseContext(), remoteMessage.getData().get("message"), "", 0);
            } else {
                if (MyUtil.getBoolean(this, "notifier"))
                    UpdateNotification.notify(getBaseContext(), remoteMessage.getData().get("message"), 151);
            }

        } catch (Exception e) {
            if (!SharedPreferenceHelper.getInstance(this).isNotificationMute()) {
                String username = SharedPreferenceHelper.getInstance(this).getUsername();
                // No notification is shown when notifications are muted, when no username is
                // stored, or when the sender's username matches the stored one, ignoring case.
                if (!TextUtils.isEmpty(username)) {
                    if (!username.equalsIgnoreCase(remoteMessage.getData().get("username"))) {
                        TextNotification.notify(getApplicationContext(),
                                remoteMessage.getData().get("title"),
                                remoteMessage.getData().get("body"),
                                (int) (3 * Math.random()));
                    }
                }
            }
        }
    }
}
