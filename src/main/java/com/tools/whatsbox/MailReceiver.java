/*
 * On each broadcast, reads "email" and "app_name" from the "APP" preferences and posts them as
 * form fields to a mail endpoint with OkHttp. The call is asynchronous, and the reply is only
 * logged.
 */
package com.tools.whatsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fired by the alarm InstallReceiver sets: mails the saved "email" about the flagged "app_name"
 * through the notification server.
 */
public class MailReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("APP", Context.MODE_PRIVATE);

        // A missing preference is sent as an empty string rather than left out.
        FormBody body = new FormBody.Builder()
                .add("email", prefs.getString("email", ""))
                .add("app_name", prefs.getString("app_name", ""))
                .build();

        Request.Builder builder = new Request.Builder()
                .url("https://notify.example/email_tools/mail.php")
                .post(body);

        // enqueue runs the call on OkHttp's own thread, so onReceive returns at once. A new client
        // is built for each broadcast.
        new OkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it.
                Log.d("Res", "Response is res " + response.body().string());
            }
        });
    }
}
