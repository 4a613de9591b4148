/*
 * Robolectric tests that scan the installed apps with ScanActivity, read the listed rows and open
 * DetailActivity for a row. setUp seeds a "spy_app" table through put, installs six packages with
 * varied permissions and flags, and marks one as safe. scan() builds the screen, records every
 * text the percent view takes, then runs the queued background work, so each test controls when
 * the scan itself happens. The tests check which apps are listed, the counts and progress shown,
 * the detail screen's heading, colour and permission rows, and the suggestion entries that
 * mark-safe and uninstall write.
 */
package com.tools.whatsbox;

import static android.Manifest.permission.*;
import static com.tools.whatsbox.AntiSpyTest.install;
import static com.tools.whatsbox.AntiSpyTest.runBackground;
import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;

/** Scans of the installed apps (ScanActivity, ResultAdapter) and an app's detail (DetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Titles the detail screen shows for READ_SMS and ACCESS_FINE_LOCATION, as
     * detailShowsFlaggedPermissionsAndSpyHeading expects for com.spy.listed.
     */
    static final String SMS = "Read your all messages", PLACES = "Access places you go and your current location";
    /**
     * Every text the percent view takes after scan() attaches its watcher, in order. JUnit makes a
     * new instance for each test, so the list starts empty each time.
     */
    final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        // These statics are cleared so that values left by an earlier test cannot change which
        // apps are listed.
        MyUtil.safe.clear();
        MyUtil.QUICK_SCAN = false;
        ScanActivity.spyApps.clear();
        AntiSpyTest.background.clear();
        // AsyncTask work is queued in AntiSpyTest.background rather than run, so it waits until
        // runBackground is called.
        ShadowPausedAsyncTask.overrideExecutor(AntiSpyTest.background::add);
        // Two packages are listed as spy apps: one ordinary and one installed below as a system
        // app.
        put("spy_app", Map.of("k1", Map.of("package", "com.spy.listed"), "k2", Map.of("package", "com.sys.spy")));
        // Holds five permissions, INTERNET among them. com.three gets the last four (READ_CALL_LOG
        // dropped), and the tests expect com.four to be listed but com.three not.
        String[] four = {READ_CALL_LOG, RECORD_AUDIO, READ_CONTACTS, READ_PHONE_STATE, INTERNET};
        install("com.spy.listed", "Spy Listed", 0, INTERNET, READ_SMS, ACCESS_FINE_LOCATION);
        install("com.four", "Four", 0, four);
        install("com.three", "Three", 0, Arrays.copyOfRange(four, 1, 5));
        // A system app that is both on the spy list and has the full permission set; no test
        // expects it to be shown.
        install("com.sys.spy", "Sys", ApplicationInfo.FLAG_SYSTEM, four);
        // WhatsApp has the same permissions as com.four, yet it never appears in the expected
        // rows.
        install("com.whatsapp", "WhatsApp", 0, four);
        install("com.marked", "Marked", 0, four);
        // Saved as safe, so com.marked is skipped even though its permissions would flag it.
        MyUtil.save(RuntimeEnvironment.getApplication(), "com.marked");
    }

    /**
     * Only a true deep flag adds the "deep" extra; when the flag is false the intent carries no
     * extra at all.
     */
    ActivityController<ScanActivity> scan(boolean deep) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        if (deep) intent.putExtra("deep", true);
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // Runs the main-looper work that setup posted. Background work stays queued, so the
        // watcher added next sees the scan from its first percentage onward.
        idle();
        ((TextView) c.get().findViewById(R.id.percent)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) { }
            public void onTextChanged(CharSequence s, int a, int b, int d) { }
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        // Must follow the watcher: if the background work ran first, its progress texts would be
        // missed.
        runBackground();
        return c;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RecyclerView list(android.app.Activity a) {
        return (RecyclerView) a.findViewById(R.id.recyclerView);
    }

    /** The listed rows' names and packages. */
    static Set<String> shown(ScanActivity a) {
        // A set, so neither order nor duplicates matter; each listed row adds both its name and
        // its package.
        return new HashSet<>(texts(list(a)));
    }

    /** Taps the listed row of that name and opens the detail screen it starts. */
    static ActivityController<DetailActivity> detail(ScanActivity a, String name) {
        // withText can return a child of the row, so the loop climbs until it reaches the
        // RecyclerView's direct child, the view that is clicked.
        android.view.View row = withText(list(a), name);
        while (row.getParent() != list(a)) row = (android.view.View) row.getParent();
        row.performClick();
        // The intent that the row's click started; next() is expected to return it from the scan
        // screen.
        Intent intent = next(a);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // Runs whatever background work the detail screen queued while it was set up.
        runBackground();
        return c;
    }

    /**
     * Every application the package manager reports. The "Total N apps scanned" label is compared
     * against this.
     */
    static int installed() {
        return RuntimeEnvironment.getApplication().getPackageManager().getInstalledApplications(0).size();
    }

    @Test
    public void deepScanListsSpyAndPermissionAppsAndOpensDetail() {
        // A listed app that requests no permissions is listed too.
        put("spy_app/k3", Map.of("package", "com.spy.bare"));
        // The cast passes a null permissions array, not an array holding one null.
        install("com.spy.bare", "Bare", 0, (String[]) null);
        ActivityController<ScanActivity> c = scan(true);
        ScanActivity a = c.get();
        // Listed apps appear even without flagged permissions (Bare), and com.four passes the
        // permission rule. Three, Sys, WhatsApp and the safe com.marked are left out. That makes 3
        // apps, as the next lines count.
        assertEquals(Set.of("Spy Listed", "com.spy.listed", "Bare", "com.spy.bare", "Four", "com.four"), shown(a));
        assertEquals("Completed", text(a, R.id.percent));
        assertEquals("Total " + installed() + " apps scanned", text(a, R.id.label));
        assertEquals("3 suspicious apps found", text(a, R.id.app_name));
        // The progress figure counts up through the apps before the closing text.
        int all = installed();
        // With 8 apps installed, the list must start at "0%", contain "88%" (100*7/8 rounded) and
        // hold 9 entries: one per app plus the closing "Completed".
        assertEquals("0%", progress.get(0));
        assertTrue(progress.contains(Math.round(100f * (all - 1) / all) + "%"));
        assertEquals(all + 1, progress.size());

        detail(a, "Four");
        // Opening the detail screen leaves the chosen app in MyUtil.application.
        assertEquals("com.four", MyUtil.application.getPackageName());

        // Closed, the screen no longer follows the list; the next deep scan reads it afresh.
        c.destroy();
        put("spy_app/k4", Map.of("package", "com.spy.new"));
        // Adding a spy_app entry after the screen is destroyed queues no new background work.
        assertTrue(AntiSpyTest.background.isEmpty());
        scan(true);
        // The new scan reads all four spy_app entries, k1 to k4, k4 included.
        assertEquals(4, ScanActivity.spyApps.size());
    }

    @Test
    public void plainScanAppliesOnlyThePermissionRule() {
        // A new process: the start loads the apps marked safe from prefs.
        MyUtil.safe.clear();
        Robolectric.buildActivity(Splash.class).setup();
        MyUtil.QUICK_SCAN = true; // a refresh asked for at the start: one scan's results, not two
        ScanActivity a = scan(false).get();
        // A plain scan does not apply the spy list, so Spy Listed, with only READ_SMS and
        // ACCESS_FINE_LOCATION besides INTERNET, is not shown.
        assertEquals(Set.of("Four", "com.four"), shown(a));
        assertEquals("1 suspicious apps found", text(a, R.id.app_name));

        // Once com.four is marked safe, no installed app passes the permission rule.
        MyUtil.save(a, "com.four");
        a = scan(false).get();
        assertEquals(Set.of(), shown(a));
        assertEquals("No Supicious App Found", text(a, R.id.app_name));
        assertEquals("Total " + installed() + " apps scanned", text(a, R.id.label));
    }

    @Test
    public void detailShowsFlaggedPermissionsAndSpyHeading() throws Exception {
        ScanActivity a = scan(true).get();
        DetailActivity d = detail(a, "Spy Listed").get();
        assertEquals("Spy Listed", text(d, R.id.app_name));
        // The very same drawable instance that the package manager holds for the app, not a copy
        // of it.
        assertSame(d.getPackageManager().getApplicationIcon("com.spy.listed"), ((ImageView) d.findViewById(R.id.app_icon)).getDrawable());
        assertTrue(text(d, R.id.heading).startsWith("This app is a spy app"));
        assertEquals(Color.parseColor("#F44336"), ((ColorDrawable) d.findViewById(R.id.layout).getBackground()).getColor());
        // INTERNET gets no row. Each flagged permission gives its title, then the resource id of
        // its icon.
        assertEquals(Arrays.asList(SMS, "" + R.drawable.ic_chat_black_24dp, PLACES, "" + R.drawable.ic_place_black_24dp), rows(d));

        d = detail(a, "Four").get();
        // A listed app gets the spy heading; one flagged only by its permissions gets this generic
        // heading.
        assertEquals("These permissions of the app can be used to spy on you", text(d, R.id.heading));
    }

    /** Each permission row as the adapter binds it: its title, then its icon's resource id. */
    @SuppressWarnings("unchecked")
    static List<String> rows(DetailActivity d) {
        // Each position is bound into a fresh holder of view type 0, so every item is read whether
        // or not it is laid out on screen.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list(d).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list(d), 0);
            adapter.bindViewHolder(row, i);
            rows.addAll(texts(row.itemView));
            ImageView icon = (ImageView) row.itemView.findViewById(R.id.icon);
            // The shadow reports which drawable resource the icon was inflated from; it is added
            // as a string so the list can be compared as text.
            rows.add("" + shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> only(String table) throws Exception {
        // Fails unless the table holds exactly one entry, and returns that entry's fields whatever
        // key it is stored under.
        Map<String, Object> all = (Map<String, Object>) get(table);
        assertEquals(1, all.size());
        return (Map<String, Object>) all.values().iterator().next();
    }

    @Test
    public void markSafeReportsGoesBackAndNextScanSkipsIt() throws Exception {
        ActivityController<ScanActivity> sc = scan(false);
        ActivityController<DetailActivity> dc = detail(sc.get(), "Four");
        // The scan screen is paused while the detail screen is in front, and resumed later to
        // rescan.
        sc.pause();
        dc.get().findViewById(R.id.mark_safe).performClick();
        idle();
        assertEquals("Marking app as safe...", ShadowToast.getTextOfLatestToast());
        // The stored safe list is comma-separated in the order packages were saved: com.marked
        // from setUp, then com.four.
        assertEquals("com.marked,com.four", MyUtil.getString(dc.get(), "safe"));
        Map<String, Object> entry = only("safe_app_suggestions");
        assertEquals("com.four", entry.get("package"));
        assertEquals("Four", entry.get("name"));
        assertEquals(1L, entry.get("flagged_times"));
        // The detail screen finishes, with the success toast, only after the main looper has
        // advanced a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dc.get().isFinishing());
        assertEquals("App marked safe successfully!", ShadowToast.getTextOfLatestToast());

        sc.resume();
        runBackground();
        // com.four is now safe, and a plain scan flags nothing else.
        assertEquals(Set.of(), shown(sc.get()));

        // A second report of the same app counts up the same entry.
        dc = Robolectric.buildActivity(DetailActivity.class).setup();
        dc.get().findViewById(R.id.mark_safe).performClick();
        idle();
        assertEquals(2L, only("safe_app_suggestions").get("flagged_times"));
    }

    @Test
    public void uninstallReportsAndOpensSystemUninstaller() throws Exception {
        ScanActivity a = scan(true).get();
        for (int times = 1; times <= 2; times++) {
            ActivityController<DetailActivity> dc = detail(a, "Spy Listed");
            dc.get().findViewById(R.id.uninstall).performClick();
            idle();
            // The uninstall button starts the system uninstaller with a package: URI for the app.
            Intent delete = next(dc.get());
            assertEquals(Intent.ACTION_DELETE, delete.getAction());
            assertEquals("package:com.spy.listed", delete.getDataString());
            Map<String, Object> entry = only("spy_app_suggestions");
            assertEquals("com.spy.listed", entry.get("package"));
            // Each round reports the same package again, so the single entry's flagged_times
            // matches the round number.
            assertEquals((long) times, entry.get("flagged_times"));
            // Coming back from the uninstaller finishes the detail screen.
            dc.pause().resume();
            assertTrue(dc.get().isFinishing());
        }
        // Uninstall reports go only to spy_app_suggestions, never to the safe table.
        assertNull(get("safe_app_suggestions"));
    }
}
