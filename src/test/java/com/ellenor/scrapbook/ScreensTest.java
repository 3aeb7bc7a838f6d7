/*
 * Drives the app's screens under Robolectric against the chat, mail and broker processes that
 * Servers launches, one scenario per test: registering, the friends list, adding a friend, the
 * settings sub-screens, the map, the video preview and a background bitmap. Most tests seed
 * accounts, friendships or messages directly through a UserFunctions client, log in with
 * App.login, then click views and take the screen that was just started from App.open, casting it
 * to the expected activity. Work that ends on background threads or after a server reply is
 * awaited with Servers.waitFor, which keeps idling the main looper until the asserted state
 * appears. What the screens saved is checked by reading the DatabaseHandler store back.
 */
package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ellenor.scrapbook.library.BitmapResizer;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.WintuData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens written for the missing parts: register, friends list, add friend, settings sub-screens, map, video. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private UserFunctions server;

    @Before
    public void setUp() {
        // start returns at once when the scrapbook.server property is already set, so calling it
        // here and from the run listener launches the processes only once per JVM.
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        // A client used to prepare users, friendships and messages without going through any
        // screen.
        server = new UserFunctions(app);
    }

    /**
     * Setting the text fires the field's text watchers, which is what triggers the live name
     * filter in the friends-list test.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The row of a list, built the way the list builds it. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row rather than reuse one, so each
        // call returns a new View.
        return list.getAdapter().getView(position, null, list);
    }

    private SettingsActivity settings() {
        // setup takes the activity through create, start and resume, giving a new settings screen
        // apart from whatever login left open.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void registerThroughTheLoginLinkThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_link_to_register).performClick();
        // The click only starts an intent; App.open yields the RegisterActivity that intent names.
        RegisterActivity register = (RegisterActivity) App.open(login);
        type(register, R.id.register_name, "Rita Reg");
        type(register, R.id.register_email, "rita@reg.test");
        type(register, R.id.register_password, "pw3");
        type(register, R.id.register_phone, "0611111");
        register.findViewById(R.id.register_button).performClick();
        // Registration answers asynchronously; the screen finishing marks that the server replied
        // and the screen closed itself.
        Servers.waitFor(register::isFinishing);
        assertEquals("Registration successful, you can now log in", ShadowToast.getTextOfLatestToast());
        // On success the screen sends the user back to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // The phone typed at registration coming back as msisdn in the local user record shows it
        // reached the server and returned with the login.
        App.login("Rita Reg", "rita@reg.test", "pw3");
        assertEquals("0611111", new DatabaseHandler(app).getUserDetails().get("msisdn"));
    }

    @Test
    public void friendsListShowsSyncedFriendsWithUnreadCountsAndFiltersByName() throws Exception {
        server.registerUser("Bob List", "bob@list.test", "pw", "06");
        server.registerUser("Cleo List", "cleo@list.test", "pw", "06");
        server.registerUser("Ann List", "ann@list.test", "pw", "06");
        // App.uid yields Ann's server uid, which the friend calls take as the acting user.
        String ann = App.uid("ann@list.test", "pw");
        server.addFriendWithoutWelcomeMessage(ann, "bob@list.test");
        server.addFriendWithoutWelcomeMessage(ann, "cleo@list.test");
        // Bob is the only friend with a message and a stored notification, so only his row should
        // carry a count.
        server.sendMessage(App.uid("bob@list.test", "pw"), "ann@list.test", "Hello Ann");
        new DatabaseHandler(app).addNotification("bob@list.test", "message"); // as the push service stores it

        ChooseFriendActivity friends = App.login("Ann List", "ann@list.test", "pw");
        ListView list = friends.findViewById(R.id.l_list_choose);
        // Friends arrive from a sync after login; waiting for two rows avoids asserting on a
        // partly filled list.
        Servers.waitFor(() -> list.getAdapter().getCount() == 2);
        // Row order is not fixed, so Bob's position is found from the adapter item, which is the
        // friend's email.
        View bob = row(list, "bob@list.test".equals(list.getAdapter().getItem(0)) ? 0 : 1);
        assertEquals("Bob List", ((TextView) bob.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Hello Ann", ((TextView) bob.findViewById(R.id.user_list_item_last_msg)).getText().toString());
        assertFalse(((TextView) bob.findViewById(R.id.user_list_item_date)).getText().toString().isEmpty());
        assertEquals("1", ((TextView) bob.findViewById(R.id.user_list_item_count)).getText().toString());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.user_list_item_count).getVisibility());

        // The mixed-case fragment "cLE" still finding Cleo shows the filter ignores case and
        // matches part of the name.
        type(friends, R.id.choose_friend_search_text, "cLE");
        Servers.waitFor(() -> list.getAdapter().getCount() == 1);
        View cleo = row(list, 0);
        assertEquals("Cleo List", ((TextView) cleo.findViewById(R.id.txtName)).getText().toString());
        // Cleo has no notifications, so her badge is hidden instead of showing zero.
        assertEquals(View.GONE, cleo.findViewById(R.id.user_list_item_count).getVisibility());
        list.performItemClick(cleo, 0, 0); // a filtered row opens its own friend's chat
        assertEquals("cleo@list.test", shadowOf(friends).getNextStartedActivity().getStringExtra("email"));
    }

    @Test
    public void addAFriendFoundByNameOpensTheChat() {
        server.registerUser("Quentin Addme", "quentin@add.test", "pw", "06");
        ChooseFriendActivity friends = App.login("Ann Add", "ann@add.test", "pw");
        friends.findViewById(R.id.FAB).performClick();
        AddFriendActivity add = (AddFriendActivity) App.open(friends);
        ListView found = add.findViewById(R.id.l_list);
        // The null check is needed because the list may have no adapter until the first reply has
        // been handled.
        Servers.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 1); // random users

        // "quentin add" is found inside "Quentin Addme" once case is ignored, and it matches no
        // other user.
        type(add, R.id.friends_email, "quentin add");
        add.findViewById(R.id.btn_search).performClick();
        Servers.waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("Quentin Addme", ((TextView) row(found, 0).findViewById(R.id.user_search_item_name)).getText().toString());
        row(found, 0).performClick();
        // Tapping a result adds the friend, and the screen closes once that is done.
        Servers.waitFor(add::isFinishing);

        Intent chat = shadowOf(add).getNextStartedActivity();
        assertEquals(FriendTalkActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("quentin@add.test", chat.getStringExtra("email"));
        // Adding also writes the friend's name into the local store.
        assertEquals("Quentin Addme", new DatabaseHandler(app).getFriendName("quentin@add.test"));
    }

    @Test
    public void friendsWithoutAnImageAreStoredWithAnEmptyPathWhenSyncedAndWhenAdded() throws Exception {
        server.registerUser("Nell Nopic", "nell@nopic.test", "pw", "06");
        server.registerUser("Olga Nopic", "olga@nopic.test", "pw", "06");
        server.registerUser("Ann Nopic", "ann@nopic.test", "pw", "06");
        // the text a JSON null reads as
        server.updateUser("image_path", "null", App.uid("nell@nopic.test", "pw"), "pw");
        server.updateUser("image_path", "null", App.uid("olga@nopic.test", "pw"), "pw");
        server.addFriendWithoutWelcomeMessage(App.uid("ann@nopic.test", "pw"), "nell@nopic.test");
        ChooseFriendActivity friends = App.login("Ann Nopic", "ann@nopic.test", "pw");
        ListView list = friends.findViewById(R.id.l_list_choose);
        Servers.waitFor(() -> list.getAdapter().getCount() == 1);
        // The text "null" from the server must be stored locally as an empty image path, both on
        // this sync path and on the add path below.
        assertEquals("", new DatabaseHandler(app).getFriendDetails("nell@nopic.test").get("image_path"));

        friends.findViewById(R.id.FAB).performClick();
        AddFriendActivity add = (AddFriendActivity) App.open(friends);
        type(add, R.id.friends_email, "olga nopic");
        add.findViewById(R.id.btn_search).performClick();
        ListView found = add.findViewById(R.id.l_list);
        // This search runs right after the screen opens, so the adapter may still be null.
        Servers.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        row(found, 0).performClick();
        Servers.waitFor(add::isFinishing);
        assertEquals("", new DatabaseHandler(app).getFriendDetails("olga@nopic.test").get("image_path"));
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() {
        App.login("Cora Pass", "cora@pass.test", "old1");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.settings_texview_change_password).performClick();
        ChangePasswordActivity change = (ChangePasswordActivity) App.open(settings);
        type(change, R.id.change_password_current, "old1");
        type(change, R.id.change_password_new, "new2");
        change.findViewById(R.id.change_password_button).performClick();
        Servers.waitFor(change::isFinishing);
        assertEquals("Password changed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("new2", new DatabaseHandler(app).getUserDetails().get("password"));
        // the login was remembered: the login screen's dropdown now fills the new password
        assertEquals("new2", new DatabaseHandler(app).getLoginDetails("cora@pass.test").get(0).getPassword());

        // Logging in again with new2 checks the server side of the change, not just the local
        // record.
        App.login("Cora Pass", "cora@pass.test", "new2");
    }

    @Test
    public void unblockFromTheBlockListBringsTheFriendBack() throws Exception {
        server.registerUser("Bea Block", "bea@block.test", "pw", "06");
        server.registerUser("Dan Block", "dan@block.test", "pw", "06");
        String dan = App.uid("dan@block.test", "pw");
        server.addFriendWithoutWelcomeMessage(dan, "bea@block.test");
        ChooseFriendActivity friends = App.login("Dan Block", "dan@block.test", "pw");
        ListView list = friends.findViewById(R.id.l_list_choose);
        // Waiting for Bea's row means the sync has stored her locally before her flag is changed
        // there.
        Servers.waitFor(() -> list.getAdapter().getCount() == 1);
        // blocked as the chat menu does it
        server.updateFriend("rejected", "B", dan, "bea@block.test");
        new DatabaseHandler(app).updateFriend("rejected", "B", "bea@block.test");

        SettingsActivity settings = settings();
        settings.findViewById(R.id.settings_texview_block_list).performClick();
        BlockedFriendsActivity blocked = (BlockedFriendsActivity) App.open(settings);
        ListView rows = blocked.findViewById(R.id.blocked_friends_list);
        // Asserted without waiting, so the blocked friend must be listed as soon as the screen
        // opens.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Bea Block", ((TextView) row(rows, 0).findViewById(R.id.txtName)).getText().toString());
        rows.performItemClick(row(rows, 0), 0, 0);
        // Clicking the row unblocks her; the row leaves the list once that has been done.
        Servers.waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals("Friend unblocked successfully.", ShadowToast.getTextOfLatestToast());

        // Bea is Dan's only friend, so the first entry is hers, and her rejected flag must be back
        // to "N" on the server.
        JSONObject onServer = server.getFriends(dan, "0").getJSONArray("friend").getJSONObject(0);
        assertEquals("N", onServer.getString("rejected"));
        // A newly built friends list showing Bea again proves the unblock reached what the list
        // loads.
        ListView again = Robolectric.buildActivity(ChooseFriendActivity.class).setup().get().findViewById(R.id.l_list_choose);
        Servers.waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);
    }

    @Test
    public void feedbackMailReachesTheSmtpServer() throws Exception {
        App.login("Fay Feed", "fay@feed.test", "pw");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.settings_texview_send_feedback).performClick();
        SendFeedbackActivity feedback = (SendFeedbackActivity) App.open(settings);
        type(feedback, R.id.send_feedback_text, "Nice app from Fay");
        feedback.findViewById(R.id.send_feedback_button).performClick();
        // The progress bar being hidden is the sign that sending has ended.
        Servers.waitFor(() -> feedback.findViewById(R.id.send_feedback_progressbar).getVisibility() == View.GONE);
        assertEquals("Feedback sent, thank you", ShadowToast.getTextOfLatestToast());

        boolean found = false;
        // Each mail received on the SMTP port is expected as a file in the mail folder of the
        // shared data directory; one file holding the text is enough.
        for (File mail : new File(Servers.data, "mail").listFiles()) {
            found |= new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).contains("Nice app from Fay");
        }
        assertTrue(found);
    }

    @Test
    public void pickedLocationIsReturnedAndAGivenOneIsShown() {
        // With fine location granted and this GPS fix as the last known one, the picker has a
        // position to send without any map tap.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.25);
        here.setLongitude(19.85);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // NewMap 1 makes this the screen that picks a place and returns it as a result.
        MapsActivity pick = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)
                .putExtra("LatLng", "prazno").putExtra("NewMap", 1)).setup().get();
        pick.findViewById(R.id.maps_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result joins latitude and longitude with a comma and no space, as 45.25 and 19.85
        // become "45.25,19.85".
        assertEquals("45.25,19.85", shadowOf(pick).getResultIntent().getStringExtra("loc"));

        // With NewMap 0 the given LatLng text is shown as is in the location label.
        MapsActivity show = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)
                .putExtra("LatLng", "44.8,20.46").putExtra("NewMap", 0)).setup().get();
        assertEquals("44.8,20.46", ((TextView) show.findViewById(R.id.maps_location)).getText().toString());
    }

    @Test
    public void videoScreenPlaysTheGivenAddress() {
        String url = WintuData.SERVER_ADDRESS + "/uploads/clip.mp4";
        VideoAttachmentPreviewActivity video = Robolectric.buildActivity(VideoAttachmentPreviewActivity.class,
                new Intent(app, VideoAttachmentPreviewActivity.class).putExtra("video_path", url)).setup().get();
        VideoView view = video.findViewById(R.id.video_attachment_preview_video);
        // The extra's address must reach the VideoView unchanged.
        assertEquals(url, shadowOf(view).getVideoURIString());
    }

    @Test
    public void chosenChatBackgroundIsSentBySettings() {
        App.login("Gus Back", "gus@back.test", "pw");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.settings_change_background).performClick(); // the row is hidden by the code
        ChatBackgroundActivity background = (ChatBackgroundActivity) App.open(settings);
        // Choosing the first background and confirming closes the chooser and hands the choice
        // back to settings.
        background.findViewById(R.id.chat_background_1).performClick();
        background.findViewById(R.id.chat_background_confirm).performClick();
        assertTrue(background.isFinishing());

        settings.findViewById(R.id.settings_form_image_back).performClick(); // saves the pending settings
        // Settings saves asynchronously; the local user record shows "1" only once that save has
        // completed.
        Servers.waitFor(() -> "1".equals(new DatabaseHandler(app).getUserDetails().get("chat_background_image")));
        // CHAT_BACKGROUND is a static field that outlives this test, so it is put back to "0" for
        // the others.
        WintuData.CHAT_BACKGROUND = "0";
    }

    @Test
    public void aBackgroundCutToThePicturesOwnSizeStaysDrawable() {
        Bitmap picture = BitmapFactory.decodeResource(app.getResources(), R.drawable.full_background);
        // Asking for the decoded picture's own width and height is the case where target and
        // source sizes are equal.
        Bitmap background = BitmapResizer.ResizeBitmap(R.drawable.full_background, picture.getWidth(), picture.getHeight(), app);
        // A recycled bitmap can no longer be drawn, so the result must not be one.
        assertFalse(background.isRecycled());
    }
}
