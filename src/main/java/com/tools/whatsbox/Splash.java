package com.tools.whatsbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tools.whatsbox.groupchat.StaticConfig;

import java.util.Random;

/**
 * Launcher. Notifications open it too, with "link" and "NOTIFY". It routes to the link, the lock
 * screen or the main screen, then closes.
 */
public class Splash extends AppCompatActivity {

    /**
     * The count shown on the Fun Groups badge, 1 to 9, drawn once per start.
     */
    public static int randomBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StaticConfig.UID = MyUtil.getAndroidId(this);
        MyUtil.loadSafe(this);
        randomBadge = new Random().nextInt(9) + 1;

        String link = getIntent().getStringExtra("link");
        if (getIntent().getBooleanExtra("NOTIFY", false) && link != null && !link.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } else if (MyUtil.getBoolean(this, "locked")) {
            startActivity(new Intent(this, MainPinActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
