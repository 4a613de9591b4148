/*
 * Robolectric tests drive the app's screens end to end: they seed entries with put, start each
 * activity from the intent the previous screen queued, tap list items and dialog buttons, and then
 * check lists, toasts, chooser intents and files in the Download folder. PickProvider, registered
 * under the authority test.media, acts as the gallery: a picked file becomes a content URI whose
 * DATA column is that file's path. A local HttpServer serves video bytes to the download tests.
 * setUp resets the database and makes a fresh picture directory for each test, and tearDown clears
 * the static login flag that admin() sets.
 */
package com.tools.whatsbox;

import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.sun.net.httpserver.HttpServer;
import com.tools.whatsbox.util.Temp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The status collection, the status saver and the admin's uploads, each started from its screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusesTest {

    /**
     * ext is the emulated external storage root, and download is its Download folder, where
     * assertDownloaded expects every saved file. pics is a new temp directory in each test, so
     * names such as 1.png never collide between tests.
     */
    File ext, download, pics;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        ext = Environment.getExternalStorageDirectory();
        download = new File(ext, "Download");
        pics = Files.createTempDirectory("pics").toFile();
        // Registers the fake gallery under the authority test.media, so URIs built by picked()
        // resolve when the app queries them for their DATA column.
        Robolectric.setupContentProvider(PickProvider.class, "test.media");
    }

    @After
    public void tearDown() {
        // loggedIn is static, so a true value set by admin() would otherwise carry into later
        // tests run in the same JVM.
        MySession.loggedIn = false;
    }

    /** The gallery: "content://test.media/<path>" has that path in its DATA column. */
    public static class PickProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Intent picked(File file) {
        // The absolute path already starts with a slash, so appending it right after the authority
        // gives a well-formed URI path that PickProvider returns unchanged.
        return new Intent().setData(Uri.parse("content://test.media" + file.getAbsolutePath()));
    }

    /** A real PNG on disk. */
    static File picture(File dir, String name) throws Exception {
        // ImageIO.write needs the parent directory to exist, so the directory is created first.
        dir.mkdirs();
        File file = new File(dir, name);
        // An 8x8 RGB image is encoded as PNG, so the file is non-empty and decodes as a real
        // picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    String pictureUrl(String name) throws Exception {
        return Uri.fromFile(picture(pics, name)).toString();
    }

    /**
     * The id field matches the last segment of the key each test stores the entry under, for
     * example statuses/100 with id 100.
     */
    static Map<String, Object> entry(String id, String url) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", id);
        entry.put("url", url);
        return entry;
    }

    /** Clicks the nearest clickable view holding text, under root. */

    static void tapItem(View root, int position) {
        ((RecyclerView) root.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work the click posted on the main looper, such as showing the item's dialog,
        // before the caller asserts anything.
        idle();
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static String title() {
        // Reads the title of the dialog currently shown.
        return dialog().getTitleView().getText().toString();
    }

    /** The intent inside the chooser that activity starts next. */
    static Intent chosen(Activity activity) throws InterruptedException {
        // The chooser is started only after background work finishes, so this polls until an
        // intent is queued. Peeking leaves the intent in place for next() to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Unwraps the chooser so callers can check the package, action, type and stream of the
        // real target intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void assertDownloaded(Uri uri) {
        File file = new File(uri.getPath());
        // The saved file must sit directly in Download, not in a subfolder, and it must be
        // non-empty.
        assertEquals(download, file.getParentFile());
        assertTrue(file.length() > 0);
    }

    /**
     * Taps the home entry by its visible text, checks the type extra, then starts WhatsappStatuses
     * with that same intent so the screen reads that type.
     */
    WhatsappStatuses openFromHome(String entry, String type) {
        HomeActivity home = start(HomeActivity.class, null);
        tap(decor(home), entry);
        Intent open = next(home);
        assertEquals(type, open.getStringExtra("type"));
        return start(WhatsappStatuses.class, open);
    }

    @Test
    public void collectionShowsNewestFirstAndSetsStatusThroughWhatsApp() throws Exception {
        String older = pictureUrl("1.png"), newer = pictureUrl("2.png");
        put("statuses/100", entry("100", older));
        put("statuses/200", entry("200", newer));
        WhatsappStatuses screen = openFromHome("Statuses", "statuses");
        // Ids 100 and 200 are shown newest first, so 200's picture (2.png) is at position 0.
        assertEquals(Arrays.asList(newer, older), screen.urls);
        tapItem(decor(screen), 0);
        assertEquals("Use As", title());
        // POSITIVE in the "Use As" dialog leads to a chooser aimed at the com.whatsapp package,
        // with the picture copied into Download as its stream.
        press(dialog(), DialogAction.POSITIVE);
        Intent share = chosen(screen);
        assertEquals("com.whatsapp", share.getPackage());
        assertDownloaded(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeInteractiveGridOpensPictureInGallery() throws Exception {
        put("interactive/100", entry("100", pictureUrl("1.png")));
        put("interactive/300", entry("300", pictureUrl("3.png")));
        // Entry 200 has no url, and the expected grid below leaves it out.
        put("interactive/200", map("id", "200"));
        HomeActivity home = start(HomeActivity.class, null);
        InteractiveStatusFragment grid = (InteractiveStatusFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The interactive grid keeps ascending id order (1.png before 3.png), unlike the reversed
        // order of WhatsappStatuses.
        assertEquals(Arrays.asList(pictureUrl("1.png"), pictureUrl("3.png")), grid.urls);
        tapItem(decor(home), 0);
        assertEquals("Use As", title());
        press(dialog(), DialogAction.NEGATIVE);
        Intent view = chosen(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertDownloaded(view.getData());
        // Once the grid is gone, changes no longer reach it.
        home.getSupportFragmentManager().beginTransaction().remove(grid).commitNow();
        // An entry added after the fragment is removed must leave the grid at its two earlier
        // urls.
        put("interactive/400", entry("400", "file:///4.png"));
        assertEquals(2, grid.urls.size());
    }

    @Test
    public void wallpaperDownloadSavesAndAsksTheMediaScanner() throws Exception {
        put("wallpapers/100", entry("100", pictureUrl("w.png")));
        WhatsappStatuses screen = openFromHome("Wallpapers", "wallpapers");
        tapItem(decor(screen), 0);
        press(dialog(), DialogAction.POSITIVE);
        // The save runs asynchronously, so the toast text is polled as the signal that it
        // finished.
        waitFor(() -> "File downloaded to gallery!".equals(ShadowToast.getTextOfLatestToast()));
        // Takes the first media-scanner broadcast. Its data URI must point at the saved copy in
        // Download.
        assertDownloaded(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get().getData());
        // With no Download folder to write in, the save reports its failure.
        download.renameTo(new File(ext, "old"));
        download.createNewFile();
        tapItem(decor(screen), 0);
        press(dialog(), DialogAction.POSITIVE);
        waitFor(() -> "Saving file failed!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoStatusPlaysSendsAndReportsFailedDownload() throws Exception {
        byte[] bytes = "a video".getBytes();
        // Port 0 lets the OS pick a free port. /v.mp4 answers 200, and any other path answers 404,
        // yet every response still carries the same body bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/v.mp4") ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
            // Nothing listens on port 1, so the second url fails to connect.
            String[] urls = {url, "http://127.0.0.1:1/v.mp4"};
            for (int i = 0; i < 2; i++) {
                Map<String, Object> video = entry("" + i, urls[i]);
                // Both entries use the working url as their thumbnail, so only the video download
                // itself can fail.
                video.put("image", url);
                put("video_status/" + i, video);
            }
            WhatsappStatuses screen = openFromHome("Video Status", "video_status");
            // Ids 0 and 1 are reversed on screen: position 0 holds the unreachable url and
            // position 1 the working one.
            assertEquals(Arrays.asList(urls[1], urls[0]), screen.urls);
            tapItem(decor(screen), 1);
            tap(decor(dialog()), "Play Video");
            Intent play = chosen(screen);
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(url, play.getDataString());
            assertEquals("video/*", play.getType());

            tapItem(decor(screen), 1);
            tap(decor(dialog()), "Send to status");
            Uri sent = chosen(screen).getParcelableExtra(Intent.EXTRA_STREAM);
            assertDownloaded(sent);
            // The downloaded copy must equal the served bytes exactly.
            assertArrayEquals(bytes, Files.readAllBytes(new File(sent.getPath()).toPath()));

            tapItem(decor(screen), 0);
            tap(decor(dialog()), "Send to status");
            waitFor(() -> "Failed".equals(title()));
            // A failed download shows a "Failed" dialog and queues no chooser, so next() returns
            // null.
            assertNull(next(screen));

            // Id 2 sorts to position 0, and gone.mp4 gets a 404 with a non-empty body, so the
            // failure must come from the status code, not from an empty response.
            put("video_status/2", map("id", "2", "image", url, "url", url.replace("v.mp4", "gone.mp4")));
            tapItem(decor(screen), 0);
            tap(decor(dialog()), "Send to status");
            waitFor(() -> "Failed".equals(title()));
            assertNull(next(screen));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusSaverSavesThenRemovesTheCopy() throws Exception {
        // The WhatsApp statuses folder under external storage, which the saver lists.
        File statuses = new File(ext, "WhatsApp/Media/.Statuses");
        File pic = picture(statuses, "a.jpg");
        Files.write(new File(statuses, "b.mp4").toPath(), new byte[]{1, 2, 3});
        // With .nomedia present the list still counts 2, so that file is excluded.
        new File(statuses, ".nomedia").createNewFile();
        HomeActivity home = start(HomeActivity.class, null);
        tap(decor(home), "Status Saver");
        DownloadStatusActivity saver = start(DownloadStatusActivity.class, next(home));
        RecyclerView list = saver.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // The test does not assume the list order. It finds the picture's index, and only that row
        // hides its video marker.
        int at = saver.files.indexOf(pic);
        for (int i = 0; i < 2; i++)
            assertEquals(i == at ? View.GONE : View.VISIBLE,
                    list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.video).getVisibility());

        // Where saving copies a status: Temp.rootPath/saved_status, under the same file name.
        File copy = new File(Temp.rootPath, "saved_status/a.jpg");
        // The first tap on the item saves a byte-identical copy. A second tap on the same item
        // deletes that copy but leaves the original status file.
        tapItem(decor(saver), at);
        assertEquals("Status saved to gallery", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(copy.toPath()));
        tapItem(decor(saver), at);
        assertEquals("Status removed from gallery", ShadowToast.getTextOfLatestToast());
        assertFalse(copy.exists());
        assertTrue(pic.exists());
    }

    @Test
    public void statusSaverSaysSoWhenFolderIsMissingOrEmpty() throws Exception {
        for (int round = 0; round < 2; round++) {
            // Round 0 runs with no folder at all. Round 1 creates the folder holding only
            // .nomedia, whose PNG content does not matter, and the count must still be zero.
            if (round == 1) picture(new File(ext, "WhatsApp/Media/.Statuses"), ".nomedia");
            // Clears earlier toasts so the assertion sees only the toast from this round's start.
            ShadowToast.reset();
            assertEquals(0, start(DownloadStatusActivity.class, null).files.size());
            assertEquals("No statuses found", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mainMenuOpensCollectionAndSaver() throws Exception {
        // Gives the device an ANDROID_ID and stores a complete ads entry before MainActivity
        // starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d");
        Map<String, Object> ad = entry("ad", "x");
        for (String key : new String[]{"title", "desc", "subtitle", "icon", "link"}) ad.put(key, "x");
        put("ads", ad);
        put("statuses/1", entry("1", "file:///none.png"));
        MainActivity main = start(MainActivity.class, null);
        while (next(main) != null) ;
        // The loop above drained every intent queued during startup, so next(main) now returns the
        // one this click starts.
        main.findViewById(R.id.nav_statuses).performClick();
        assertEquals(Arrays.asList("file:///none.png"), start(WhatsappStatuses.class, next(main)).urls);
        main.findViewById(R.id.nav_statuses_download).performClick();
        assertEquals(DownloadStatusActivity.class.getName(), next(main).getComponent().getClassName());
    }

    AdminActivity admin() {
        // Set before the start so AdminActivity opens logged in. tearDown resets it.
        MySession.loggedIn = true;
        return start(AdminActivity.class, null);
    }

    static View tab(AdminActivity admin, Class<?> type) {
        // Returns the view of the first attached fragment of that type.
        return admin.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    /** Removes admin's tab of type, as leaving it does, and lets 2 s pass. */
    static void leave(AdminActivity admin, Class<?> type) {
        admin.getSupportFragmentManager().beginTransaction().remove(admin.getSupportFragmentManager().getFragments()
                .stream().filter(type::isInstance).findFirst().get()).commitNow();
        // Advancing the main looper by 2 s runs tasks that were posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Chooses kind in the upload dialog (typing url for Video) and answers the gallery with a picture. */
    void upload(AdminActivity admin, View button, String kind, String url) throws Exception {
        button.performClick();
        idle();
        tap(decor(dialog()), kind);
        // When url is null the text prompt is skipped. Any non-null url, even an empty one, is
        // typed in and confirmed.
        if (url != null) {
            dialog().getInputEditText().setText(url);
            press(dialog(), DialogAction.POSITIVE);
        }
        Intent pick = next(admin);
        // No pick intent means the flow stopped before the gallery, as with an empty video url, so
        // nothing is answered.
        if (pick == null) return;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Answers the pick with RESULT_OK and a test.media URI for a freshly written PNG, then
        // lets the upload run.
        shadowOf(admin).receiveResult(pick, Activity.RESULT_OK, picked(picture(pics, "p.png")));
        idle();
    }

    /** The single entry under node: its key as id, a stored upload at urlField. */
    static Map<?, ?> uploaded(String node, String urlField) throws Exception {
        Map<?, ?> entries = (Map<?, ?>) get(node);
        // The node must hold exactly one child. Its key must equal its id field, and urlField must
        // hold a URI whose path is a non-empty local file.
        assertEquals(1, entries.size());
        Map.Entry<?, ?> only = entries.entrySet().iterator().next();
        Map<?, ?> entry = (Map<?, ?>) only.getValue();
        assertEquals(only.getKey(), entry.get("id"));
        assertTrue(new File(Uri.parse((String) entry.get(urlField)).getPath()).length() > 0);
        return entry;
    }

    @Test
    public void adminUploadsEachKindAndDeletesFromStatusesGrid() throws Exception {
        AdminActivity admin = admin();
        View tab = tab(admin, StatusFragment.class);
        String[][] kinds = {{"Wallpaper", "wallpapers"}, {"Status", "statuses"}, {"Interactive", "interactive"}};
        for (String[] kind : kinds) {
            upload(admin, tab.findViewById(R.id.fab), kind[0], null);
            uploaded(kind[1], "url");
        }
        // Confirming an empty video url must create no video_status node at all.
        upload(admin, tab.findViewById(R.id.fab), "Video", "");
        assertNull(get("video_status"));
        upload(admin, tab.findViewById(R.id.fab), "Video", "https://example.com/v.mp4");
        // For videos, image holds the uploaded thumbnail, and url keeps the typed link unchanged.
        assertEquals("https://example.com/v.mp4", uploaded("video_status", "image").get("url"));

        tapItem(tab, 0);
        // Position 0 in the statuses grid is the only status. Deleting it removes the whole
        // statuses node, while wallpapers stays.
        press(dialog(), DialogAction.POSITIVE);
        assertNull(get("statuses"));
        assertNotNull(get("wallpapers"));
        leave(admin, StatusFragment.class);
    }

    @Test
    public void dashboardUploadsOpensEachListAndDeletes() throws Exception {
        AdminActivity admin = admin();
        ((ViewPager) admin.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Lets the pager create the fragment for page 2 before it is looked up.
        idle();
        View dashboard = tab(admin, StatusDashboardFragment.class);
        upload(admin, dashboard.findViewById(R.id.upload), "Interactive", null);
        uploaded("interactive", "url");
        // A pick that is no readable image (as on a device): no progress is left showing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        dashboard.findViewById(R.id.upload).performClick();
        idle();
        tap(decor(dialog()), "Interactive");
        shadowOf(admin).receiveResult(next(admin), Activity.RESULT_OK, picked(new File(pics, "none.png")));
        idle();
        // The progress dialog must be closed and a retry toast shown.
        assertFalse(dialog().isShowing());
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());

        put("wallpapers/100", entry("100", "file:///old.png"));
        put("wallpapers/200", entry("200", "file:///new.png"));
        int[] buttons = {R.id.status, R.id.interactive, R.id.wallpaper};
        String[] types = {"statuses", "interactive", "wallpapers"};
        Intent open = null;
        // Each dashboard button must open StatusesActivity with its type. After the loop, open
        // holds the wallpapers intent.
        for (int i = 0; i < 3; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            open = next(admin);
            assertEquals(StatusesActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(types[i], open.getStringExtra("type"));
        }
        StatusesActivity wallpapers = start(StatusesActivity.class, open);
        assertEquals(Arrays.asList("file:///new.png", "file:///old.png"), wallpapers.urls);
        // Position 1 is the older wallpaper, id 100, so deleting it leaves only key 200.
        tapItem(decor(wallpapers), 1);
        press(dialog(), DialogAction.POSITIVE);
        assertEquals("[200]", ((Map<?, ?>) get("wallpapers")).keySet().toString());

        Map<String, Object> video = entry("7", "https://example.com/v.mp4");
        video.put("image", "file:///t.png");
        put("video_status/7", video);
        dashboard.findViewById(R.id.video).performClick();
        open = next(admin);
        assertEquals(ManageVideoActivity.class.getName(), open.getComponent().getClassName());
        ManageVideoActivity videos = start(ManageVideoActivity.class, open);
        tapItem(decor(videos), 0);
        press(dialog(), DialogAction.POSITIVE);
        // Deleting the only video removes the whole video_status node.
        assertNull(get("video_status"));
        leave(admin, StatusDashboardFragment.class);
    }
}
