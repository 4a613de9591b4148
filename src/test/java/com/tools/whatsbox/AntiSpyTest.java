/*
 * Exercises MainActivity's anti-spy dashboard while holding back its background work: setUp routes
 * every AsyncTask into the background list, and runBackground later runs each job and then the
 * main looper's messages. Fake apps are installed through the shadow package manager, and fake
 * WhatsApp media folders get files of chosen sizes under external storage. setUp also seeds a
 * complete ad and saves its link as exit_vid, so no start dialog covers the dialog each test
 * inspects; the ad tests set exit_vid to "na" to see it.
 */
package com.tools.whatsbox;

import static android.Manifest.permission.*;
import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.*;

/** The anti-spy dashboard (MainActivity): media sizes, risk figure, permission and ad dialogs, cleaning. */
@RunWith(RobolectricTestRunner.class)
public class AntiSpyTest {
    /**
     * The ad's link; saving it as exit_vid marks the ad as opened.
     */
    static final String LINK = "https://example.com/ad";
    /**
     * The four folder suffixes under WhatsApp/Media that media() builds paths for.
     */
    static final String[] MEDIA = {"Audio", "Images", "Video", "Voice Notes"};
    /**
     * AsyncTask jobs queued by the overridden executor; they run only when runBackground drains
     * the list.
     */
    static final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        put("ads", Map.of("title", "Ad", "desc", "An ad", "subtitle", "Sub", "icon", "", "link", LINK));
        // The ad was opened before, so no start dialog covers the other dialogs (the ad tests undo this).
        MyUtil.saveString(RuntimeEnvironment.getApplication(), "exit_vid", LINK);
        // Static state in MyUtil and ScanActivity outlives a test, so it is reset here.
        MyUtil.safe.clear();
        MyUtil.QUICK_SCAN = false;
        ScanActivity.spyApps.clear();
        background.clear();
        // Removes the media tree an earlier test left, so sizes start from nothing.
        org.apache.commons.io.FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "WhatsApp"));
        // From here on every AsyncTask is queued instead of run, so the scan does not finish until
        // a test asks for it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the queued AsyncTask jobs one by one, each followed by the main looper's messages. */
    static void runBackground() {
        while (!background.isEmpty()) {
            background.remove(0).run();
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass for the lists
    }

    /**
     * Registers a fake app with the given flags and requested permissions, plus a colour icon
     * drawn from the label's hash.
     */
    static void install(String pkg, String label, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(label.hashCode()));
    }

    static File media(String name) {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp " + name);
    }

    static void mediaFile(String name, long bytes) throws Exception {
        media(name).mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(media(name), "f"), "rw")) {
            // setLength gives the file its size without writing its bytes.
            f.setLength(bytes);
        }
    }

    static MainActivity main() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Every MainActivity start passes straight on to HomeActivity; this checks that intent and
        // drops it.
        assertEquals(HomeActivity.class.getName(), next(main).getComponent().getClassName());
        return main;
    }

    @Test
    public void dashboardShowsMediaSizesAndRisk() throws Exception {
        mediaFile("Audio", 2_500_000);
        mediaFile("Images", 999_999);
        mediaFile("Voice Notes", 12_000_000);
        String[] six = {READ_CALL_LOG, RECORD_AUDIO, ACCESS_COARSE_LOCATION, READ_CONTACTS, READ_SMS, ACCESS_FINE_LOCATION};
        // Six flagged permissions: this is the one app that counts.
        install("com.bad.six", "Six", 0, six);
        // Not counted: five flagged ones, a system app, an ignored package, a package marked safe.
        install("com.five", "Five", 0, Arrays.copyOf(six, 5));
        install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, six);
        install("com.whatsapp", "WhatsApp", 0, six);
        install("com.safe", "Safe", 0, six);
        MyUtil.save(RuntimeEnvironment.getApplication(), "com.safe");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Fillers that request only INTERNET pad the installed list to 40 apps.
        for (int i = 0; pm.getInstalledApplications(0).size() < 40; i++) install("com.filler" + i, "F", 0, INTERNET);

        MainActivity main = main();
        // Lets the queued scan finish and post its figure.
        runBackground();
        // 1 of 40 apps (2.5%) falls in the 30% band.
        assertEquals("30%", ((TextView) main.findViewById(R.id.percent)).getText().toString());

        main.findViewById(R.id.clean_whatsapp).performClick();
        idle();
        // Sizes are shown in whole units of 1 000 000 bytes, cut down: 2 500 000 gives 2MB, 999
        // 999 gives 0MB and 12 000 000 gives 12MB; Images is labelled Pictures, and Video, with no
        // folder, shows no size.
        assertEquals(Arrays.asList("Audio (2MB)", "Pictures (0MB)", "Videos", "Voice Notes (12MB)"),
                Arrays.asList(dialog().getItems().stream().map(CharSequence::toString).toArray()));
    }

    @Test
    public void deniedStoragePermissionAsksAgainOrExits() {
        MainActivity main = main();
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        // Without the storage permission, start asks for WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(storage, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The denial is fed straight into the callback.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        MaterialDialog denied = dialog();
        assertEquals("Permission Denied", denied.getTitleView().getText().toString());
        Object first = shadowOf(main).getLastRequestedPermission();
        // Positive asks again: a new request object with the same request code.
        press(denied, DialogAction.POSITIVE);
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(MainActivity.MY_PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(main.isFinishing());

        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // Negative on the next denial dialog finishes the screen.
        press(dialog(), DialogAction.NEGATIVE);
        assertTrue(main.isFinishing());

        // Granted: neither a request at start nor a dialog on the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity granted = main();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        int shown = ShadowDialog.getShownDialogs().size();
        granted.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startAdOpensLinkThenBackTwiceCloses() {
        // "na" marks the ad as not opened, so the start dialog appears.
        MyUtil.saveString(RuntimeEnvironment.getApplication(), "exit_vid", "na");
        MainActivity main = main();
        MaterialDialog ad = dialog();
        assertEquals("Ad", ad.getTitleView().getText().toString());
        assertTrue(texts(ad.getCustomView()).containsAll(Arrays.asList("Ad", "Sub", "An ad")));
        // The negative button opens the ad: its link is saved as exit_vid and a VIEW intent for it
        // is started.
        press(ad, DialogAction.NEGATIVE);
        assertEquals(LINK, MyUtil.getString(main, "exit_vid"));
        Intent view = next(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());

        // The first back press only shows a toast; a second one inside the window finishes the
        // screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void adDialogsFollowOpenedLinkAndTwoSecondWindow() {
        // An opened link shows no start dialog; an ad missing a field shows none either.
        put("ads/icon", null);
        int shown = ShadowDialog.getShownDialogs().size();
        main();
        Robolectric.buildActivity(MainActivity.class).setup().destroy(); // a closed screen shows no more ads
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        put("ads/icon", "");
        put("ads/link", "https://example.com/new");
        // With the icon back and a link that differs from the saved exit_vid, the screen still
        // open from main() shows the ad on that change alone.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        MaterialDialog ad = dialog();
        assertEquals("Ad", ad.getTitleView().getText().toString());
        ad.dismiss();

        MyUtil.saveString(RuntimeEnvironment.getApplication(), "exit_vid", "na");
        MainActivity main = main();
        shown = ShadowDialog.getShownDialogs().size();
        put("ads/title", "Ad 2");
        // After its start dialog, a further ad change shows nothing on this screen.
        assertEquals("once per screen", shown, ShadowDialog.getShownDialogs().size());

        // A second press after the 2 s window only arms it again.
        main.onBackPressed();
        // 2100 ms is past the 2 s window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Within it, with the ad unopened: the exit dialog, and the screen stays.
        main.onBackPressed();
        assertEquals("Sure you wanna exit?", dialog().getTitleView().getText().toString());
        assertFalse(main.isFinishing());
        // Positive on the exit dialog finishes the screen.
        press(dialog(), DialogAction.POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cleanDeletesOnlyTickedFolders() throws Exception {
        for (String m : MEDIA) mediaFile(m, 10);
        MainActivity main = main();
        main.findViewById(R.id.clean_whatsapp).performClick();
        idle();
        MaterialDialog pick = dialog();
        // Indices 0 and 2 are Audio and Video in the dialog's order.
        pick.setSelectedIndices(new Integer[]{0, 2});
        press(pick, DialogAction.POSITIVE);
        MaterialDialog warning = dialog();
        assertEquals("Warning", warning.getTitleView().getText().toString());
        press(warning, DialogAction.POSITIVE);
        assertFalse(media("Audio").exists());
        assertFalse(media("Video").exists());
        assertTrue(media("Images").exists() && media("Voice Notes").exists());
        assertEquals("We are cleaning your whatsapp in background!", ShadowToast.getTextOfLatestToast());
        // The success toast comes after a delay that advancing the looper passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Whatsapp cleaning successful!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanWithNothingTickedDeletesNothing() throws Exception {
        for (String m : MEDIA) mediaFile(m, 10);
        main().findViewById(R.id.clean_whatsapp).performClick();
        idle();
        // Nothing is ticked, yet both confirmations go through; every folder must still exist.
        press(dialog(), DialogAction.POSITIVE);
        press(dialog(), DialogAction.POSITIVE);
        for (String m : MEDIA) assertTrue(m, media(m).exists());
    }
}
