/*
 * Covers Fun Groups from HomeActivity through GroupsListActivity into ChatActivity, the admin's
 * ManageWhatsDate screen, and push handling in MyFireBaseMessagingService, all against the test
 * database. Every test runs as device-1: setUp writes it as ANDROID_ID, copies the app's id into
 * StaticConfig.UID and clears SharedPreferenceHelper's cached instance by reflection. group()
 * writes groups as groupInfo plus a member list, and message() writes chat messages under
 * message/<room>/<key>. Lists are checked through item(), which forces a layout so view holders
 * exist, and label(), which reads the card image's private label fields.
 */
package com.tools.whatsbox;

import static com.tools.whatsbox.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.tools.whatsbox.groupchat.ChatActivity;
import com.tools.whatsbox.groupchat.SharedPreferenceHelper;
import com.tools.whatsbox.groupchat.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Fun Groups, the group chat, the admin group tools and push messages. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    static final String ME = "device-1";
    Application app;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ME);
        // The chat code reads the user id from this static field, so it must equal the id the
        // tests put in member lists and messages.
        StaticConfig.UID = MyUtil.getAndroidId(app);
        // The chat preferences are a process-wide singleton bound to the first test's application.
        Field f = SharedPreferenceHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds a chat_groups child: groupInfo with the title and an empty image, and the members in
     * the given order, on which the member-list assertions depend.
     */
    static Map<String, Object> group(String title, String... members) {
        Map<String, Object> info = new HashMap<>();
        info.put("title", title);
        info.put("image", "");
        Map<String, Object> g = new HashMap<>();
        g.put("groupInfo", info);
        g.put("member", asList(members));
        return g;
    }

    /** The laid-out item view at position. */
    static View item(Activity a, int id, int position) {
        RecyclerView rv = a.findViewById(id);
        // Measuring and laying out by hand at 1080×1920 creates the view holders; without it
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Null when the position falls outside the laid-out area.
        return holder == null ? null : holder.itemView;
    }

    /**
     * Reads the image view's private labelHeight and labelText; a height of 0 means no label is
     * drawn and is returned as "".
     */
    static String label(View card) throws Exception {
        View image = card.findViewById(R.id.image);
        Field h = image.getClass().getDeclaredField("labelHeight"), t = image.getClass().getDeclaredField("labelText");
        h.setAccessible(true);
        t.setAccessible(true);
        return (int) h.get(image) > 0 ? (String) t.get(image) : "";
    }

    /** Clicks the item named title in the latest shown popup menu. */
    static void popupClick(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Matches each item by its toString and clicks every match.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /**
     * Opens Fun Groups as a user does, clicking the parent of the "Fun Groups" text on
     * HomeActivity.
     */
    GroupsListActivity openFunGroups() {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ((View) withText(home.getWindow().getDecorView(), "Fun Groups").getParent()).performClick();
        Intent intent = next(home);
        assertEquals(GroupsListActivity.class.getName(), intent.getComponent().getClassName());
        return start(GroupsListActivity.class, intent);
    }

    @Test
    public void funGroupsListJoinAndOpenChat() throws Exception {
        put("chat_groups/g1", group("Cats", "other"));
        put("chat_groups/g2", group("Dogs", "other", ME));
        // g3 has members but no groupInfo and is not listed, so two groups show.
        put("chat_groups/g3/member", asList("x"));
        GroupsListActivity groups = openFunGroups();
        RecyclerView rv = groups.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The list has two columns.
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(asList("Cats"), texts(item(groups, R.id.recyclerView, 0)));
        assertEquals("", label(item(groups, R.id.recyclerView, 0)));
        assertEquals("Joined", label(item(groups, R.id.recyclerView, 1)));

        item(groups, R.id.recyclerView, 0).findViewById(R.id.card).performClick();
        idle();
        // Tapping an unjoined group appends this device to its member list, then opens its chat
        // with the room id and title as extras.
        assertEquals(asList("other", ME), get("chat_groups/g1/member"));
        Intent chat = next(groups);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g1", chat.getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID));
        assertEquals("Cats", chat.getStringExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND));
        // The label turns to Joined without the list being reopened.
        assertEquals("Joined", label(item(groups, R.id.recyclerView, 0)));

        // A closed screen is no longer updated by the database.
        ActivityController<GroupsListActivity> closed = Robolectric.buildActivity(GroupsListActivity.class).setup();
        // Lets the fresh screen receive its first data (two groups) before it is closed.
        idle();
        closed.destroy();
        put("chat_groups/g4", group("Owls", "other"));
        assertEquals(2, ((RecyclerView) closed.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void joinedGroupOpensAtOnceLeaveRemovesMemberBlockedGetsNoChat() throws Exception {
        put("chat_groups/g1", group("Solo", ME));
        put("chat_groups/g2", group("Dogs", "other", ME));
        GroupsListActivity groups = openFunGroups();

        // Position 1 is Dogs, already joined: it opens at once and its member list is unchanged.
        item(groups, R.id.recyclerView, 1).findViewById(R.id.card).performClick();
        idle();
        assertEquals("g2", next(groups).getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID));
        assertEquals(asList("other", ME), get("chat_groups/g2/member"));

        // Leaving the only-member group: the group (and the one after it) stay listed.
        item(groups, R.id.recyclerView, 0).findViewById(R.id.iv_more_options).performClick();
        popupClick("Leave Group");
        assertEquals("Successfully left the group!", ShadowToast.getTextOfLatestToast());
        // With its last member gone, the member node itself is removed.
        assertNull(get("chat_groups/g1/member"));
        assertEquals(2, ((RecyclerView) groups.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // g1 now shows no label.
        assertEquals("", label(item(groups, R.id.recyclerView, 0)));
        assertEquals("Joined", label(item(groups, R.id.recyclerView, 1)));

        // A blocked_user_chat child holding this device's id.
        put("blocked_user_chat/-b", ME);
        item(groups, R.id.recyclerView, 0).findViewById(R.id.card).performClick();
        idle();
        assertEquals("You are blocked from entering into chat groups!", ShadowToast.getTextOfLatestToast());
        // The blocked user is neither sent to the chat nor added to the members.
        assertNull(next(groups));
        assertNull(get("chat_groups/g1/member"));
    }

    @Test
    public void bellTogglesMuteAndCountryMailsTheGroupsAddress() {
        GroupsListActivity groups = openFunGroups();
        // The bell menu item flips the mute flag in SharedPreferenceHelper and shows a toast for
        // each state.
        shadowOf(groups).clickMenuItem(R.id.action_notification);
        assertEquals("Chat notification muted!", ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPreferenceHelper.getInstance(groups).isNotificationMute());
        shadowOf(groups).clickMenuItem(R.id.action_notification);
        assertEquals("Chat notification un-muted!", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferenceHelper.getInstance(groups).isNotificationMute());

        // The country view starts a chooser wrapping a SENDTO mail intent to the groups address.
        groups.findViewById(R.id.country).performClick();
        Intent chooser = next(groups);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("groups@mail.example", mail.getData().getSchemeSpecificPart());
    }

    /** The gallery: a pick's MediaStore DATA is the path in its uri's query. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Returns the uri's path parameter as the picked file, so a test picks a file by the
            // uri it hands back.
            c.addRow(new Object[]{uri.getQueryParameter("path")});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void adminAddsGroupWithUploadedImage() throws Exception {
        AdminActivity admin = start(AdminActivity.class, new Intent(app, AdminActivity.class));
        ((ViewPager) admin.findViewById(R.id.viewPager)).setCurrentItem(3);
        idle();
        admin.findViewById(R.id.whatsdate).performClick();
        Intent intent = next(admin);
        assertEquals(ManageWhatsDate.class.getName(), intent.getComponent().getClassName());
        ManageWhatsDate manage = start(ManageWhatsDate.class, intent);

        manage.findViewById(R.id.fab).performClick();
        idle();
        MaterialDialog dialog = dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.title)).setText(" Fishing ");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Confirming the title starts a gallery pick.
        Intent pick = next(manage);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File image = new File(app.getCacheDir(), "fish.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8×8 PNG, so the picked file has content.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the media authority, so the result uri resolves to the file.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(manage).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://media/external/images/media/1?path=" + image.getPath())));
        idle();
        Map<?, ?> groups = (Map<?, ?>) get("chat_groups");
        assertEquals(1, groups.size());
        Map<?, ?> room = (Map<?, ?>) groups.values().iterator().next();
        Map<?, ?> info = (Map<?, ?>) room.get("groupInfo");
        assertEquals("Fishing", info.get("title"));
        assertEquals(ME, info.get("admin"));
        assertEquals(asList(ME), room.get("member"));
        String url = (String) info.get("image");
        // The stored image url points at a file with content.
        assertTrue(url, new File(Uri.parse(url).getPath()).length() > 0);
        assertEquals(asList("Fishing"), texts(item(manage, R.id.recyclerView, 0)));

        // A pick that is no readable image (as on a device): no progress is left showing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        manage.findViewById(R.id.fab).performClick();
        idle();
        press(dialog(), DialogAction.POSITIVE);
        shadowOf(manage).receiveResult(next(manage), Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://media/external/images/media/2?path=" + app.getCacheDir() + "/none.png")));
        idle();
        // The progress dialog is dismissed and a retry toast is shown.
        assertFalse(dialog().isShowing());
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminPopupDeletesGroupOrClearsItsMessages() throws Exception {
        put("chat_groups/g1", group("Cats", ME));
        put("chat_groups/g2", group("Dogs", ME));
        put("message/g1/-a/text", "hi");
        put("message/g2/-a/text", "yo");
        ManageWhatsDate manage = start(ManageWhatsDate.class, new Intent(app, ManageWhatsDate.class));
        item(manage, R.id.recyclerView, 0).findViewById(R.id.iv_more_options).performClick();
        // Delete Group removes both the group and its messages.
        popupClick("Delete Group");
        assertNull(get("chat_groups/g1"));
        assertNull(get("message/g1"));
        assertEquals(asList("Dogs"), texts(item(manage, R.id.recyclerView, 0)));

        item(manage, R.id.recyclerView, 0).findViewById(R.id.iv_more_options).performClick();
        // Clear Messages removes only message/g2 and keeps the group's groupInfo.
        popupClick("Clear Messages");
        assertNull(get("message/g2"));
        assertNotNull(get("chat_groups/g2/groupInfo"));
    }

    static void push(Map<String, String> data) {
        // Delivers data as one push to a freshly set up service.
        Robolectric.setupService(MyFireBaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Takes keys and values in turn: data("a", "1", "b", "2") gives {a=1, b=2}.
     */
    static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The titles of the posted notifications, by tag. */
    List<String> posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> list = new ArrayList<>();
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications())
            list.add(n.getTag() + ":" + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        return list;
    }

    @Test
    public void pushJoinMessagePostsJoinNotification() {
        push(data("message", "Cats join"));
        // The data message "Cats join" posts a notification tagged Group, with " Ready" added to
        // the text.
        assertEquals(asList("Group:Cats join Ready"), posted());
    }

    @Test
    public void pushUpdateOnlyWithNotifierAndChatUnlessMutedOrOwn() {
        // Without the notifier preference, a message push posts nothing.
        push(data("message", "New version"));
        assertEquals(asList(), posted());
        MyUtil.saveBoolean(app, "notifier", true);
        push(data("message", "New version"));
        // With it set, an Update-tagged notification titled WhatsBox is posted.
        assertEquals(asList("Update:WhatsBox"), posted());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        SharedPreferenceHelper.getInstance(app).saveUsername("Me");
        // Username "ME" against the saved "Me" counts as the user's own message and posts nothing,
        // so that comparison ignores case.
        push(data("title", "Cats", "body", "hi", "username", "ME"));
        assertEquals(asList(), posted());
        SharedPreferenceHelper.getInstance(app).muteNotification(true);
        // A muted chat posts nothing.
        push(data("title", "Cats", "body", "hi", "username", "Ann"));
        assertEquals(asList(), posted());
        SharedPreferenceHelper.getInstance(app).muteNotification(false);
        push(data("title", "Cats", "body", "hi", "username", "Ann"));
        // Otherwise a Text notification titled with the group is posted.
        assertEquals(asList("Text:Cats"), posted());
    }

    /**
     * Writes one chat message under message/<room>/<key>; the chat lists messages by key order,
     * not by the order they were written.
     */
    static void message(String room, String key, String sender, String text, String name, long gender, boolean image) {
        Map<String, Object> m = new HashMap<>();
        m.put("idSender", sender);
        m.put("idReceiver", room);
        m.put("text", text);
        m.put("username", name);
        m.put("gender", gender);
        m.put("isImage", image);
        put("message/" + room + "/" + key, m);
    }

    /**
     * Starts ChatActivity with the title, the room id and the isAdmin extra that decides whether a
     * long press offers the admin menu.
     */
    ChatActivity open(String room, String title, boolean admin) {
        return start(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND, title)
                .putExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, room).putExtra("isAdmin", admin));
    }

    /**
     * Each row's texts, prefixed with "user" or "friend" according to whether the row's layout has
     * textContentUser.
     */
    List<List<String>> rows(ChatActivity chat) {
        List<List<String>> rows = new ArrayList<>();
        int n = ((RecyclerView) chat.findViewById(R.id.recyclerChat)).getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            View row = item(chat, R.id.recyclerChat, i);
            List<String> texts = texts(row);
            texts.add(0, row.findViewById(R.id.textContentUser) != null ? "user" : "friend");
            rows.add(texts);
        }
        return rows;
    }

    void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editWriteMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        idle();
    }

    @Test
    public void chatShowsMessagesInKeyOrderAndSends() throws Exception {
        SharedPreferenceHelper.getInstance(app).saveUsername("Me");
        SharedPreferenceHelper.getInstance(app).setIntPref(SharedPreferenceHelper.CHAT_GENDER, 0);
        // -A1 is written before -A0 but shown after it.
        message("g1", "-A1", ME, "yo", "Me", 0, false);
        message("g1", "-A0", "other", "hi", "Ann", 1, false);
        // g2's message must not show in g1.
        message("g2", "-A0", "other", "elsewhere", "Ann", 1, false);
        ChatActivity chat = open("g1", "Cats", false);
        // A saved username means no name dialog at start.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Cats", chat.getSupportActionBar().getTitle());
        // The sender line is a gender letter and the name: gender 1 shows F, 0 shows M.
        assertEquals(asList(asList("friend", "F : Ann", "hi"), asList("user", "M : Me", "yo")), rows(chat));

        // Surrounding spaces are trimmed before sending.
        send(chat, " hello ");
        Map<?, ?> messages = (Map<?, ?>) get("message/g1");
        assertEquals(3, messages.size());
        // Sorting the keys puts the sent message's key last, after -A0 and -A1.
        Map<?, ?> sent = (Map<?, ?>) new TreeMap<>(messages).lastEntry().getValue();
        assertEquals(ME, sent.get("idSender"));
        assertEquals("g1", sent.get("idReceiver"));
        assertEquals("hello", sent.get("text"));
        assertEquals("Me", sent.get("username"));
        assertEquals(0L, sent.get("gender"));
        // A sent message also carries the group title as groupName.
        assertEquals("Cats", sent.get("groupName"));
        assertEquals(asList("user", "M : Me", "hello"), rows(chat).get(2));

        // A blank message is not written.
        send(chat, "   ");
        assertEquals(3, ((Map<?, ?>) get("message/g1")).size());
    }

    @Test
    public void userWithoutNameIsAskedNameAndGenderFirst() throws Exception {
        ChatActivity chat = open("g1", "Cats", false);
        // With no saved username, the name dialog comes first and the gender list follows.
        MaterialDialog name = dialog();
        assertEquals("Your chat name", name.getTitleView().getText().toString());
        name.getInputEditText().setText("Zed");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        MaterialDialog gender = dialog();
        RecyclerView list = gender.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 800, 800);
        // Position 1 is the gender saved as 1 and shown as F.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        send(chat, "hey");
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) get("message/g1")).values().iterator().next();
        assertEquals("Zed", sent.get("username"));
        assertEquals(1L, sent.get("gender"));
        assertEquals(asList("user", "F : Zed", "hey"), rows(chat).get(0));
    }

    @Test
    public void imageMessageShowsPictureAndOpensFullScreen() {
        SharedPreferenceHelper.getInstance(app).saveUsername("Me");
        message("g1", "-A0", "other", "https://img.example/cat.jpg", "Ann", 1, true);
        ChatActivity chat = open("g1", "Cats", false);
        View row = item(chat, R.id.recyclerChat, 0);
        // An isImage message shows the picture and hides the text view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_chat_image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textContentFriend).getVisibility());
        // Clicking the row opens the full-screen viewer, with the message text as the image url.
        row.performClick();
        Intent full = next(chat);
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("https://img.example/cat.jpg", full.getStringExtra(FullScreenImageActivity.IMAGE_URL));
    }

    @Test
    public void adminLongPressBlocksUserEverywhereOthersCannot() throws Exception {
        SharedPreferenceHelper.getInstance(app).saveUsername("Me");
        put("chat_groups/g1", group("Cats", "bad", ME));
        put("chat_groups/g2", group("Dogs", "x", "bad", "y"));
        message("g1", "-A0", "bad", "spam", "Bad", 0, false);
        message("g1", "-A1", ME, "ok", "Me", 0, false);
        message("g2", "-A0", "bad", "spam", "Bad", 0, false);
        message("g2", "-A1", "x", "fine", "X", 0, false);

        ChatActivity user = open("g1", "Cats", false);
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        item(user, R.id.recyclerChat, 0).performLongClick();
        idle();
        // For a non-admin, a long press creates no popup.
        assertSame(before, shadowOf(app).getLatestPopupWindow());
        user.finish();

        ChatActivity chat = open("g1", "Cats", true);
        item(chat, R.id.recyclerChat, 0).performLongClick();
        popupClick("Block User");
        // Blocking stores the user id under blocked_user_chat, removes the user from every group's
        // member list and deletes the user's messages in every room.
        assertEquals(asList("bad"), new ArrayList<>(((Map<?, ?>) get("blocked_user_chat")).values()));
        assertEquals(asList(ME), get("chat_groups/g1/member"));
        assertEquals(asList("x", "y"), get("chat_groups/g2/member"));
        assertEquals(asList("-A1"), new ArrayList<>(((Map<?, ?>) get("message/g1")).keySet()));
        assertEquals(asList("-A1"), new ArrayList<>(((Map<?, ?>) get("message/g2")).keySet()));
        assertEquals(1, rows(chat).size());
        chat.finish();

        // A second member blocked in the same group: Fun Groups still lists it, without them.
        chat = open("g2", "Dogs", true);
        item(chat, R.id.recyclerChat, 0).performLongClick();
        popupClick("Block User");
        assertEquals(asList("y"), get("chat_groups/g2/member"));
        GroupsListActivity groups = openFunGroups();
        // Both groups are still listed, g2 with its one remaining member.
        assertEquals(2, ((RecyclerView) groups.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(asList("Dogs"), texts(item(groups, R.id.recyclerView, 1)));
    }
}
