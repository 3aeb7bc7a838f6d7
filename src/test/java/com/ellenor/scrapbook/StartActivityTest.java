/*
 * Checks what StartActivity and the boot broadcast do depending on whether a user is stored. With
 * a login the launcher finishes into the friends list and starts PushService, and boot starts
 * PushService with the stored uid. Logged out, boot opens the start screen in a new task and
 * starts no service. Started services and activities are cleared first so each assertion sees only
 * what the launch or broadcast started.
 */
package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher with a session (the fresh install is StartAppTest's) and the boot receiver. The notification taps
 * are in PushTest, from the notification the push service posts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTheFriendsListAndStartsThePushServiceForALoggedInUser() {
        App.login("Kim", "kim@start.test", "pw");
        // Clearing here ensures the service checked below was started by the launcher, not by
        // logging in.
        shadowOf(app).clearStartedServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(ChooseFriendActivity.class, App.open(start).getClass());
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsThePushServiceWithTheStoredUser() {
        App.login("Lou", "lou@start.test", "pw");
        SharedPreferences push = app.getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
        // The push preferences are wiped so the noDeviceID read below can only come from the boot
        // receiver.
        push.edit().clear().commit();
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // The device id saved for the push service is the stored user's uid.
        assertEquals(new DatabaseHandler(app).getUserDetails().get("uid"), push.getString("noDeviceID", null));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootOpensTheStartScreenWhenLoggedOut() {
        // Robolectric gives each test a fresh app, so no user is stored here.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        // A receiver has no activity task of its own, so the start intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
