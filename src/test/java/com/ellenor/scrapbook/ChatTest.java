/*
 * Drives FriendTalkActivity and the screens it opens (friends list, delete screen, phonebook)
 * under Robolectric, checking text messages, the emoji panel, the long-press popup, deleting,
 * blocking, notifications and contact invites. The static helpers are shared with
 * ChatAttachmentTest: befriend seeds the server and grants permissions, chat opens a loaded
 * conversation, and newBubble runs an action and waits for the message list to grow. rows and
 * messages turn the list into "side|content" strings, and row, tap, popupRow and menu locate and
 * operate on its views. Results are checked against the screen, the local DatabaseHandler and the
 * server as read with UserFunctions.
 */
package com.ellenor.scrapbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UserListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The chat screen (FriendTalkActivity) and the screens it opens, run as users run them against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A UserFunctions client on the application context, used to seed messages and friends and to
     * read the server's view outside the app's screens.
     */
    private final UserFunctions server = new UserFunctions(app);

    @Test
    public void textTypedAndSentAppearsInTheFriendsChatInOrderWithItsTime() throws Exception {
        befriend("Ana", "ana@chat.test", "Bob", "bob@chat.test");
        FriendTalkActivity chat = chat(App.login("Ana", "ana@chat.test", "pw"), "bob@chat.test");
        // Before the friend has logged in, the chat header shows "offline".
        assertEquals("offline", text(chat, R.id.message_aktivity_friend_status));
        send(chat, "Hello Bob");
        send(chat, "Second line");
        assertEquals(Arrays.asList("me|Hello Bob", "me|Second line"), messages(chat));

        // The local database is cleared before the second user logs in, so that user's chat has to
        // be loaded from the server.
        otherPhone();
        FriendTalkActivity bobs = chat(App.login("Bob", "bob@chat.test", "pw"), "ana@chat.test");
        assertEquals(Arrays.asList("friend|Hello Bob", "friend|Second line"), messages(bobs));
        // The first user has logged in by now, so the header shows "online".
        assertEquals("online", text(bobs, R.id.message_aktivity_friend_status));
        JSONArray sent = server.getMessages(App.uid("bob@chat.test", "pw"), "ana@chat.test").getJSONArray("message");
        // The time shown in the row must equal the server's stored time converted by localTime.
        assertEquals(localTime(sent.getJSONObject(0).getString("time")), text(row(bobs, "friend|Second line"), R.id.t_time));

        // with the chat open, the push for a new message (the broadcast PushService sends) fetches it
        server.sendMessage(App.uid("ana@chat.test", "pw"), "bob@chat.test", "Third");
        // The broadcast names the sender and the type "newmessage". The open chat responds by
        // fetching and adding the new message, which newBubble waits for.
        newBubble(bobs, () -> app.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("WintuType", "newmessage")
                .putExtra("sender", "ana@chat.test")));
        assertEquals(Arrays.asList("friend|Hello Bob", "friend|Second line", "friend|Third"), messages(bobs));
    }

    @Test
    public void emojiPanelOpensAndItsEmojiGoesIntoTheMessage() throws Exception {
        befriend("Eva", "eva@chat.test", "Eli", "eli@chat.test");
        FriendTalkActivity chat = chat(App.login("Eva", "eva@chat.test", "pw"), "eli@chat.test");
        chat.findViewById(R.id.attachment_panel_smajli).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_emojicons).getVisibility());
        // The emoji grid is filled in asynchronously, so the test waits first for the GridView to
        // exist and then for it to have children.
        Servers.waitFor(() -> find(chat.findViewById(R.id.rl_emojicons), GridView.class) != null);
        GridView emojis = find(chat.findViewById(R.id.rl_emojicons), GridView.class);
        Servers.waitFor(() -> emojis.getChildCount() > 0);
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        assertTrue(text(chat, R.id.new_message_emoji).length() > 0);
    }

    @Test
    public void longPressedMessageIsCopiedSharedForwardedAndDeleted() throws Exception {
        befriend("Lea", "lea@chat.test", "Leo", "leo@chat.test");
        server.sendMessage(App.uid("leo@chat.test", "pw"), "lea@chat.test", "Meet at noon");
        server.sendMessage(App.uid("leo@chat.test", "pw"), "lea@chat.test", "Bring the map");
        FriendTalkActivity chat = chat(App.login("Lea", "lea@chat.test", "pw"), "leo@chat.test");

        // Popup children are used by index: 2 copies, 8 shares, 6 forwards and 4 deletes, as the
        // assertions after each click check.
        popupRow(chat, "friend|Meet at noon", 2).performClick();
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        assertEquals("Meet at noon", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        popupRow(chat, "friend|Meet at noon", 8).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Meet at noon", share.getStringExtra(Intent.EXTRA_TEXT));
        popupRow(chat, "friend|Meet at noon", 6).performClick();
        // The toast's text is compared exactly as the app shows it.
        assertEquals("pritisnuta je opcija forward", ShadowToast.getTextOfLatestToast());

        popupRow(chat, "friend|Meet at noon", 4).performClick();
        // Deleting runs in the background, so the test waits until only the other message is left
        // on screen.
        Servers.waitFor(() -> messages(chat).equals(Arrays.asList("friend|Bring the map")));
        assertEquals(1, new DatabaseHandler(app).getMessages("leo@chat.test", "lea@chat.test").size());
        // The deletion is removed from this user's view only. The server still shows the sender
        // both messages.
        assertEquals(1, server.getMessages(App.uid("lea@chat.test", "pw"), "leo@chat.test").getJSONArray("message").length());
        assertEquals(2, server.getMessages(App.uid("leo@chat.test", "pw"), "lea@chat.test").getJSONArray("message").length());
    }

    @Test
    public void ticksDeletedFromTheDeleteScreenLeaveThisSideOnly() throws Exception {
        befriend("Dan", "dan@chat.test", "Dia", "dia@chat.test");
        String dan = App.uid("dan@chat.test", "pw"), dia = App.uid("dia@chat.test", "pw");
        server.sendMessage(dan, "dia@chat.test", "one");
        server.sendMessage(dan, "dia@chat.test", "two");
        server.sendMessage(dia, "dan@chat.test", "three");
        FriendTalkActivity chat = chat(App.login("Dan", "dan@chat.test", "pw"), "dia@chat.test");
        // Menu row 1 opens the delete screen for this chat.
        menu(chat, 1).performClick();
        DeleteMessagesActivity delete = (DeleteMessagesActivity) App.open(chat);
        ListView list = delete.findViewById(R.id.l_delete_messages);
        // For each text to delete, the rows are scanned and the matching one is clicked, ticking
        // both a sent and a received message.
        for (String text : new String[] {"two", "three"})
            for (int i = 0; i < list.getCount(); i++)
                if (list.getAdapter().getView(i, null, list).<TextView>findViewById(R.id.t_text).getText().toString().equals(text))
                    list.performItemClick(null, i, i);
        // The counter shows how many rows are ticked.
        assertEquals("2", text(delete, R.id.delete_messagess_counter));
        delete.findViewById(R.id.delete_message_btn_delete).performClick();
        Servers.waitFor(delete::isFinishing);
        assertEquals("Messages successfully deleted", ShadowToast.getTextOfLatestToast());

        FriendTalkActivity back = (FriendTalkActivity) App.open(delete);
        // After returning to the chat, only the untouched sent message "one" is left.
        Servers.waitFor(() -> messages(back).equals(Arrays.asList("me|one")));
        assertEquals(1, new DatabaseHandler(app).getMessages("dia@chat.test", "dan@chat.test").size());
        assertEquals(1, server.getMessages(dan, "dia@chat.test").getJSONArray("message").length());
        // The friend's server view keeps all three messages, and this side's view drops to one.
        assertEquals(3, server.getMessages(dia, "dan@chat.test").getJSONArray("message").length());
    }

    @Test
    public void blockedFromTheChatMenuTheFriendLeavesTheFriendsList() throws Exception {
        befriend("Bea", "bea@chat.test", "Ben", "ben@chat.test");
        befriend("Bea", "bea@chat.test", "Bo", "bo@chat.test");
        FriendTalkActivity chat = chat(App.login("Bea", "bea@chat.test", "pw"), "ben@chat.test");
        // Menu row 3 blocks the friend shown in the chat.
        menu(chat, 3).performClick();
        assertEquals("Friend blocked successfully.", ShadowToast.getTextOfLatestToast());
        ChooseFriendActivity friends = (ChooseFriendActivity) App.open(chat);
        ListView list = friends.findViewById(R.id.l_list_choose);
        Servers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // Only the friend who was not blocked stays in the list.
        assertEquals("bo@chat.test", ((UserListAdapter) list.getAdapter()).getEmail(0));
        JSONArray onServer = server.getFriends(App.uid("bea@chat.test", "pw"), "0").getJSONArray("friend");
        // On the server, the blocked friend's "rejected" field must be "B", and every other
        // friend's must be "N".
        for (int i = 0; i < onServer.length(); i++)
            assertEquals(onServer.getJSONObject(i).getString("email").equals("ben@chat.test") ? "B" : "N",
                    onServer.getJSONObject(i).getString("rejected"));
    }

    @Test
    public void chatGivenAnotherFriendsNotificationNamesThatFriend() throws Exception {
        befriend("Kai", "kai@chat.test", "Kim", "kim@chat.test");
        befriend("Kai", "kai@chat.test", "Kit", "kit@chat.test");
        FriendTalkActivity chat = chat(App.login("Kai", "kai@chat.test", "pw"), "kim@chat.test");
        assertEquals("Kim", text(chat, R.id.ab_name));
        // StartActivity, given a message notification for the second friend, starts an activity.
        // That intent is handed to the open chat as a new intent.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent().putExtra("action", "message").putExtra("email", "kit@chat.test")).setup().get();
        chat.onNewIntent(shadowOf(start).getNextStartedActivity());
        assertEquals("Kit", text(chat, R.id.ab_name));
    }

    @Test
    public void inviteScreenListsAndFiltersContactsAndSendsTheTappedOnesAddresses() throws Exception {
        Phonebook contacts = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        contacts.add("Anna Bell", "0611", "anna@mail.test");
        // A second entry with the same name gives this person a second phone number, and Carla has
        // a phone number of null, so her phone row is skipped.
        contacts.add("Anna Bell", "0612", null);
        contacts.add("Boris", "0620", null);
        contacts.add("Carla", null, "carla@mail.test");
        grant();
        ChooseFriendActivity friends = App.login("Ina", "ina@chat.test", "pw");
        friends.findViewById(R.id.meni_icon).performClick();
        ((ViewGroup) shadowOf(friends.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        PhonebookActivity phonebook = (PhonebookActivity) App.open(friends);
        ListView list = phonebook.findViewById(R.id.phonebook_listview);
        Servers.waitFor(() -> list.getAdapter() != null);
        // The list holds a letter header before each group of names, and the duplicated name shows
        // only once.
        assertEquals(Arrays.asList("A", "Anna Bell", "B", "Boris", "C", "Carla"), items(list));
        ((EditText) phonebook.findViewById(R.id.phonebook_search_text1)).setText("an");
        // After "an" is typed, only the "A" group with Anna Bell remains.
        Servers.waitFor(() -> items(list).equals(Arrays.asList("A", "Anna Bell")));
        tapContact(phonebook, "Anna Bell");
        Intent chooser = shadowOf(phonebook).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The tapped person's numbers are joined by ";" as the address, and the email goes into
        // EXTRA_EMAIL.
        assertEquals("0611;0612", send.getStringExtra("address"));
        assertArrayEquals(new String[] {"anna@mail.test"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    // --- helpers ---

    static void befriend(String n1, String e1, String n2, String e2) throws Exception {
        // Both users are registered with password "pw". The server then adds the second as the
        // first's friend, so each test can log in with that password.
        UserFunctions server = new UserFunctions(RuntimeEnvironment.getApplication());
        server.registerUser(n1, e1, "pw", "0600000");
        server.registerUser(n2, e2, "pw", "0600000");
        server.addFriendWithoutWelcomeMessage(App.uid(e1, "pw"), e2);
        // Permissions are granted here as well, so any chat opened after befriend can use storage,
        // microphone, contacts and location.
        grant();
    }

    static void grant() {
        // Grants the four permissions that the attachment and phonebook screens ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the friend's row in the friends list; returns the chat it opens, loaded. */
    static FriendTalkActivity chat(ChooseFriendActivity friends, String email) {
        ListView list = friends.findViewById(R.id.l_list_choose);
        // The friends list fills in after an asynchronous load, so the test waits until it has an
        // adapter and shown rows.
        Servers.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        UserListAdapter adapter = (UserListAdapter) list.getAdapter();
        int pos = 0;
        while (!adapter.getEmail(pos).equals(email)) pos++;
        // The child view is found by subtracting the first visible position, because a ListView
        // only holds views for the rows on screen.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        FriendTalkActivity chat = (FriendTalkActivity) App.open(friends);
        // the friend's status is fetched last (AsyncTasks run one after another): the chat is loaded by then
        Servers.waitFor(() -> text(chat, R.id.message_aktivity_friend_status).length() > 0);
        return chat;
    }

    static void send(FriendTalkActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.new_message_emoji)).setText(text);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));   // the send button ignores taps within a second of the last
        // The method reference binds the send button before newBubble counts the rows, and the
        // click is awaited as one new bubble.
        newBubble(chat, chat.findViewById(R.id.img_send_message)::performClick);
    }

    static void newBubble(FriendTalkActivity chat, Runnable action) {
        ListView list = chat.findViewById(R.id.l_messages);
        // A list with no adapter counts as 0 rows, so the first message in an empty chat still
        // counts as new.
        int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        action.run();
        Servers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > before);
    }

    /** Each row of the chat as side|content: text, or the bubble kind with the duration it shows. */
    static List<String> rows(FriendTalkActivity chat) {
        ListView list = chat.findViewById(R.id.l_messages);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for each row, so rows off screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            String kind = text(row, R.id.t_text).trim();
            // The visible control decides the kind: a video play icon, then an audio play button,
            // then an image preview. An image preview whose loading URI contains "staticmap" is
            // reported as a location; any other is reported as an image. Rows with none of these
            // keep their trimmed text.
            if (row.findViewById(R.id.t_play).getVisibility() == View.VISIBLE)
                kind = "video " + text(row, R.id.t_duration);
            else if (row.findViewById(R.id.audio_play).getVisibility() == View.VISIBLE)
                kind = "audio " + text(row, R.id.audio_duration);
            else if (row.findViewById(R.id.t_image_preview).getVisibility() == View.VISIBLE)   // a picture or a map
                kind = ImageLoader.getInstance().getLoadingUriForView(row.<ImageView>findViewById(R.id.t_image_preview))
                        .contains("staticmap") ? "location" : "image";
            // The side comes from the row's starter text, for example "me" or "friend", and
            // "separator" for rows that split the list.
            out.add(text(row, R.id.t_starter_conversation) + "|" + kind);
        }
        return out;
    }

    static List<String> messages(FriendTalkActivity chat) {
        List<String> out = rows(chat);
        // Separator rows are dropped, leaving only the messages in order.
        out.removeIf(r -> r.startsWith("separator|"));
        return out;
    }

    /** The shown view of the first row starting with the given side|content. */
    static View row(FriendTalkActivity chat, String label) {
        ListView list = chat.findViewById(R.id.l_messages);
        List<String> rows = rows(chat);
        int pos = 0;
        while (!rows.get(pos).startsWith(label)) pos++;
        int at = pos;
        // The list is scrolled to the row, and the test waits until the row is laid out on screen,
        // because only rows on screen have views to click.
        list.setSelection(at);
        Servers.waitFor(() -> at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition());
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    /** Taps the row; returns the screen it started, if any. */
    static Intent tap(FriendTalkActivity chat, String label) {
        ListView list = chat.findViewById(R.id.l_messages);
        View row = row(chat, label);
        // The adapter position is rebuilt from the child index plus the first visible position.
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        Servers.waitFor(() -> true);
        // Returns null when the tap started no activity.
        return shadowOf(chat).getNextStartedActivity();
    }

    /** Long-presses the row and returns the given child of the message popup it shows. */
    static View popupRow(FriendTalkActivity chat, String label, int child) {
        ListView list = chat.findViewById(R.id.l_messages);
        View row = row(chat, label);
        int pos = list.indexOfChild(row) + list.getFirstVisiblePosition();
        // The long-click listener is called directly and must report that it handled the press.
        // The popup it opens is then found as the latest PopupWindow.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos));
        PopupWindow popup = shadowOf(chat.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((ViewGroup) popup.getContentView()).getChildAt(child);
    }

    /** Opens the chat's menu and returns its given row. */
    static View menu(FriendTalkActivity chat, int child) {
        chat.findViewById(R.id.meni_icon).performClick();
        // Returns the menu popup's child at the given index: 1 for the delete screen and 3 for
        // blocking, as the tests use them.
        return ((ViewGroup) shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(child);
    }

    static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        // Each item is read through its toString, which for the phonebook gives a letter header or
        // a name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
        return out;
    }

    static void tapContact(PhonebookActivity phonebook, String name) {
        ListView list = phonebook.findViewById(R.id.phonebook_listview);
        // The test waits until the phonebook has loaded the name, then clicks the first row that
        // equals it.
        Servers.waitFor(() -> list.getAdapter() != null && items(list).contains(name));
        int pos = items(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks the view itself first, then each child in order,
        // returning the first match or null.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** HH:mm of a server time (GMT+0) as the app shows it: moved by the phone's zone in whole hours. */
    static String localTime(String serverTime) throws Exception {
        // The parsed time is read in the phone's default zone and then moved by the zone's raw
        // offset in whole hours. For example, with a raw offset of 3600000 ms, 09:30:00 becomes
        // 10:30. An offset of 19800000 ms gives 5 hours after integer division, so any half hour
        // is dropped. Daylight saving is not included.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(serverTime));
        c.add(Calendar.HOUR, TimeZone.getDefault().getRawOffset() / 3600000);
        return new SimpleDateFormat("HH:mm").format(c.getTime());
    }

    /** The next user is on another phone: nothing of the last one stays in the app's database. */
    private void otherPhone() {
        DatabaseHandler db = new DatabaseHandler(app);
        // All three tables are cleared, so the next login starts with no friends and no messages
        // stored locally.
        db.resetTables();
        db.removeAllFriends();
        db.removeAllMessages();
    }

    /** The phone's contacts as PhonebookActivity reads them: contacts, and phones / emails by "contact_id = N". */
    public static class Phonebook extends ContentProvider {
        /**
         * Each person is stored as id, name, phone and email. The phone or email may be null.
         */
        private final List<String[]> people = new ArrayList<>();   // id, name, phone, email

        Phonebook add(String name, String phone, String email) {
            // Ids are numbered from 1 in the order added, so the second add gets "2".
            people.add(new String[] {"" + (people.size() + 1), name, phone, email});
            return this;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String where, String[] a, String o) {
            // The last path segment selects the table: "contacts" yields ids and names, "phones"
            // yields phone numbers, and any other segment, such as "emails", yields email
            // addresses. Phones and emails both come back under the NUMBER column.
            String table = uri.getLastPathSegment();
            MatrixCursor c = new MatrixCursor(table.equals("contacts")
                    ? new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}
                    : new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] r : people) {
                String value = table.equals("contacts") ? r[1] : table.equals("phones") ? r[2] : r[3];
                // Null values are skipped. A filter matches once its spaces are removed, so
                // "contact_id = 2" selects the person with id 2, and no filter returns everyone.
                if (value != null && (where == null || where.replace(" ", "").equals("contact_id=" + r[0])))
                    c.addRow(new Object[] {r[0], value});
            }
            return c;
        }
        /**
         * Only query is used. The other methods return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
