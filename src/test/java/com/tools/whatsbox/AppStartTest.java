/*
 * Walks the launcher path from Splash through MainActivity to HomeActivity by following each
 * started intent, then checks the home menu and prints its texts to standard output. setUp empties
 * the database, fixes the device id and seeds the ad.
 */
package com.tools.whatsbox;

import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app the way the launcher does and prints the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The server's database always holds the ad that MainActivity reads at start.
        put("ads", map("title", "Ad", "desc", "An ad", "subtitle", "Sub", "icon", "", "link", "https://example.com/ad"));
    }

    @Test
    public void launcherReachesHomeWithItsMenu() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Splash finishes itself once it has started MainActivity.
        Splash splash = start(Splash.class, launch);
        assertTrue(splash.isFinishing());
        MainActivity main = start(MainActivity.class, next(splash));
        Intent toHome = next(main);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        HomeActivity home = start(HomeActivity.class, toHome);

        List<String> texts = texts(home.getWindow().getDecorView());
        // Printed so a run shows which screen was reached and what it lists.
        System.out.println("Screen: " + home.getClass().getSimpleName() + "\n  " + String.join("\n  ", texts));
        for (String entry : new String[]{"Fun Groups", "Statuses", "Wallpapers", "Video Status", "Status Saver",
                "Video Splitter", "WhatsApp Lock", "App Lock"})
            assertTrue(entry, texts.contains(entry));
        // The Fun Groups badge shows the number drawn at start, 1 to 9.
        assertTrue(Splash.randomBadge >= 1 && Splash.randomBadge <= 9);
        // The badge's number sits right after the Fun Groups label in the window's text order.
        assertEquals("Fun Groups", texts.get(texts.indexOf(String.valueOf(Splash.randomBadge)) - 1));
    }
}
