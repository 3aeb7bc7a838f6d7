/*
 * Shows the settings screen for the logged-in user and keeps four on/off flags in step across the
 * screen, the local database and the server. onCreate reads the stored user record and copies each
 * flag twice: into a field on this activity and into the matching static on WintuData. The
 * checkbox handlers then change only WintuData, except the notification toggle, which also writes
 * to the database at once. SaveChanges compares WintuData against the fields and queues one Change
 * task for each difference; every navigation path except the sound and feedback rows calls it
 * first. Sign-out queues SignOut after those tasks so LogOut runs last, and onResume refreshes the
 * status icon through GetFriendStatus.
 */
package com.ellenor.scrapbook;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.PushService;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.ellenor.scrapbook.library.WintuData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.mail.Message;
import javax.mail.Session;

import org.json.JSONObject;

public class SettingsActivity extends Activity {
    /**
     * marker is the text of the toast shown when setup in onCreate throws; email and name are
     * copied from the stored user record, and email fills the email box.
     */
    private String mes = "", marker = "", email = "", name = "";
    private Button btnHome;
    private EditText txtTitle, Dialog_edittext;
    private TextView bProfile, bSignout, bBack, bChangePass, bFeedback, bShowNotification, bVisibleForOtherUsers,
            bRememberPassword, bVibration, email_textview, ChangeBackground;
    private LinearLayout ChangeBackgroundLL, ChangeSoundLL;
    private View Dialog_layout;
    private Button Dialog_positive_button;
    private ProgressBar progressBar;
    /**
     * Values as last loaded from the database or accepted by the server. SaveChanges compares
     * WintuData against them, so they stay null when no user is logged in.
     */
    private Boolean notif, vibration, visible, save_pass;
    /**
     * Stored user record from DatabaseHandler.getUserDetails, keyed by column name ("uid",
     * "email", "password", the flags and "sound_file").
     */
    private HashMap<String, String> user;
    private UserFunctions userFunctions;
    private UtilityFunctions utilityFunctions;
    private DatabaseHandler db;
    private FrameLayout frmBottomFriends, frmBottomSettings, frmBottomMessages;
    private ImageView imgFriends, imgSettings, imgMessages, imgBack;
    private LayoutInflater inflater;
    private ActionBar bar;
    private MenuItem this_action_btn;
    private AlertDialog ad;
    private TextView tvName, tvEmail;
    private TextView txwSoundText, txwSoundLabel;
    /**
     * Field names read from server JSON replies: the numeric error code, its message, the friend
     * object and that object's status.
     */
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    private static String KEY_FRIEND = "friend";
    private static String KEY_STATUS = "status";
    private String my_sound_text = "";
    static Session session;
    static Message message;
    static Properties props;
    static String username = "feedback@mail.example", password = "YOUR_SMTP_PASSWORD", hostname = WintuData.SMTP_HOST, port = WintuData.SMTP_PORT,
            recipient = "recipient@mail.example";
    private TextView bBlockList;
    private String uid = "";
    /**
     * Outcomes of GetFriendStatus. They are compared with equals, so only their text matters.
     */
    private static String FRIEND_STATUS_ONLINE = "online", FRIEND_STATUS_OFFLINE = "offline",
            FRIEND_STATUS_UNKNOWN = "unknown";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_form_redizajn);

        // On Lollipop and later, setStatusBarColor takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent status flag cleared, so both
        // flags change before the colour is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        // Any exception during setup, such as a missing flag key whose null get result is then
        // dereferenced, skips the rest of setup and ends in the catch at the bottom.
        try {
            txtTitle = (EditText) findViewById(R.id.settings_form_login_email);
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.emaili, 0, 0, 0);

            bProfile = (TextView) findViewById(R.id.settings_texview_my_profile);
            bSignout = (TextView) findViewById(R.id.settings_texview_sign_out);
            bChangePass = (TextView) findViewById(R.id.settings_texview_change_password);
            bBlockList = (TextView) findViewById(R.id.settings_texview_block_list);
            bFeedback = (TextView) findViewById(R.id.settings_texview_send_feedback);
            bShowNotification = (TextView) findViewById(R.id.settings_texview_show_notification);
            bVisibleForOtherUsers = (TextView) findViewById(R.id.settings_texview_visible_for_other_users);
            bVibration = (TextView) findViewById(R.id.settings_texview_vibration);
            ChangeSoundLL = (LinearLayout) findViewById(R.id.settings_change_sound);
            txwSoundText = (TextView) findViewById(R.id.settings_texview_sound_text);
            txwSoundText.setText(WintuData.MY_SOUND_TEXT);
            txwSoundLabel = (TextView) findViewById(R.id.settings_texview_change_sound);

            ChangeBackgroundLL = (LinearLayout) findViewById(R.id.settings_change_background);
            ChangeBackground = (TextView) findViewById(R.id.settings_texview_change_background_image);
            // The background row is hidden at once, so its drawable and listener below have no
            // visible effect.
            ChangeBackgroundLL.setVisibility(View.GONE);

            bRememberPassword = (TextView) findViewById(R.id.settings_texview_remember_password);
            progressBar = (ProgressBar) findViewById(R.id.phonebok_progress_bar);
            imgBack = (ImageView) findViewById(R.id.settings_form_image_back);

            userFunctions = new UserFunctions(getApplicationContext());
            utilityFunctions = new UtilityFunctions();

            // When no user is logged in, none of the state below is loaded and no click listeners
            // are attached, so the screen shows only the bare views.
            if (userFunctions.isUserLoggedIn(getApplicationContext())) {
                String versionName = "";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The database handle is kept for later use by the notification toggle and LogOut.
                db = new DatabaseHandler(getApplicationContext());

                user = db.getUserDetails();
                // A flag reads true only when its stored value is exactly "1"; anything else, such
                // as "0" or "", reads false. The snapshot fields and WintuData start out equal, so
                // SaveChanges finds nothing to send until a toggle changes WintuData.
                if (user.containsKey("uid")) {
                    uid = user.get("uid");
                    visible = (user.get("visible").equals("1")) ? true : false;
                    WintuData.VISIBLE = (user.get("visible").equals("1")) ? true : false;
                    save_pass = (user.get("save_pass").equals("1")) ? true : false;
                    WintuData.SAVE_PASS = (user.get("save_pass").equals("1")) ? true : false;
                    notif = (user.get("notif").equals("1")) ? true : false;
                    WintuData.NOTIF = (user.get("notif").equals("1")) ? true : false;
                    vibration = (user.get("vibration").equals("1")) ? true : false;
                    WintuData.VIBRATION = (user.get("vibration").equals("1")) ? true : false;
                    email = user.get("email");
                    name = user.get("name");
                }
                // An empty stored sound_file keeps the current WintuData.MY_SOUND rather than
                // clearing it.
                if (user.containsKey("sound_file")) {
                    if (!user.get("sound_file").equals("")) {
                        WintuData.MY_SOUND = user.get("sound_file");
                    }
                }


                // Maps a sound code to its label, for example "s3" to "Disturbed surfaces". Any
                // code other than s1 to s10 gets the same label as "s8".
                switch (WintuData.MY_SOUND) {
                    case "s1":
                        my_sound_text = "Water sound";
                        break;
                    case "s2":
                        my_sound_text = "Clear and fast";
                        break;
                    case "s3":
                        my_sound_text = "Disturbed surfaces";
                        break;
                    case "s4":
                        my_sound_text = "Quick jump";
                        break;
                    case "s5":
                        my_sound_text = "Piano vibrations";
                        break;
                    case "s6":
                        my_sound_text = "Sound of metal";
                        break;
                    case "s7":
                        my_sound_text = "Going sound";
                        break;
                    case "s8":
                        my_sound_text = "Long eho";
                        break;
                    case "s9":
                        my_sound_text = "Small steps";
                        break;
                    case "s10":
                        my_sound_text = "Relaxing sounds";
                        break;
                    default:
                        my_sound_text = "Long eho";
                }

                // While SOUND_FLAG is 1, the label comes from WintuData.MY_SOUND_TEXT instead of
                // the name derived above. SaveChanges later sends MY_SOUND and resets the flag to
                // 0.
                if (WintuData.SOUND_FLAG == 1) {
                    txwSoundText.setText(WintuData.MY_SOUND_TEXT);
                } else {
                    txwSoundText.setText(my_sound_text);
                }

                // Each checkbox icon mirrors its WintuData flag: chk_box_new when set,
                // chk_box_prazan_new when clear. The toggle handlers below swap the icon and the
                // flag together.
                if (WintuData.SAVE_PASS) {
                    bRememberPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                } else {
                    bRememberPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                }

                if (WintuData.VISIBLE) {
                    bVisibleForOtherUsers.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                } else {
                    bVisibleForOtherUsers.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                }

                if (WintuData.NOTIF) {
                    bShowNotification.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                } else {
                    bShowNotification.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                }

                if (WintuData.VIBRATION) {
                    bVibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                } else {
                    bVibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                }

                // Every branch, including the default, shows the same background1 image.
                switch (WintuData.CHAT_BACKGROUND) {
                    case "0":
                        ChangeBackground.setCompoundDrawablesWithIntrinsicBounds(R.drawable.background1, 0, 0, 0);
                        break;
                    case "1":
                        ChangeBackground.setCompoundDrawablesWithIntrinsicBounds(R.drawable.background1, 0, 0, 0);
                        break;
                    default:
                        ChangeBackground.setCompoundDrawablesWithIntrinsicBounds(R.drawable.background1, 0, 0, 0);
                        break;
                }

                txtTitle.setText(email);
                // The profile, change-password and back handlers all run SaveChanges first. Its
                // tasks run in the background and go on after the next screen opens.
                bProfile.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            SaveChanges();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                bSignout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Pending settings are sent first, using the uid and password from user.
                        // Once they are done, SignOut runs LogOut, which signs out locally and
                        // wipes friends, messages and notifications.
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            SaveChanges();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        new SignOut().execute();
                    }
                });

                bChangePass.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            SaveChanges();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        // This path does not call finish, unlike the back handler, so this
                        // activity is not ended here.
                        Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                bBlockList.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            // Sets up the image loader with the default config only if nothing has
                            // set it up yet, before the block list screen opens.
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            if (!imageLoader.isInited()) {
                                UtilityFunctions.initImageLoaderLibraryDefaultConfig(getApplicationContext());
                            }
                            Intent intent = new Intent(getApplicationContext(), BlockedFriendsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // This toggle changes only WintuData.SAVE_PASS and the icon; the server and
                // database see the change on the next SaveChanges.
                bRememberPassword.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (WintuData.SAVE_PASS) {
                            bRememberPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                            WintuData.SAVE_PASS = false;
                        } else {
                            bRememberPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                            WintuData.SAVE_PASS = true;
                        }
                    }
                });

                bVisibleForOtherUsers.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (WintuData.VISIBLE) {
                            bVisibleForOtherUsers
                                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                            WintuData.VISIBLE = false;
                        } else {
                            bVisibleForOtherUsers.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new,
                                    0);
                            WintuData.VISIBLE = true;
                        }
                    }
                });

                bVibration.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (WintuData.VIBRATION) {
                            bVibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                            WintuData.VIBRATION = false;
                        } else {
                            bVibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                            WintuData.VIBRATION = true;
                        }
                    }
                });

                // Opening the sound picker does not call SaveChanges, so pending toggles stay in
                // WintuData until a later save path runs.
                ChangeSoundLL.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(getApplicationContext(), SoundsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                // The background row is hidden above, so this is not reachable from the UI
                ChangeBackgroundLL.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(getApplicationContext(), ChatBackgroundActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                // Saves changes, returns to ChooseFriendActivity with CLEAR_TOP, then finishes
                // this screen; the back key does the same.
                imgBack.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            SaveChanges();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

                // Unlike the other toggles, this one also persists at once. The notif snapshot
                // field is left unchanged, so SaveChanges still sends the new value to the server.
                // Toggling twice puts WintuData back in step with the snapshot, and then nothing
                // is sent.
                bShowNotification.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (WintuData.NOTIF) {
                            bShowNotification.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_prazan_new, 0);
                            WintuData.NOTIF = false;
                        } else {
                            bShowNotification.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chk_box_new, 0);
                            WintuData.NOTIF = true;
                        }
                        // Stores which notification icon to use under PREF_ICON in the
                        // DEBUG_PUSH_SERVICE preferences: ic_notification when notifications are
                        // on, ic_notification_1 when off.
                        SharedPreferences prefs = getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
                        Editor pere = prefs.edit();
                        if (WintuData.NOTIF) {
                            pere.putInt(
                                    "PREF_ICON",
                                    R.drawable.ic_notification);
                        } else {
                            pere.putInt(
                                    "PREF_ICON",
                                    R.drawable.ic_notification_1);
                        }
                        pere.commit();
                        // Writes the new value to the local user row before the push service is
                        // told to update.
                        db.updateUser("notif", WintuData.NOTIF ? "1" : "0", user.get("uid"));
                        PushService.actionUpdateNotif(getApplicationContext());
                    }
                });

                bFeedback.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(getApplicationContext(), SendFeedbackActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                setFontForControls();
            }
        } catch (Exception e) {
            // The toast shows marker's text, and the exception message is logged. A null message
            // is logged as "null" because of the appended empty string.
            Toast.makeText(SettingsActivity.this, marker, Toast.LENGTH_LONG).show();
            Log.d("SettingsActivity", e.getMessage() + "");
        }

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so the status icon is fetched again
        // after returning from another screen.
        new GetFriendStatus().execute();
    }

    private void setFontForControls() {
        // Loads the font from assets each time it is called. It is called only after a logged-in
        // setup completes.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "Roboto-Regular.ttf");
        bProfile.setTypeface(tf);
        bSignout.setTypeface(tf);
        bChangePass.setTypeface(tf);
        bFeedback.setTypeface(tf);
        bShowNotification.setTypeface(tf);
        bVisibleForOtherUsers.setTypeface(tf);
        bRememberPassword.setTypeface(tf);
        txwSoundText.setTypeface(tf);
        txwSoundLabel.setTypeface(tf);
        bVibration.setTypeface(tf);
        ChangeBackground.setTypeface(tf);
    }

    // Sends every changed setting to the server without waiting for the updates
    private void SaveChanges() throws InterruptedException, ExecutionException {
        // execute() queues the Change tasks on AsyncTask's serial executor, so they run one at a
        // time in the order below, off the UI thread, and go on after the caller has navigated.
        // A task queued after them (SignOut) runs only once they are done.
        try {
            // Example: VISIBLE was true at load and the user cleared it. WintuData.VISIBLE is
            // false and visible is true, so Change gets ("visible", "0"). If the server accepts
            // it, Change sets visible to false and a later save sends nothing. A null snapshot
            // throws on unboxing, and the empty catch then ends the method.
            if (WintuData.VISIBLE != visible) {
                String av = WintuData.VISIBLE ? "1" : "0";
                (new Change()).execute(new String[]{"visible", av});
            }
            if (WintuData.SAVE_PASS != save_pass) {
                String av = WintuData.SAVE_PASS ? "1" : "0";
                (new Change()).execute(new String[]{"save_pass", av});
            }
            if (WintuData.NOTIF != notif) {
                String av = WintuData.NOTIF ? "1" : "0";
                (new Change()).execute(new String[]{"notif", av});
            }
            if (WintuData.VIBRATION != vibration) {
                String av = WintuData.VIBRATION ? "1" : "0";
                (new Change()).execute(new String[]{"vibration", av});
            }
            // The flag is cleared before the task is queued, so a second save before the task
            // finishes does not send the sound again.
            if (WintuData.SOUND_FLAG == 1) {
                WintuData.SOUND_FLAG = 0;
                (new Change()).execute(new String[]{"sound_file", WintuData.MY_SOUND});
            }
            if (WintuData.BACKGROUND_FLAG == 1) {
                WintuData.BACKGROUND_FLAG = 0;
                (new Change()).execute(new String[]{"chat_background_image", WintuData.CHAT_BACKGROUND});
            }

        } catch (Exception e) {

        }
    }

    /**
     * Runs on the UI thread from SignOut.onPostExecute. Logout publishes the offline status in the
     * background while this method signs out locally, stops the push service and clears local
     * data.
     */
    private void LogOut() {
        (new Logout()).execute(new String[]{user.get("email"), user.get("password")});
        // Signs the user out locally through UserFunctions before the login screen starts.
        userFunctions.logoutUser(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(),
                LoginActivity.class);

        PushService.actionStop(getApplicationContext());

        // Uses the save_pass snapshot, which Change has already updated if the server accepted a
        // new value. Login details are kept only when remember-password is on.
        if (save_pass == false) {
            db.forgetLoginDetails(email);
        }

        // Friends, messages and notification rows are removed whether or not the password is
        // remembered.
        db.removeAllFriends();
        db.removeAllMessages();
        db.delAllNotif();

        utilityFunctions.removeAllNotificatonFromActionBar(getApplicationContext());

        // The progress bar shown by the sign-out handler is hidden before the login screen starts.
        // SignOut finishes this activity after LogOut returns.
        progressBar.setVisibility(View.GONE);
        startActivity(intent);
    }

    /**
     * Sends one setting to the server as a (name, value) pair. Only if the server replies with
     * error code 0 is the same pair written to the local user row and mirrored into the matching
     * snapshot field, or into WintuData.MY_SOUND for sound_file. Other names, such as
     * chat_background_image, update only the server and the database.
     */
    private class Change extends AsyncTask<String, Void, Void> {
        private ProgressDialog Dialog;
        // Each task keeps its own message: the next task may already be running before this
        // one's onPostExecute shows it.
        private String mes = "";

        @Override
        protected Void doInBackground(String... args) {
            mes = "";
            try {
                // Authenticates with the uid captured in onCreate and the password from the stored
                // user record.
                JSONObject json = userFunctions.updateUser(args[0], args[1], uid,
                        user.get("password"));
                // A missing reply (null) or a non-numeric error field throws too, and is
                // reported like a JSON failure.
                if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
                    mes = json.getString(KEY_ERROR_MSG);
                } else {
                    // The local row is updated only after the server accepts, so a rejected change
                    // leaves the database and the snapshot unchanged, and the next SaveChanges
                    // sends the change again.
                    db.updateUser(args[0], args[1], uid);
                    if (args[0] == "visible") {
                        visible = (args[1] == "1") ? true : false;
                    } else if (args[0] == "save_pass") {
                        save_pass = (args[1] == "1") ? true : false;
                    } else if (args[0] == "notif") {
                        notif = (args[1] == "1") ? true : false;
                    } else if (args[0] == "vibration") {
                        vibration = (args[1] == "1") ? true : false;
                    } else if (args[0] == "sound_file") {
                        WintuData.MY_SOUND = args[1];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mes = mes + "\n" + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a non-empty message, from a server error or a failed request, produces a toast.
            if (mes != "") {
                Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
            }
            mes = "";
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Queued after the Change tasks of SaveChanges on the same serial executor, so LogOut sees
     * the settings the server accepted, and the login screen opens after them.
     */
    private class SignOut extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LogOut();
            finish();
        }
    }

    /**
     * Publishes "3" to the user's status topic ("scrbk/status/" followed by the uid) on a
     * background thread. A failed publish is only logged.
     */
    private class Logout extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            try {
                PushService.publisToTopic("scrbk/status/" + user.get("uid"), "3");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Shows the online state reported for the stored user's email as one of three icons. A missing
     * network, a non-zero error code or an unrecognised status code all leave the status
     * "unknown".
     */
    private class GetFriendStatus extends AsyncTask<Void, Void, Void> {
        private String status = FRIEND_STATUS_UNKNOWN;
        private boolean error = false;
        private ImageView friendStatusImage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The image is looked up here, on the UI thread, before the background work starts.
            friendStatusImage = (ImageView) findViewById(R.id.settings_status_image);
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // With no connected network, no request is made and the status stays unknown.
                if (!getConnectionState()) {
                    status = FRIEND_STATUS_UNKNOWN;
                } else {
                    // When onCreate skipped setup because no user was logged in, the helpers and
                    // the user record are created here.
                    if (userFunctions == null) {
                        userFunctions = new UserFunctions(getApplicationContext());
                    }
                    if (user == null) {
                        if (db == null) {
                            db = new DatabaseHandler(getApplicationContext());
                        }
                        user = db.getUserDetails();
                    }
                    // The query uses the current user's own email, so the icon shows this user's
                    // status.
                    JSONObject json = userFunctions.getFriendStatus(user.get("email"));

                    // A non-zero error code only sets the error field. The status stays unknown,
                    // and the icon shows "unknown".
                    if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
                        error = true;
                    } else {
                        JSONObject json_friend = json.getJSONObject(KEY_FRIEND);

                        /* GET STATUS */
                        String f_status = json_friend.getString(KEY_STATUS);

                        // "0" maps to offline and "1" maps to online; any other value maps to
                        // unknown.
                        if (f_status.equals("0")) {
                            status = FRIEND_STATUS_OFFLINE;
                        } else if (f_status.equals("1")) {
                            status = FRIEND_STATUS_ONLINE;
                        } else {
                            status = FRIEND_STATUS_UNKNOWN;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Runs on the UI thread and swaps the icon. Any failure, such as a missing view,
                // is logged and the old icon stays.
                if (status.equals(FRIEND_STATUS_ONLINE)) {
                    friendStatusImage.setBackgroundResource(R.drawable.online);
                } else if (status.equals(FRIEND_STATUS_OFFLINE)) {
                    friendStatusImage.setBackgroundResource(R.drawable.offline);
                } else {
                    friendStatusImage.setBackgroundResource(R.drawable.unknown);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when an active network exists and reports itself connected. A null
         * manager or any other exception gives false.
         */
        private boolean getConnectionState() {
            boolean retVal = false;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retVal;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event counts, not the repeats from holding the key, so the save
        // and navigation run once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            try {
                SaveChanges();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Returning true consumes the key, so the default back behaviour does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
