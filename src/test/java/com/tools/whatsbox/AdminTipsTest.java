/*
 * Drives the admin screens and the user-facing privacy tips and about screens under Robolectric,
 * against the database that the TestSupport helpers seed and read. Each test starts from an
 * emptied database, a logged-out MySession and a fixed device id, with one admin account stored
 * under admin/a1. Helpers either log in through the dialog or set MySession.loggedIn directly
 * before starting AdminActivity. Screens open one another through intents: next() hands back each
 * started intent and start() launches it, so every step checks the target class before following
 * it. The notify tests also start a NotifyServer, which tearDown stops.
 */
package com.tools.whatsbox;

import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import notifyserver.NotifyServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Admin screen (login, tips posts, notifying users) and the users' privacy tips and about screens. */
@RunWith(RobolectricTestRunner.class)
public class AdminTipsTest {

    /**
     * Only the notify tests that expect a reachable server create it; it stays null otherwise,
     * which tearDown checks before stopping it.
     */
    NotifyServer server;

    @Before
    public void setUp() throws Exception {
        // Every test starts from an emptied database, and assertions such as get("tips") being
        // null depend on it.
        resetDatabase();
        // The flag is static and would otherwise carry a login over from an earlier test into this
        // one.
        MySession.loggedIn = false;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The only admin account: login() is checked against these credentials, and any other
        // username gets the unknown-user toast.
        put("admin/a1", map("username", "boss", "password", "s3cret"));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Fills in and submits the login dialog; it first asserts that the latest dialog is the login
     * one, so call it only while that dialog is the newest.
     */
    static void login(String user, String pass) {
        MaterialDialog d = dialog();
        assertEquals("Admin Login", d.getTitleView().getText().toString());
        ((EditText) d.getCustomView().findViewById(R.id.userName)).setText(user);
        ((EditText) d.getCustomView().findViewById(R.id.password)).setText(pass);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the queued main-looper work so the login's outcome (toast, new dialog or closed
        // dialog) is in place before the caller asserts.
        idle();
    }

    /**
     * Returns the first attached fragment of the given class and fails the test if none is
     * attached.
     */
    static <T extends Fragment> T fragment(AdminActivity admin, Class<T> type) {
        for (Fragment f : admin.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static List<String> shown(Activity a) {
        // Idles first, so data delivered since the last idle is already drawn when the window's
        // texts are collected.
        idle();
        return texts(a.getWindow().getDecorView());
    }

    /** MainActivity as the launcher leaves it, with the ad it reads at start and its started screens drained. */
    static MainActivity main() {
        // MainActivity reads an ad at start, so every test that goes through main() gets one
        // complete ad.
        put("ads", map("title", "Ad", "desc", "An ad", "subtitle", "Sub", "icon", "", "link", "https://example.com/ad"));
        MainActivity main = start(MainActivity.class, null);
        // Takes every intent MainActivity started during launch, so the next next(main) call
        // returns only what the test's own clicks start.
        while (next(main) != null) { }
        return main;
    }

    AdminActivity notifyTab() {
        // Setting the static flag skips the login dialog altogether.
        MySession.loggedIn = true;
        AdminActivity admin = start(AdminActivity.class, null);
        ((ViewPager) admin.findViewById(R.id.viewPager)).setCurrentItem(3);
        // Page 3 of the pager holds the notify controls; idling lets its views be created before
        // tests look them up.
        idle();
        return admin;
    }

    /**
     * Builds a tricks entry: an id plus pages "1" to "5" that all share one map. With withImage
     * false, "image" is left out, which anEntryMissingAFieldEndsTheList uses as its broken entry.
     */
    static Map<String, Object> tip(String title, boolean withImage) {
        Map<String, Object> one = map("title", title, "content", title + " body", "bg", "#ffffff", "ad", false);
        if (withImage) one.put("image", "");
        Map<String, Object> t = map("id", title);
        for (int i = 1; i <= 5; i++) t.put(String.valueOf(i), one);
        return t;
    }

    @Test
    public void sixthTapOnPercentOpensAdminAndLoginVerifies() {
        MainActivity main = main();
        View percent = main.findViewById(R.id.percent);
        for (int i = 0; i < 5; i++) percent.performClick();
        // Five taps start nothing; only the sixth opens the admin screen.
        assertNull(next(main));
        percent.performClick();
        Intent toAdmin = next(main);
        assertEquals(AdminActivity.class.getName(), toAdmin.getComponent().getClassName());

        // The tap's intent is launched as a real AdminActivity, which shows the login dialog at
        // once because setUp cleared loggedIn.
        AdminActivity admin = start(AdminActivity.class, toAdmin);
        login("boss", "s3cret");
        assertEquals("Login verified", ShadowToast.getTextOfLatestToast());
        assertTrue(MySession.loggedIn);
        // On success the dialog closes but the admin screen stays open.
        assertFalse(dialog().isShowing());
        assertFalse(admin.isFinishing());
    }

    @Test
    public void loginRefusesWrongPasswordAndUnknownUserAndCancelCloses() {
        AdminActivity admin = start(AdminActivity.class, null);
        MaterialDialog first = dialog();
        // A wrong password shows a toast and a new login dialog replaces the old one, hence
        // assertNotSame.
        login("boss", "wrong");
        assertEquals("Your password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        assertFalse(MySession.loggedIn);

        MaterialDialog second = dialog();
        // An unknown username takes the other branch, with its own toast and again a new dialog.
        login("nobody", "s3cret");
        assertEquals("User not exists", ShadowToast.getTextOfLatestToast());
        assertNotSame(second, dialog());
        assertFalse(MySession.loggedIn);

        // Cancel on the login dialog finishes AdminActivity.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(admin.isFinishing());
    }

    @Test
    public void addedTipIsSavedUnderTipsAndListed() throws Exception {
        // An existing tip, which the list must still show after the new one is saved.
        put("tips/t1", map("title", "Old tip", "content", "Old body"));
        MySession.loggedIn = true;
        AdminActivity admin = start(AdminActivity.class, null);
        assertTrue(shown(admin).contains("Old tip"));

        // The posts fragment's fab starts AddPostActivity, seen first only as an intent until
        // start() launches it.
        fragment(admin, PostListAdminFragment.class).getView().findViewById(R.id.fab).performClick();
        Intent toAdd = next(admin);
        assertEquals(AddPostActivity.class.getName(), toAdd.getComponent().getClassName());
        AddPostActivity add = start(AddPostActivity.class, toAdd);
        ((EditText) add.findViewById(R.id.title)).setText("Hide last seen");
        ((EditText) add.findViewById(R.id.content)).setText("Open privacy settings");
        // A save with both fields filled finishes the editor.
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());

        // The new post gets its own key beside t1, so tips holds two children.
        assertEquals(2, ((Map<?, ?>) get("tips")).size());
        // The admin list shows the new post without being restarted.
        List<String> texts = shown(admin);
        assertTrue(texts.toString(), texts.contains("Hide last seen") && texts.contains("Open privacy settings")
                && texts.contains("Old tip"));
    }

    @Test
    public void addPostRefusesAnEmptyField() throws Exception {
        AddPostActivity add = start(AddPostActivity.class, null);
        ((EditText) add.findViewById(R.id.title)).setText("Only a title");
        // First save: a title but no content.
        add.findViewById(R.id.save).performClick();
        ((EditText) add.findViewById(R.id.title)).setText("");
        ((EditText) add.findViewById(R.id.content)).setText("Only content");
        add.findViewById(R.id.save).performClick();
        idle();
        assertFalse(add.isFinishing());
        assertNull(get("tips"));
        // Neither save writes tips or finishes the editor, and each shows one toast, so the count
        // is 2.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void notifySendsEveryTokenWithTheMessage() throws Exception {
        // Records each request the notify button sends in received.
        server = new NotifyServer("target/notify/keystore.p12", 443);
        put("users/u1", map("token", "tok-1", "name", "A"));
        put("users/u2", map("token", "tok-2"));
        // u0 has no token and is left out, so two tokens are sent, not three.
        put("users/u0", map("name", "No token yet"));
        AdminActivity admin = notifyTab();
        ((EditText) admin.findViewById(R.id.version)).setText("Update now");
        admin.findViewById(R.id.notify).performClick();
        // The send completes asynchronously, so the test waits for the toast whose number is the
        // count of tokens sent, here 2.
        waitFor(() -> ShadowToast.showedToast("Looks like done 2"));
        assertEquals(1, server.received.size());
        NotifyServer.Received r = server.received.get(0);
        assertEquals("POST", r.method);
        assertEquals("/email_tools/fcmnew.php", r.path);
        assertEquals("Update now", r.form.get("message"));
        // The tokens go as one JSON array in the form field id, tok-1 before tok-2.
        assertEquals("[\"tok-1\",\"tok-2\"]", r.form.get("id"));

        // A second press reads the users again, so the new batch holds 3 tokens.
        put("users/u3", map("token", "tok-3"));
        admin.findViewById(R.id.notify).performClick();
        waitFor(() -> ShadowToast.showedToast("Looks like done 3"));
        // The pause gives any extra request time to arrive, so a count of 2 also shows that
        // nothing was sent twice.
        Thread.sleep(1000);
        assertEquals(2, server.received.size());
    }

    @Test
    public void notifySendsBatchesOfAtMost901() throws Exception {
        server = new NotifyServer("target/notify/keystore.p12", 443);
        Map<String, Object> users = new HashMap<>();
        // 902 tokens are one more than a batch holds, so they split into 901 + 1.
        for (int i = 0; i < 902; i++) users.put("u" + i, map("token", "t" + i));
        put("users", users);
        AdminActivity admin = notifyTab();
        admin.findViewById(R.id.notify).performClick();
        // Each batch reports its own toast, so the wait needs both.
        waitFor(() -> ShadowToast.showedToast("Looks like done 901") && ShadowToast.showedToast("Looks like done 1"));
        assertEquals(2, server.received.size());
        int total = 0;
        for (NotifyServer.Received r : server.received) {
            int n = new JSONArray(r.form.get("id")).length();
            // The order of the batches is not checked, only that each holds 901 or 1 ids and that
            // together they make 902.
            assertTrue(n == 901 || n == 1);
            total += n;
        }
        assertEquals(902, total);
    }

    @Test
    public void notifyWithServerDownSaysSo() throws Exception {
        // No server is started here, so the request fails and the failure toast appears.
        put("users/u1", map("token", "tok-1"));
        AdminActivity admin = notifyTab();
        admin.findViewById(R.id.notify).performClick();
        waitFor(() -> "Unable to communicate with server!".equals(ShadowToast.getTextOfLatestToast()));

        // The fragment is removed before the second attempt's failure reaches it; the sleep and
        // idle let that outcome arrive, and the test only needs it not to throw.
        admin.findViewById(R.id.notify).performClick();
        admin.getSupportFragmentManager().beginTransaction().remove(fragment(admin, NotifyFragment.class)).commitNow();
        Thread.sleep(1000);
        idle();
    }

    @Test
    public void pinnedMessageIsEditedAndSpyAppIsAdded() throws Exception {
        // pin_message is a plain string at the root; the edit dialog is pre-filled with it.
        put("pin_message", "Old pin");
        AdminActivity admin = notifyTab();
        admin.findViewById(R.id.btn_pinned_msg).performClick();
        idle();
        MaterialDialog pin = dialog();
        assertEquals("Old pin", pin.getInputEditText().getText().toString());
        pin.getInputEditText().setText("Welcome all");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Welcome all", get("pin_message"));

        // add_virus adds an entry under spy_app with a generated key.
        admin.findViewById(R.id.add_virus).performClick();
        MaterialDialog add = dialog();
        ((EditText) add.getCustomView().findViewById(R.id.name)).setText("Spy Cam");
        ((EditText) add.getCustomView().findViewById(R.id.packageName)).setText("com.spy.cam");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Map<?, ?> spy = (Map<?, ?>) get("spy_app");
        assertEquals(1, spy.size());
        Map.Entry<?, ?> e = spy.entrySet().iterator().next();
        Map<?, ?> entry = (Map<?, ?>) e.getValue();
        // Each spy_app entry repeats its own key in id.
        assertEquals(e.getKey(), entry.get("id"));
        assertEquals("Spy Cam", entry.get("name"));
        assertEquals("com.spy.cam", entry.get("package"));
    }

    /**
     * Reaches PrivacyTipsActivity the way a user does, from the privacy card on MainActivity.
     */
    PrivacyTipsActivity privacyTips() {
        MainActivity main = main();
        main.findViewById(R.id.privacy).performClick();
        Intent toTips = next(main);
        assertEquals(PrivacyTipsActivity.class.getName(), toTips.getComponent().getClassName());
        return start(PrivacyTipsActivity.class, toTips);
    }

    /**
     * Counts adapter items rather than views, so rows off the screen count too.
     */
    static int rows(Activity a) {
        idle();
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void privacyTipsListsEveryTrick() {
        put("tricks/1", tip("Lock your chats", true));
        put("tricks/2", tip("Hide last seen", true));
        PrivacyTipsActivity tips = privacyTips();
        List<String> texts = shown(tips);
        // Each trick shows its title and its content text.
        assertTrue(texts.toString(), texts.contains("Lock your chats") && texts.contains("Hide last seen")
                && texts.contains("Hide last seen body"));
        assertEquals(2, rows(tips));

        // A closed screen no longer follows the tips.
        PrivacyTipsActivity closed = Robolectric.buildActivity(PrivacyTipsActivity.class).setup().destroy().get();
        put("tricks/3", tip("New tip", true));
        assertEquals(2, rows(closed));
    }

    @Test
    public void searchKeepsTipsWhoseFirstTitleMatchesInAnyCase() {
        put("tricks/1", tip("Lock your chats", true));
        Map<String, Object> other = tip("Hide last seen", true);
        // "lock" appears only in page 2's title here, and that title is not searched.
        other.put("2", map("title", "lock in second title", "content", "c", "bg", "#000000", "image", ""));
        put("tricks/2", other);
        PrivacyTipsActivity tips = privacyTips();
        EditText search = (EditText) tips.findViewById(R.id.search);
        // An uppercase query still matches "Lock your chats", so the match ignores case.
        search.setText("LOCK");
        assertEquals(1, rows(tips));
        List<String> texts = shown(tips);
        assertTrue(texts.contains("Lock your chats"));
        assertFalse(texts.contains("Hide last seen"));
        // Clearing the query brings back every trick.
        search.setText("");
        assertEquals(2, rows(tips));
    }

    @Test
    public void anEntryMissingAFieldEndsTheList() {
        put("tricks/1", tip("Lock your chats", true));
        // tricks/2 lacks "image" on every page; the list stops there, so the complete tricks/3 is
        // not shown either and one row remains.
        put("tricks/2", tip("Broken", false));
        put("tricks/3", tip("Hide last seen", true));
        PrivacyTipsActivity tips = privacyTips();
        assertEquals(1, rows(tips));
        List<String> texts = shown(tips);
        assertTrue(texts.contains("Lock your chats"));
        assertFalse(texts.contains("Hide last seen"));
    }

    @Test
    public void infoCardOpensAboutWithNameAndVersion() {
        MainActivity main = main();
        main.findViewById(R.id.info).performClick();
        Intent toAbout = next(main);
        assertEquals(AboutActivity.class.getName(), toAbout.getComponent().getClassName());
        List<String> texts = shown(start(AboutActivity.class, toAbout));
        // The about screen shows the app name and the version text.
        assertTrue(texts.toString(), texts.contains("WhatsBox") && texts.contains("Version 1.0"));
    }
}
