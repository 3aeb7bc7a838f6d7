package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellenor.scrapbook.library.AlarmProxy;
import com.ellenor.scrapbook.library.AlarmServiceState;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.PushService;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.WintuData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The push service against the stand-in and the real mosquitto broker: another user's friend request and messages
 * reach the logged-in user's database, status bar and open screens; the alarms keep the connection; stop and the
 * sign-out status publish.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private UserFunctions server;
    private ServiceController<PushService> push;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = new UserFunctions(app);
    }

    @After
    public void stopPush() {
        // The MQTT client is static: each test leaves it disconnected.
        if (push != null) {
            PushService.actionStop(app);
            push.destroy();
        }
        onWorker();
    }

    @Test
    public void friendRequestListsTheFriendAndItsNotificationOpensTheFriendsList() throws Exception {
        ChooseFriendActivity friends = loggedIn("Ana", "ana@push.test");
        push = runPush();
        server.addFriendWithoutWelcomeMessage(register("Bob", "bob@push.test"), "ana@push.test");

        Servers.waitFor(() -> "1".equals(unread(friends, "Bob")));
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(1, db.getFrNotifCount());
        assertEquals(0, db.getMesNotifCount());
        Notification n = notification();
        assertEquals("New message from Bob", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap(n)).setup().get();
        assertEquals(ChooseFriendActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesAreStoredSoTheListAndTheChatsFromTheNotificationAndTheRowShowThemOnce() throws Exception {
        ChooseFriendActivity friends = loggedIn("Cleo", "cleo@push.test");
        push = runPush();
        String dan = register("Dan", "dan@push.test");
        server.addFriendWithoutWelcomeMessage(dan, "cleo@push.test");
        Servers.waitFor(() -> "1".equals(unread(friends, "Dan")));

        server.sendMessage(dan, "cleo@push.test", "Hello Cleo");
        server.sendMessage(dan, "cleo@push.test", "Are you there?");
        Servers.waitFor(() -> "3".equals(unread(friends, "Dan")));
        assertEquals("Are you there?", ((TextView) row(friends, "Dan").findViewById(R.id.user_list_item_last_msg)).getText().toString());
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(2, db.getMesNotifCount());
        Notification n = notification();
        assertEquals("You have 3 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        FriendTalkActivity chat = (FriendTalkActivity) App.open(Robolectric.buildActivity(StartActivity.class, tap(n)).setup().get());
        assertEquals("dan@push.test", chat.getIntent().getStringExtra("email"));
        List<String> both = Arrays.asList("friend|Hello Cleo", "friend|Are you there?");
        Servers.waitFor(() -> ChatTest.messages(chat).size() >= 2);
        assertEquals(both, ChatTest.messages(chat));
        // A push for the open chat shows its message once.
        server.sendMessage(dan, "cleo@push.test", "Still there?");
        List<String> all = Arrays.asList("friend|Hello Cleo", "friend|Are you there?", "friend|Still there?");
        Servers.waitFor(() -> ChatTest.messages(chat).size() >= 3);
        assertEquals(all, ChatTest.messages(chat));
        // The open chat takes its friend's notifications away again.
        assertNull(notification());
        assertEquals(0, db.getAllNotifCount());
        assertEquals(all, ChatTest.messages(ChatTest.chat(friends, "dan@push.test")));
    }

    @Test
    public void notificationsTurnedOffInSettingsRemoveTheShownOneAndPostNoneUntilTurnedOn() throws Exception {
        ChooseFriendActivity friends = loggedIn("Eve", "eve@push.test");
        push = runPush();
        String fay = register("Fay", "fay@push.test");
        server.addFriendWithoutWelcomeMessage(fay, "eve@push.test");
        Servers.waitFor(() -> "1".equals(unread(friends, "Fay")));
        assertNotNull(notification());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View toggle = settings.findViewById(R.id.settings_texview_show_notification);
        toggle.performClick();
        updateNotif();
        assertNull(notification());
        server.sendMessage(fay, "eve@push.test", "Hi Eve");
        Servers.waitFor(() -> "2".equals(unread(friends, "Fay")));
        assertNull(notification());

        toggle.performClick();
        updateNotif();
        assertEquals("You have 2 new messages", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification().getSmallIcon().getResId());
    }

    @Test
    public void alarmsRestoreTheConnectionAndRepeatedStartsKeepOne() throws Exception {
        loggedIn("Gus", "gus@push.test");
        String uid = new DatabaseHandler(app).getUserDetails().get("uid");
        push = runPush();
        assertTrue(state().getBoolean("false", false));
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Android kills the service: it is still meant to run, so AlarmServiceState's alarm brings it back.
        push.destroy();
        onWorker();
        alarms().fireAlarm(alarm(AlarmServiceState.class));
        Servers.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        push = run(shadowOf(app).getNextStartedService());
        // AlarmProxy's keep-alive reaches the running service: still the one connection.
        alarms().fireAlarm(alarm(AlarmProxy.class));
        Servers.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals("scrbk.KEEP_ALIVE", keepAlive.getAction());
        push.get().onStartCommand(keepAlive, 0, 2);
        onWorker();

        String hal = register("Hal", "hal@push.test");
        server.addFriendWithoutWelcomeMessage(hal, "gus@push.test");
        server.sendMessage(hal, "gus@push.test", "One");
        server.sendMessage(hal, "gus@push.test", "Two");
        DatabaseHandler db = new DatabaseHandler(app);
        Servers.waitFor(() -> db.getMesNotifCount() >= 2);
        assertEquals(1, db.getFrNotifCount());
        assertEquals(2, db.getMesNotifCount());
        // A second client under the same id would have made the broker drop the first.
        Servers.start();
        String broker = new String(Files.readAllBytes(new File(Servers.data, "mosquitto.log").toPath()));
        assertFalse(broker.contains("Client scrbk" + uid + " already connected"));
    }

    @Test
    public void stopClearsTheStateAndTheAlarmsAndALateKeepAliveStaysStopped() throws Exception {
        loggedIn("Ivy", "ivy@push.test");
        push = runPush();

        PushService.actionStop(app);
        assertFalse(state().getBoolean("false", true));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, alarms().getScheduledAlarms().size());
        push.destroy();
        push = null;

        new AlarmProxy().onReceive(app, new Intent("scrbk.KEEP_ALIVE"));
        ServiceController<PushService> late = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(shadowOf(late.get()).isStoppedBySelf());
        late.destroy();
    }

    @Test
    public void signOutStatusReachesTheServerWithAndWithoutALiveConnection() throws Exception {
        loggedIn("Jon", "jon@push.test");
        String uid = new DatabaseHandler(app).getUserDetails().get("uid");
        push = runPush();
        assertEquals("1", status("jon@push.test"));

        PushService.publisToTopic("scrbk/status/" + uid, "3");
        Servers.waitFor(() -> "0".equals(status("jon@push.test")));

        // Sign-out stops the service at the same time: once it is gone, the publish makes its own short connection.
        PushService.actionStop(app);
        push.destroy();
        push = null;
        onWorker();
        server.loginUser("jon@push.test", "pw");
        assertEquals("1", status("jon@push.test"));
        PushService.publisToTopic("scrbk/status/" + uid, "3");
        Servers.waitFor(() -> "0".equals(status("jon@push.test")));
    }

    /** Logs in through the login screen and waits for the friends list's first sync (no friends yet). */
    private ChooseFriendActivity loggedIn(String name, String email) {
        ChooseFriendActivity friends = App.login(name, email, "pw");
        Servers.waitFor(() -> friends.findViewById(R.id.tv_no_friends).getVisibility() == View.VISIBLE);
        return friends;
    }

    private String register(String name, String email) throws Exception {
        return server.registerUser(name, email, "pw", "0600000").getString("uid");
    }

    /** Runs the push service the app asked Android to start (the first of its requests). */
    private ServiceController<PushService> runPush() {
        Intent start = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        return run(start);
    }

    /** Runs the service for the given start and returns once its client listens on scrbk/<uid>. */
    private ServiceController<PushService> run(Intent start) {
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        // Paho calls connectComplete on its own thread just after the connect, so the subscribe it queues may come
        // after a test's first push. Calling it here queues the same subscribe right behind the connect.
        service.get().connectComplete(false, WintuData.MQTT_BROKER);
        onWorker();
        return service;
    }

    /** Waits until the push service's worker thread has run what is queued on it (connect, subscribe, disconnect). */
    private static void onWorker() {
        try {
            Field field = PushService.class.getDeclaredField("sHandler");
            field.setAccessible(true);
            Handler worker = (Handler) field.get(null);
            AtomicBoolean done = new AtomicBoolean();
            if (worker != null && worker.post(() -> done.set(true))) Servers.waitFor(done::get);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private SharedPreferences state() {
        return app.getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        throw new AssertionError("no alarm for " + receiver);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1197);
    }

    /** The intent a tap on the notification sends. */
    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private String status(String email) {
        return server.getFriendStatus(email).optJSONObject("friend").optString("status");
    }

    /** Runs the notification update that Settings asked the push service for. */
    private void updateNotif() {
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("scrbk.UPDATE_NOTIF", update.getAction());
        push.get().onStartCommand(update, 0, 2);
    }

    /** The friends list's row for the named friend, as its adapter draws it; null when the friend isn't listed. */
    private static View row(ChooseFriendActivity friends, String name) {
        ListView list = friends.findViewById(R.id.l_list_choose);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    /** The unread count the friends list shows for the named friend: "0" when hidden, "" when the friend isn't listed. */
    private static String unread(ChooseFriendActivity friends, String name) {
        View row = row(friends, name);
        if (row == null) return "";
        TextView count = row.findViewById(R.id.user_list_item_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "0";
    }
}
