/*
 * Robolectric tests of the app's security features: PIN setup and unlock in PinActivity and
 * MainPinActivity, install checks run by package-added receivers, a 30-minute mail alarm sent to a
 * local NotifyServer, SaveMyAppsService's WhatsApp lock, and the launch-time app lock. The tests
 * share state through the "APP" preferences, which they read and write directly, and through the
 * records reached by put and get. PINs are entered by tapping keys on the pin pad, and installs
 * are delivered to each package-added receiver the way the system would deliver them.
 */
package com.tools.whatsbox;

import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import notifyserver.NotifyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.Map;

/** The security jobs: alerts PIN, install check, mail alert, WhatsApp lock and app lock. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /**
     * Seven entries: INTERNET and six others. The tests expect an app that requests all of them to
     * be flagged.
     */
    static final String[] SIX = {Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET};
    /**
     * Also seven entries. It differs from SIX only in having CAMERA in place of
     * ACCESS_FINE_LOCATION, and installCheckRules expects it to be called safe.
     */
    static final String[] FIVE = {Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET, Manifest.permission.CAMERA};

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the app's own settings land in: the assertions read the pin,
        // email and flags the screens stored here.
        prefs = app.getSharedPreferences("APP", 0);
        // Gives the device a fixed ANDROID_ID for this run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Every field of the ads record gets a value.
        put("ads", map("title", "x", "desc", "x", "subtitle", "x", "icon", "x", "link", "x"));
    }

    // ---- helpers ----

    static void pin(Activity a, String digits) {
        // Taps the pin pad key whose text is each digit, one after another.
        for (char c : digits.toCharArray()) tap(a.findViewById(R.id.pin_lock_view), String.valueOf(c));
    }

    static void clearPin(Activity a) {
        // Four DEL taps empty the pad for the four-digit PINs these tests use.
        for (int i = 0; i < 4; i++) tap(a.findViewById(R.id.pin_lock_view), "DEL");
    }

    static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.label)).getText().toString();
    }

    void install(String pkg, String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = name;
        // Flagged as installed, with a red icon set below, so code reading the app's label and
        // icon finds both.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.RED));
        // Delivered as Android delivers a manifest broadcast: to each matching receiver, a new instance
        // each time (Robolectric's sendBroadcast keeps one instance and drops the filter's data scheme).
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // Matching uses the package: URI, so only receivers filtered on that scheme get the
        // intent. Each receiver class needs a no-argument constructor; a reflection failure fails
        // the test.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(added, 0))
            try {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, added);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        // Runs the main-looper work the receivers posted, so notifications and alarms are in place
        // before assertions.
        idle();
    }

    String notice() {
        // The notification with tag "Safe" and id 0, or null when none is posted. Its text is
        // returned as a String.
        Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification("Safe", 0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    Intent startedActivityWithin(long millis) throws InterruptedException {
        // Polls every 50 ms in real time, converting millis to nanoseconds, because the service's
        // checks run on their own timing. Returns the first activity started before the deadline,
        // or null.
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; Thread.sleep(50)) {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) return i;
        }
        return null;
    }

    // ---- 1. alerts PIN ----

    @Test
    public void alertsPinIsSetThenOpensTheAlertDialog() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // Drops the activities started while MainActivity set up, so next(main) returns the card's
        // intent.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.alerts).performClick();
        Intent setup = next(main);
        assertTrue(setup.getBooleanExtra("setup", false));
        PinActivity pinScreen = start(PinActivity.class, setup);
        pin(pinScreen, "1234");
        pin(pinScreen, "1234");
        assertEquals("1234", prefs.getString("pin", null));
        // The PIN is stored once the second entry matches the first; a dialog then offers to email
        // it.
        press(dialog(), DialogAction.POSITIVE); // "Yes Email It"
        MaterialDialog alert = dialog();
        alert.getInputEditText().setText("j.doe-x_y@mail.com");
        alert.setPromptCheckBoxChecked(true);
        press(alert, DialogAction.POSITIVE);
        assertEquals("j.doe-x_y@mail.com", prefs.getString("email", null));
        assertTrue(prefs.getBoolean("notify", false));
        // The key encodes the address: ".", "-", "_" and "@" become "08", "5", "0" and "8", as
        // this address shows.
        Map<?, ?> row = (Map<?, ?>) get("emails/j08doe5x0y8mail08com");
        assertEquals("j08doe5x0y8mail08com", row.get("id"));
        assertEquals("j.doe-x_y@mail.com", row.get("email"));
        assertNotNull(row.get("date"));
        Intent chooser = next(pinScreen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes through a chooser, and its body ends with the newly set PIN.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" 1234"));

        // With a PIN stored the card opens the unlock mode.
        main.findViewById(R.id.alerts).performClick();
        Intent unlock = next(main);
        assertFalse(unlock.getBooleanExtra("setup", false));
        PinActivity gate = start(PinActivity.class, unlock);
        pin(gate, "4321");
        // A wrong PIN leaves the last dialog in place: dialog() still returns the same instance.
        assertEquals("Incorrect Pin", label(gate));
        assertSame(alert, dialog());
        clearPin(gate);
        pin(gate, "1234");
        // The right PIN opens a new dialog, the alert options with "Notify in 30 mins" among them.
        assertNotSame(alert, dialog());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Notify in 30 mins"));
    }

    @Test
    public void alertsPinConfirmationMismatchStartsOver() {
        PinActivity pinScreen = start(PinActivity.class, new Intent().putExtra("setup", true));
        pin(pinScreen, "1234");
        assertEquals("Please enter your pin again to confirm", label(pinScreen));
        pin(pinScreen, "4321");
        // A mismatched second entry discards the first. MyUtil.getString returns "na" here, so no
        // PIN was stored.
        assertEquals("Pin confirmation failed", label(pinScreen));
        assertEquals("na", MyUtil.getString(app, "pin"));
        clearPin(pinScreen);
        pin(pinScreen, "5555"); // counts as a new first entry
        assertEquals("Please enter your pin again to confirm", label(pinScreen));
        pin(pinScreen, "5555");
        assertEquals("5555", prefs.getString("pin", null));
    }

    // ---- 2. auto scan and install check ----

    @Test
    public void autoScanFlagsRiskyInstallAndSchedulesMail() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.auto_scan).performClick();
        idle();
        // Checking the box and confirming turns on auto_scan in prefs.
        dialog().setPromptCheckBoxChecked(true);
        press(dialog(), DialogAction.POSITIVE);
        assertTrue(prefs.getBoolean("auto_scan", false));

        // With notify on, a flagged install also schedules a mail.
        prefs.edit().putBoolean("notify", true).commit();
        long now = System.currentTimeMillis();
        install("com.evil.cam", "Evil Cam", SIX);
        assertEquals("Evil Cam has some risky permissions. Please scan you device to know more.", notice());
        assertEquals("Evil Cam", prefs.getString("app_name", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(MailReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The mail alarm is due 30 minutes (1,800,000 ms) after the install. The upper bound
        // allows up to a minute between reading now and scheduling.
        long ahead = alarm.triggerAtTime - now;
        assertTrue("" + ahead, ahead >= 1_800_000 && ahead < 1_860_000);
    }

    @Test
    public void installCheckRules() {
        // auto_scan is on, and com.trusted.six is on the safe list before it is ever installed.
        prefs.edit().putBoolean("auto_scan", true).putString("safe", "com.trusted.six").commit();
        put("spy_app/0/package", "com.spy.listed");

        // Installed with no permissions at all, yet flagged because its package is on the spy
        // list.
        install("com.spy.listed", "Listed Spy");
        assertEquals("Listed Spy is vulnerable to your security. Please scan you device.", notice());
        assertEquals("Listed Spy", prefs.getString("app_name", null));
        // notify was never set, so the flag brings a notice but no mail alarm.
        assertTrue("notify is off: no mail", alarms().getScheduledAlarms().isEmpty());

        install("com.five.perms", "Five Perms", FIVE);
        assertEquals("Five Perms is safe to use.", notice());
        install("com.trusted.six", "Trusted Six", SIX);
        // The safe list overrides the full SIX set, and safe apps leave app_name at the last
        // flagged app.
        assertEquals("Trusted Six is safe to use.", notice());
        assertEquals("Listed Spy", prefs.getString("app_name", null));

        // auto_scan off: flagged, but no notice.
        prefs.edit().putBoolean("auto_scan", false).commit();
        // Clears the earlier notice so that notice() can show that none was posted for this
        // install.
        app.getSystemService(NotificationManager.class).cancelAll();
        install("com.quiet.six", "Quiet Six", SIX);
        assertNull(notice());
        // With auto_scan off the app is still recorded as flagged in app_name, only silently.
        assertEquals("Quiet Six", prefs.getString("app_name", null));
    }

    // ---- 3. mail alert ----

    @Test
    public void mailAlertReachesTheNotificationServer() throws Exception {
        // A NotifyServer on port 443 records each request it receives. It is stopped in finally so
        // it does not outlive the test.
        NotifyServer server = new NotifyServer("target/notify/keystore.p12", 443);
        try {
            prefs.edit().putString("email", "owner@mail.com").putBoolean("notify", true).commit();
            put("spy_app/7/package", "com.spy.listed");
            install("com.spy.listed", "Listed Spy");
            // Fires the scheduled alarm's PendingIntent at once rather than waiting 30 minutes.
            alarms().getNextScheduledAlarm().operation.send();
            idle();
            // The request is sent off the main thread, so the test waits until the server has
            // recorded it.
            waitFor(() -> !server.received.isEmpty());
            assertEquals(1, server.received.size());
            NotifyServer.Received r = server.received.get(0);
            assertEquals("POST", r.method);
            assertEquals("/email_tools/mail.php", r.path);
            // The form carries the stored email and the flagged app_name.
            assertEquals("owner@mail.com", r.form.get("email"));
            assertEquals("Listed Spy", r.form.get("app_name"));
        } finally {
            server.stop();
        }
    }

    // ---- 4. WhatsApp lock ----

    @Test
    public void whatsappLockOpensOverWhatsApp() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        tap(home.getWindow().getDecorView(), "WhatsApp Lock");
        Intent setup = next(home);
        assertEquals(MainPinActivity.class.getName(), setup.getComponent().getClassName());
        MainPinActivity lock = start(MainPinActivity.class, setup);
        pin(lock, "1234");
        pin(lock, "1234");
        // Declining the email offer still saves the lock: whatsapp_lock is set, while locked (the
        // app lock) stays off.
        press(dialog(), DialogAction.NEGATIVE); // "No Need"
        assertTrue(prefs.getBoolean("whatsapp_lock", false));
        assertFalse(prefs.getBoolean("locked", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SaveMyAppsService.class.getName(), service.getComponent().getClassName());

        shadowOf(app).clearNextStartedActivities();
        // The far-future last-use time makes WhatsApp the most recently used app the service sees.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.whatsapp")
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).build());
        // Two start commands; the service then goes on checking by itself until it is destroyed.
        ServiceController<SaveMyAppsService> sc = Robolectric.buildService(SaveMyAppsService.class, service).create()
                .startCommand(0, 1).startCommand(0, 2);
        Intent shown = startedActivityWithin(10_000);
        sc.destroy(); // stops the service's repeats
        // Lets any check already under way finish, so that clearing the started list afterwards
        // leaves nothing stale.
        Thread.sleep(300);
        shadowOf(app).clearNextStartedActivities();
        assertNull("no lock screen once the service is destroyed", startedActivityWithin(500));
        // Turned off so that later checks find the lock disabled.
        prefs.edit().putBoolean("whatsapp_lock", false).commit();
        assertNotNull("lock screen shown over WhatsApp", shown);
        assertEquals(MainPinActivity.class.getName(), shown.getComponent().getClassName());
        // The lock screen is started with an "open" extra naming WhatsApp.
        assertEquals("whatsapp", shown.getStringExtra("open"));

        MainPinActivity screen = start(MainPinActivity.class, shown);
        screen.onBackPressed();
        // Back does not dismiss the lock screen.
        assertFalse(screen.isFinishing());
        pin(screen, "9999");
        assertEquals("Incorrect Pin", label(screen));
        clearPin(screen);
        pin(screen, "1234");
        assertTrue(screen.isFinishing());
        Intent close = next(screen);
        assertTrue(close.getBooleanExtra("finish", false));
        // The right PIN finishes this screen and starts another MainPinActivity with "finish" set,
        // which finishes as soon as it is created.
        assertTrue(start(MainPinActivity.class, close).isFinishing());
    }

    @Test
    public void whatsappLockNeedsUsageAccessAndWhatsAppOnTop() throws Exception {
        // With usage access refused, tapping the card sends the user to the usage access settings
        // instead of setting up the lock.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        HomeActivity home = start(HomeActivity.class, null);
        tap(home.getWindow().getDecorView(), "WhatsApp Lock");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next(home).getAction());

        // Another app on top: no lock screen.
        prefs.edit().putBoolean("whatsapp_lock", true).commit();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.other.app")
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).build());
        shadowOf(app).clearNextStartedActivities();
        // The started service keeps checking, and the checks below rely on it.
        Robolectric.buildService(SaveMyAppsService.class).create().startCommand(0, 1);
        assertNull(startedActivityWithin(500));
        // WhatsApp first in the list but used before the app on top: still none.
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        // Keeps adding WhatsApp entries, last used a second ago, until the daily query lists
        // WhatsApp first. com.other.app still has the later use time, so first place in the list
        // alone must not bring up the lock.
        do shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName("com.whatsapp").setFirstTimeStamp(0).setLastTimeStamp(System.currentTimeMillis() - 1000).build());
        while (!"com.whatsapp".equals(usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, Long.MAX_VALUE).get(0).getPackageName()));
        assertNull(startedActivityWithin(500));
        prefs.edit().putBoolean("whatsapp_lock", false).commit();
    }

    // ---- 5. app lock ----

    @Test
    public void appLockGuardsTheNextStart() {
        HomeActivity home = start(HomeActivity.class, null);
        tap(home.getWindow().getDecorView(), "App Lock");
        MainPinActivity setup = start(MainPinActivity.class, next(home));
        pin(setup, "2580");
        pin(setup, "2580");
        // Accepting the email offer starts the mail chooser, and locked is set along with the PIN.
        press(dialog(), DialogAction.POSITIVE); // "Yes Email It"
        assertTrue(prefs.getBoolean("locked", false));
        assertEquals("2580", prefs.getString("pin", null));
        Intent mail = next(setup).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" 2580"));

        // A launcher start of Splash goes to the PIN screen instead of the home screen while
        // locked is set.
        Splash splash = start(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent toLock = next(splash);
        assertEquals(MainPinActivity.class.getName(), toLock.getComponent().getClassName());
        MainPinActivity gate = start(MainPinActivity.class, toLock);
        pin(gate, "2580");
        // The right PIN opens HomeActivity and finishes the gate.
        assertEquals(HomeActivity.class.getName(), next(gate).getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
