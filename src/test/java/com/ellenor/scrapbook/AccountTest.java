/*
 * Robolectric tests that drive the app's account screens with clicks and check the result three
 * ways: in toasts and views, in the local DatabaseHandler, and on the server, read back through
 * UserFunctions calls such as loginUser. Each test first puts users, friends and messages in place
 * through UserFunctions, then logs in, usually through App.login, because the later screens read
 * the logged-in user. After that it builds the screen it needs and follows the screens each one
 * starts via App.open. Server work runs in the background, so every check that depends on it is
 * wrapped in Servers.waitFor. withServerDown changes static URL fields that all later tests share,
 * which is why it puts them back in a finally block.
 */
package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.FileUploader;
import com.ellenor.scrapbook.library.MyProfileData;
import com.ellenor.scrapbook.library.PushService;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.WintuData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Login, forgotten password, friends list and details, settings, sounds, profile, photo, sign out, error log. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static Application app() { return RuntimeEnvironment.getApplication(); }
    /**
     * Each call makes a new UserFunctions; nothing is kept between calls.
     */
    private static UserFunctions uf() { return new UserFunctions(app()); }
    /**
     * Each call makes a new handler; tests that read several values in a row keep one in a local
     * variable instead.
     */
    private static DatabaseHandler db() { return new DatabaseHandler(app()); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    /**
     * Logs in again to read the user's record as the server now holds it, so settings and profile
     * saves can be checked on the server side.
     */
    private static JSONObject serverUser(String email, String pw) throws Exception {
        return uf().loginUser(email, pw).getJSONObject("user");
    }
    /**
     * Lets a lambda throw checked exceptions, which Runnable and the conditions passed to waitFor
     * cannot do.
     */
    private interface Call<T> { T get() throws Exception; }
    /**
     * Rethrows any exception as an AssertionError that keeps the cause, so a failing server call
     * inside a lambda fails the test instead of being lost.
     */
    private static <T> T quietly(Call<T> call) {
        try { return call.get(); } catch (Exception e) { throw new AssertionError(e); }
    }
    /**
     * Reads the status string the server holds for this user: the sign-out test expects "1" after
     * login and "0" after sign out.
     */
    private static String status(String email) {
        return quietly(() -> uf().getFriendStatus(email).getJSONObject("friend").getString("status"));
    }

    /** Clicks and returns the toast it leads to (waiting for it when the click starts a server call). */
    private static String clickForToast(Activity a, int id) {
        // The count is taken before the click so that only a new toast ends the wait; when a click
        // repeats the text of the previous toast, the latest text alone could not tell the two
        // apart.
        int before = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        Servers.waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Unlike App.login, this waits for a toast and not for the screen to finish, so it is used for
     * logins that are refused.
     */
    private static String login(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email_new)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_new)).setText(password);
        return clickForToast(login, R.id.btn_login);
    }

    /** Registers both users, makes them friends and has the friend write a message; returns the friend's uid. */
    private static String friendWithMessage(String friendName, String friendEmail, String me, String text) throws Exception {
        // Both users are registered first so that the uid lookup and the friendship below can find
        // them.
        uf().registerUser(friendName, friendEmail, "pw", "0611");
        uf().registerUser("Me", me, "pw", "0622");
        String friend = App.uid(friendEmail, "pw");
        // Without the welcome message, the friend's text is the only message, so the tests can
        // expect exactly one message row.
        uf().addFriendWithoutWelcomeMessage(friend, me);
        uf().sendMessage(friend, me, text);
        return friend;
    }

    /**
     * The list is filled after the server sync, so this waits until an adapter exists and has
     * exactly this many rows; a count of 0 is used to wait for the list to empty after a search or
     * a removal.
     */
    private static ListView syncedList(ChooseFriendActivity list, int rows) {
        ListView view = list.findViewById(R.id.l_list_choose);
        Servers.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows);
        return view;
    }

    /** Long-presses the first row; returns the popup's rows. */
    private static ViewGroup longPressFirst(ListView rows) {
        // The row view comes straight from the adapter and is handed to the long-click listener as
        // the pressed view.
        View row = rows.getAdapter().getView(0, null, rows);
        // The listener must return true, meaning it consumed the long press.
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0));
        // The popup the long press opened is the newest popup window known to the application
        // shadow.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    private static File jpeg(String name) throws Exception {
        // Written to the app's cache dir; the pixels are left at zero, so the image is a plain
        // black 64 by 64 JPEG.
        File file = new File(app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Runs the screens with the app's API address pointing where no server listens. */
    private static void withServerDown(Runnable screens) throws Exception {
        // Both URL fields are private statics, so reflection is needed to point them elsewhere.
        Field register = UserFunctions.class.getDeclaredField("registerURL"), login = UserFunctions.class.getDeclaredField("loginURL");
        register.setAccessible(true);
        login.setAccessible(true);
        // Only the register field's value is read, and it is written back into both fields below.
        Object address = register.get(null);
        // Port 1 on the loopback address, where no server listens, so every request to it fails to
        // connect.
        register.set(null, "http://127.0.0.1:1/api/");
        login.set(null, "http://127.0.0.1:1/api/");
        try {
            screens.run();
        } finally {
            register.set(null, address);
            login.set(null, address);
        }
    }

    // J4
    @Test
    public void loginRefusesBlankFieldsAndAWrongPassword() {
        // This test builds the login screen itself, so it makes every sound source playable as
        // App.login does.
        App.sounds();
        uf().registerUser("Wes", "wes@account.test", "right", "0611");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A single space in the email counts as blank, so this gives the message for both fields
        // and not only the password message.
        assertEquals("You must enter username and password", login(login, " ", ""));
        assertEquals("You must enter email", login(login, "", "right"));
        assertEquals("You must enter password", login(login, "wes@account.test", ""));
        assertEquals("Incorrect email or password!", login(login, "wes@account.test", "wrong"));
        // Each refused login leaves the screen open and stores no user row.
        assertFalse(login.isFinishing());
        assertEquals(0, db().getRowCount());
    }

    @Test
    public void rightPasswordStoresTheUserRemembersItStartsPushAndOpensTheFriendsList() throws Exception {
        ChooseFriendActivity friends = App.login("Lena", "lena@login.test", "pw1");
        String uid = App.uid("lena@login.test", "pw1");
        DatabaseHandler db = db();
        assertEquals("lena@login.test", db.getUserDetails().get("email"));
        assertEquals(uid, db.getUserDetails().get("uid"));
        // The sound stored at login is "s8" for a user who has never chosen one.
        assertEquals("s8", db.getUserDetails().get("sound_file"));
        // Remembered logins are looked up by an email prefix, the same way the dropdown filters
        // while the user types.
        assertEquals("pw1", db.getLoginDetails("lena@").get(0).getPassword());
        // The push preferences keep the user's uid under the key "noDeviceID".
        assertEquals(uid, app().getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE).getString("noDeviceID", null));
        assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals("login", friends.getIntent().getStringExtra("previous_activity"));
    }

    // J5
    @Test
    public void rememberedLoginFillsEmailAndPasswordFromTheDropdown() {
        // The first login stores the remembered login that the new login screen's dropdown offers.
        App.login("Remy", "remy@account.test", "pw5");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AutoCompleteTextView email = login.findViewById(R.id.login_email_new);
        email.requestFocus();
        // Typing a prefix into the focused field starts the filtering; the filter runs
        // asynchronously, so the next line waits for its single result.
        email.setText("remy@");
        Servers.waitFor(() -> email.getAdapter().getCount() == 1);
        email.showDropDown();
        ListView dropdown = shadowOf(app()).getLatestListPopupWindow().getListView();
        // Clicks the only suggestion, which fills both the email and the password fields.
        dropdown.performItemClick(dropdown.getAdapter().getView(0, null, dropdown), 0, 0);
        assertEquals("remy@account.test", email.getText().toString());
        assertEquals("pw5", text(login, R.id.login_password_new));
    }

    // J6
    @Test
    public void forgotPasswordChecksTheFormatThenAsksTheServer() {
        App.sounds();
        // Only this registered email reaches the success message; the unknown one below gets the
        // server's refusal.
        uf().registerUser("Fay", "fay@account.test", "pw", "0611");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_pass).performClick();
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) App.open(login);
        EditText email = forgot.findViewById(R.id.login_email);
        assertEquals("You must enter Your email", clickForToast(forgot, R.id.forgotten_password_button_send));
        // A string without "@" fails the local format check before any server call is made.
        email.setText("fay.account.test");
        assertEquals("Email format not valid", clickForToast(forgot, R.id.forgotten_password_button_send));
        // This email is well-formed, so it passes the format check and the server answers that no
        // such user exists.
        email.setText("nobody@account.test");
        assertEquals("No user with that email", clickForToast(forgot, R.id.forgotten_password_button_send));
        email.setText("fay@account.test");
        assertEquals("You will soon receive email with instructions for changing password",
                clickForToast(forgot, R.id.forgotten_password_button_send));
    }

    @Test
    public void anUnreachableServerNeitherCrashesTheLoginNorCountsAsASentResetMail() throws Exception {
        App.sounds();
        withServerDown(() -> {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.login_email_new)).setText("ida@account.test");
            ((EditText) login.findViewById(R.id.login_password_new)).setText("pw");
            // The login request cannot connect; the progress bar being hidden again shows that the
            // attempt has ended.
            login.findViewById(R.id.btn_login).performClick();
            Servers.waitFor(() -> login.findViewById(R.id.phonebok_progress_bar).getVisibility() == View.GONE);
            assertFalse(login.isFinishing());
            login.findViewById(R.id.login_forgot_pass).performClick();
            ForgotPasswordActivity forgot = (ForgotPasswordActivity) App.open(login);
            ((EditText) forgot.findViewById(R.id.login_email)).setText("ida@account.test");
            // A connection failure is reported as a network error and not as a sent reset mail.
            assertEquals("Please check your connection to network!", clickForToast(forgot, R.id.forgotten_password_button_send));
        });
    }

    // J7
    @Test
    public void friendsListAfterLoginShowsTheServersFriendsWithTheirLastMessage() throws Exception {
        String nina = friendWithMessage("Nina Friend", "nina@list.test", "olaf@list.test", "hello Olaf");
        // One row is expected: the friend made by friendWithMessage.
        ListView rows = syncedList(App.login("Me", "olaf@list.test", "pw"), 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Nina Friend", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("hello Olaf", ((TextView) row.findViewById(R.id.user_list_item_last_msg)).getText().toString());
        assertNotEquals("", ((TextView) row.findViewById(R.id.user_list_item_date)).getText().toString());
        // The login sync also stores the friend's uid and the one message locally.
        assertEquals(nina, db().getFriendUid("nina@list.test"));
        assertEquals(1, db().getMessages("olaf@list.test", "nina@list.test").size());

        // A local notification for the friend appears as an unread count of "1" on a list built
        // afterwards.
        db().addNotification("nina@list.test", "message");
        ChooseFriendActivity again = Robolectric.buildActivity(ChooseFriendActivity.class).setup().get();
        rows = syncedList(again, 1);
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals("1", ((TextView) row.findViewById(R.id.user_list_item_count)).getText().toString());
        ((EditText) again.findViewById(R.id.choose_friend_search_text1)).setText("zzz");
        syncedList(again, 0);
    }

    // J7: friends with no messages yet, among friends with one (32 rows, where the sort merges runs)
    @Test
    public void friendsWithAndWithoutMessagesAreAllListed() {
        App.login("Me", "vic@sort.test", "pw");
        // For i from 10 to 41 this adds 32 friends with uids 910 to 941; only odd i get a message,
        // which gives 16 friends with a message and 16 without.
        for (int i = 10; i < 42; i++) {
            db().addFriend("" + (900 + i), "Friend " + i, "f" + i + "@sort.test", "N", "", "", "", "", "", "", "", "");
            if (i % 2 == 1) db().addMessage("f" + i + "@sort.test", "vic@sort.test", "2024-05-01 10:00:00", "hi", i);
        }
        // All 32 rows must appear, whether or not the friend has a message.
        syncedList(Robolectric.buildActivity(ChooseFriendActivity.class).setup().get(), 32);
    }

    // J8
    @Test
    public void friendPopupOpensDetailsAndRemovesTheFriendOnTheServerAndLocally() throws Exception {
        friendWithMessage("Pete", "pete@popup.test", "quin@popup.test", "hi");
        ChooseFriendActivity list = App.login("Me", "quin@popup.test", "pw");
        ListView rows = syncedList(list, 1);
        ViewGroup popup = longPressFirst(rows);
        assertEquals("Pete", ((TextView) popup.findViewById(R.id.popup_username)).getText().toString());
        // Popup children are reached by position: index 2 opens the details and index 6 removes
        // the friend, so reordering the popup layout changes what these clicks do.
        popup.getChildAt(2).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(FriendDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("pete@popup.test", details.getStringExtra("email"));

        popup = longPressFirst(rows);
        popup.getChildAt(6).performClick();
        // The removal is asynchronous; its toast marks the point where both the server and the
        // local data are updated.
        Servers.waitFor(() -> "Friend removed".equals(ShadowToast.getTextOfLatestToast()));
        // Removal clears the friend's local uid and messages, the server's friend list and the
        // visible list.
        assertNull(db().getFriendUid("pete@popup.test"));
        assertEquals(0, db().getMessages("quin@popup.test", "pete@popup.test").size());
        assertEquals(0, uf().getFriends(App.uid("quin@popup.test", "pw"), "0").getJSONArray("friend").length());
        syncedList(list, 0);
    }

    // J10
    @Test
    public void friendDetailsShowTheStoredFieldsAndTheAvatarOpensInThePreview() throws Exception {
        String rita = friendWithMessage("Rita", "rita@details.test", "saul@details.test", "hi");
        // Sets the public profile fields that the details screen is expected to show.
        uf().updateUserMyProfile(new MyProfileData(rita, "pw", "Rita", "rita@public.test", "+385 91 111", "rita.example",
                "female", "1990-01-02", "pilot", "flying"));
        // run() is called directly, so the upload of the JPEG as this friend's profile image
        // finishes on the test thread before login starts.
        new FileUploader(() -> { }, "rita.jpg", new FileInputStream(jpeg("rita.jpg")),
                "tag=image_profile_upload&file_type=jpg&uid=" + rita).run();
        ChooseFriendActivity list = App.login("Me", "saul@details.test", "pw");
        longPressFirst(syncedList(list, 1)).getChildAt(2).performClick();
        FriendDetailsActivity details = (FriendDetailsActivity) App.open(list);
        // The details screen hides its progress bar once the friend's data has loaded.
        Servers.waitFor(() -> details.findViewById(R.id.friend_details_progress_bar).getVisibility() == View.GONE);
        assertEquals("Rita", text(details, R.id.friend_details_name));
        assertEquals("+385 91 111", text(details, R.id.tbx_phone));
        assertEquals("pilot", text(details, R.id.tbx_occupation));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tbx_phone).getVisibility());
        // The initials over the avatar are hidden because this friend has a picture.
        assertEquals(View.GONE, details.findViewById(R.id.friend_profile_text_in_avatar).getVisibility());

        details.findViewById(R.id.friend_profile_avatar).performClick();
        ImagePreviewActivity preview = (ImagePreviewActivity) App.open(details);
        // The preview is given the file name part of the stored image path.
        assertEquals(new File(db().getFriendDetails("rita@details.test").get("image_path")).getName(),
                preview.getIntent().getStringExtra("image_name"));
        assertNotNull(((ImageView) preview.findViewById(R.id.image_preview)).getDrawable());
        // The delete button is hidden when previewing a friend's picture; the own-photo test
        // expects it to be visible.
        assertEquals(View.GONE, preview.findViewById(R.id.image_preview_delete_button).getVisibility());
    }

    // J21
    @Test
    public void settingsShowOwnStatusAndAToggleReachesTheServer() throws Exception {
        App.login("Sam", "sam@settings.test", "pw");
        // The static flag is shared across tests, so it is reset here; the settings screen must
        // still show vibration as on, taken from the stored value.
        WintuData.VIBRATION = false;   // as in a freshly started app; the stored setting is "1"
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ImageView status = settings.findViewById(R.id.settings_status_image);
        // The layout starts on "unknown"; the server's answer turns it to online.
        Servers.waitFor(() -> shadowOf(status.getBackground()).getCreatedFromResId() == R.drawable.online);
        TextView vibration = settings.findViewById(R.id.settings_texview_vibration);
        // Index 2 of the compound drawables is the right-hand one, where the checkbox is drawn.
        assertEquals(R.drawable.chk_box_new, shadowOf(vibration.getCompoundDrawables()[2]).getCreatedFromResId());
        settings.findViewById(R.id.settings_texview_visible_for_other_users).performClick();
        // Turning notifications off stores ic_notification_1 as the push icon preference.
        settings.findViewById(R.id.settings_texview_show_notification).performClick();
        assertEquals(R.drawable.ic_notification_1,
                app().getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE).getInt("PREF_ICON", 0));
        // Leaving the screen sends the settings to the server; the next line waits until the
        // notification flag arrives there before checking the rest.
        settings.findViewById(R.id.settings_form_image_back).performClick();
        Servers.waitFor(() -> "0".equals(quietly(() -> serverUser("sam@settings.test", "pw").getString("notif"))));
        JSONObject server = serverUser("sam@settings.test", "pw");
        assertEquals("0", server.getString("visible"));
        assertEquals("0", server.getString("notif"));
        // The visibility toggle is stored locally as well.
        assertEquals("0", db().getUserDetails().get("visible"));
    }

    @Test
    public void leavingSettingsDoesNotWaitForASlowServer() throws Exception {
        App.login("Ben", "ben@settings.test", "pw");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Toggles vibration off, which the server should receive as "0" once the screen is left.
        settings.findViewById(R.id.settings_texview_vibration).performClick();
        CountDownLatch slow = new CountDownLatch(1); // the app's requests queue behind this one, as on a slow network
        // AsyncTask.execute uses the serial executor, so app tasks started on it afterwards wait
        // until this task ends, for at most 5 seconds.
        AsyncTask.execute(() -> quietly(() -> slow.await(5, TimeUnit.SECONDS)));
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key must finish the screen at once, without waiting for the queued save.
        assertTrue(settings.isFinishing());
        // The server still holds "1" because the save is queued behind the blocked task.
        assertEquals("1", serverUser("ben@settings.test", "pw").getString("vibration"));
        // Releasing the latch lets the queued save run, after which the server value turns to "0".
        slow.countDown();
        Servers.waitFor(() -> "0".equals(quietly(() -> serverUser("ben@settings.test", "pw").getString("vibration"))));
    }

    // J22
    @Test
    public void chosenSoundIsStoredShownInSettingsAndSaved() throws Exception {
        App.login("Tom", "tom@sounds.test", "pw");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_change_sound).performClick();
        SoundsActivity sounds = (SoundsActivity) App.open(settings);
        // Selects sound s3; confirming stores it in the local user row straight away.
        sounds.findViewById(R.id.sounds_texview_s3).performClick();
        sounds.findViewById(R.id.sounds_button_confirm).performClick();
        assertEquals("s3", db().getUserDetails().get("sound_file"));
        // The sounds screen starts settings again, which shows the label for s3.
        SettingsActivity back = (SettingsActivity) App.open(sounds);
        assertEquals("Disturbed surfaces", text(back, R.id.settings_texview_sound_text));
        back.findViewById(R.id.settings_form_image_back).performClick();
        // The chosen sound reaches the server when settings is left.
        Servers.waitFor(() -> "s3".equals(quietly(() -> serverUser("tom@sounds.test", "pw").getString("sound_file"))));
    }

    // J26
    @Test
    public void profileRefusesABadEmailOrPhoneAndSavesItsFields() throws Exception {
        App.login("Tara", "tara@profile.test", "pw");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.tbx_name)).setText("Ta ");
        assertEquals("Name must be longer then 3 characters", clickForToast(profile, R.id.my_profile_button_confirm));
        ((EditText) profile.findViewById(R.id.tbx_phone)).setText("call me");
        assertEquals("Phone number is not valid", clickForToast(profile, R.id.my_profile_button_confirm));
        ((EditText) profile.findViewById(R.id.tbx_nonsystem_email)).setText("tara-at-home");
        assertEquals("Email address is not valid", clickForToast(profile, R.id.my_profile_button_confirm));
        ((EditText) profile.findViewById(R.id.tbx_nonsystem_email)).setText("tara@home.test");
        ((EditText) profile.findViewById(R.id.tbx_phone)).setText("+385 91 222");
        ((EditText) profile.findViewById(R.id.tbx_occupation)).setText("pilot");
        ((EditText) profile.findViewById(R.id.tbx_name)).setText("Tara  Tess");
        assertEquals("Profile saved", clickForToast(profile, R.id.my_profile_button_confirm));
        JSONObject server = serverUser("tara@profile.test", "pw");
        assertEquals("Tara Tess", server.getString("name"));
        assertEquals("tara@home.test", server.getString("public_email"));
        assertEquals("+385 91 222", server.getString("phone_number"));
        // Occupation and name are stored in the local user row as well as on the server.
        assertEquals("pilot", db().getUserDetails().get("occupation"));
        assertEquals("Tara Tess", db().getUserDetails().get("name"));
    }

    // J27 (upload, preview, delete; the picker itself is tested with the picker)
    @Test
    public void uploadedPhotoBecomesTheAvatarAndThePreviewDeletesIt() throws Exception {
        Servers.start();
        App.login("Uma", "uma@photo.test", "pw");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Storage permission is granted so that the photo-picking path goes ahead.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.my_profile_take_photo).performClick();
        ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(3).performClick();
        Activity temp = App.open(profile);
        Uri picked = Uri.fromFile(jpeg("picked.jpg"));
        ShadowActivity picker = shadowOf(temp);
        // That screen asks for two results in turn, and each is answered with the same picked
        // image Uri.
        picker.receiveResult(picker.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        picker.receiveResult(picker.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Waits both for the stored image path and for the profile's main content to be shown
        // again.
        Servers.waitFor(() -> !db().getUserDetails().get("image_path").isEmpty()
                && profile.findViewById(R.id.ll_myprofile_main_content).getVisibility() == View.VISIBLE);
        String path = db().getUserDetails().get("image_path");
        assertEquals(path, serverUser("uma@photo.test", "pw").getString("image_path"));
        String name = new File(path).getName();
        // The copy kept in the app's files dir has the same size as the file uploaded to the
        // server.
        assertEquals(Files.size(new File(Servers.data, "uploads/" + name).toPath()), new File(app().getFilesDir(), name).length());

        profile.findViewById(R.id.my_profile_avatar).performClick();
        ImagePreviewActivity preview = (ImagePreviewActivity) App.open(profile);
        assertEquals(name, preview.getIntent().getStringExtra("image_name"));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.image_preview_delete_button).getVisibility());
        // Deleting clears the image path both on the server and locally, then starts the profile
        // screen again.
        assertEquals("Profile picture deleted successfully", clickForToast(preview, R.id.image_preview_delete_button));
        assertEquals("", serverUser("uma@photo.test", "pw").getString("image_path"));
        assertEquals("", db().getUserDetails().get("image_path"));
        assertEquals(ProfileActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileOpenedWithNoLoggedInUserStaysOpen() {
        // No login has taken place, so there is no user row; the screen must still stay open.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertFalse(profile.isFinishing());
    }

    // J28
    @Test
    public void signOutGoesOfflineStopsPushWipesDataAndForgetsTheLoginUnlessRemembered() throws Exception {
        App.login("Vic", "vic@signout.test", "pw");
        assertEquals("1", status("vic@signout.test"));
        DatabaseHandler db = db();
        // Local friend, message and notification rows are added so the checks below can show that
        // sign out removes them.
        db.addFriend("99", "Zed", "zed@signout.test", "N", "", "", "", "", "", "", "", "");
        db.addMessage("zed@signout.test", "vic@signout.test", "2024-01-02 03:04:05", "hi", 7);
        db.addNotification("zed@signout.test", "message");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_texview_sign_out).performClick();
        Servers.waitFor(settings::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The default here is true, so the assertion holds only if sign out stored false under the
        // key "false".
        assertFalse(app().getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE).getBoolean("false", true));
        assertEquals(0, db.getRowCount());
        assertEquals(0, db.getAllowedFriends().size());
        assertEquals(0, db.getMessages("zed@signout.test", "vic@signout.test").size());
        assertEquals(0, db.getAllNotifCount());
        // Remember password was not turned on, so the remembered login is removed as well.
        assertTrue(db.getLoginDetails("vic@").isEmpty());
        // Sign out also sets the server status to offline, which happens asynchronously.
        Servers.waitFor(() -> "0".equals(status("vic@signout.test")));

        App.login("Wyn", "wyn@signout.test", "pw");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Turning remember password on keeps this login after sign out and stores save_pass "1" on
        // the server.
        settings.findViewById(R.id.settings_texview_remember_password).performClick();
        settings.findViewById(R.id.settings_texview_sign_out).performClick();
        Servers.waitFor(settings::isFinishing);
        // The handler created earlier is reused after the wipe; the remembered login is still
        // there.
        assertEquals("pw", db.getLoginDetails("wyn@").get(0).getPassword());
        assertEquals("1", serverUser("wyn@signout.test", "pw").getString("save_pass"));
    }

    // J31
    @Test
    public void anAvatarTheFriendsListCannotFetchReachesTheServersErrorLog() throws Exception {
        Servers.start();
        String xan = friendWithMessage("Xan", "xan@errors.test", "yul@errors.test", "hi");
        // The friend's image path now points to a file that does not exist on the server.
        uf().updateUser("image_path", "/uploads/gone.jpg", xan, "pw");
        App.login("Me", "yul@errors.test", "pw");
        String yul = App.uid("yul@errors.test", "pw");
        File log = new File(Servers.data, "error_log.txt");
        // The expected log line joins the user's uid, the exception class, and the server address
        // followed directly by the stored path.
        Servers.waitFor(() -> quietly(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8")
                .contains("uid=" + yul + " java.io.FileNotFoundException: " + WintuData.SERVER_ADDRESS + "/uploads/gone.jpg")));
    }
}
