package com.ellenor.scrapbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ellenor.scrapbook.library.UserFunctions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives the app's own screens for the tests: a user registered on the stand-in, logged in through LoginActivity. */
public final class App {

    /** Robolectric's MediaPlayer only plays sources it knows: make every sound the app names playable. */
    public static void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Registers the user on the server (if new) and logs in on the login screen; returns the friends list it opens. */
    public static ChooseFriendActivity login(String name, String email, String password) {
        sounds();
        new UserFunctions(RuntimeEnvironment.getApplication()).registerUser(name, email, password, "0600000");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_new)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_new)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Servers.waitFor(login::isFinishing);
        return (ChooseFriendActivity) open(login);
    }

    /** Builds and shows the next screen that the given screen started. */
    public static Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The uid the server gave the logged-in user. */
    public static String uid(String email, String password) throws Exception {
        return new UserFunctions(RuntimeEnvironment.getApplication()).loginUser(email, password).getString("uid");
    }
}
