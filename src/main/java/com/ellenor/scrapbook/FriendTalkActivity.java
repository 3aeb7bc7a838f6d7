package com.ellenor.scrapbook;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.AttachmentType;
import com.ellenor.scrapbook.library.ChatAdapterData;
import com.ellenor.scrapbook.library.ChatListAdapter;
import com.ellenor.scrapbook.library.ComeFrom;
import com.ellenor.scrapbook.library.Contact;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.PickerBuilder;
import com.ellenor.scrapbook.library.PushService;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.ellenor.scrapbook.library.WintuData;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two emojicon callbacks so that the EmojiconsFragment placed into rl_emojicons by
 * setEmojiconFragment types into, and deletes from, the newMessage field.
 */
public class FriendTalkActivity extends FragmentActivity implements
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * Attachment-panel buttons. AudioStart hides them as a group, and AudioStop and the
	 * recording-cancel handler show them again, so a new panel button has to be added to all three
	 * places.
	 */
	private ImageView btnSmajli, bSendMessage,meni_btn,bAddAttachment,
			btnCamera,btnContact,btnGallery,btnLocation,btnVideo;
    private ImageView bBack;
    private ImageView Recording;
	private TextView tvName,tw_cancel;
    private TextView rec_time;
	private TextView friendStatus;
	private EmojiconEditText newMessage;
	/**
	 * email is the friend's key, passed to the database, server and notification calls. name is
	 * the friend's display name looked up from it. mes is one error-message slot shared by
	 * SendMessage, SendFile, RemoveMessage and RefreshInBack, each writing it in the background
	 * and toasting it afterwards.
	 */
	private String email = "",avatarColor,name = null, mes = "";
	private HashMap<String, String> user;
	private String MIDList[];
	private TimerTask update = null;
	/**
	 * Set true in RefreshInBack.onPreExecute and back to false at the end of its onPostExecute.
	 * Every place that starts a RefreshInBack checks it first, and onPause and onDestroy cancel
	 * run only while it is true.
	 */
	private boolean running = false;
	/**
	 * The most recently started RefreshInBack, kept so onPause and onDestroy can cancel it.
	 */
	private AsyncTask<Boolean, Void, Void> run;
	/**
	 * Rows read from the database for this chat. Each row is a String array of sender, time, text
	 * and message id, in that order, as the rebuilding loops read them.
	 */
	private List<String[]> messagesList = new ArrayList<String[]>();
	private ListView mList;
	private UserFunctions userFunctions;
	private UtilityFunctions utilityFunctions;
	private DatabaseHandler db = null;
	private ChatAdapterData adapterData;
	private ChatListAdapter adapter;
	private RelativeLayout rlEmotions,rlInner,rlAttachmentPanel,rlProgressbar;
	private ProgressBar progresbar;
	/**
	 * meniActive records whether meni_btn opened the overflow menu. keybordActive is recomputed by
	 * the global layout listener in onCreate and read before showing the emoji panel, starting a
	 * recording or re-showing the keyboard.
	 */
	private boolean meniActive = false,keybordActive = false;
    /**
     * Captured on long press. mMsgFirstPosition is the list's first visible row at that moment,
     * and RemoveMessage scrolls back to it after a delete.
     */
    private int mMsgPosition,mMsgFirstPosition;
	/**
	 * popup is the overflow menu built from chat_activity_menu. popup_msg is the per-message
	 * action box, shown above popup_msg_tr, a full-screen background whose touch closes both.
	 */
	PopupWindow popup,popup_msg,popup_msg_tr,popup_msg_friend;
	private LinearLayout view_ll,view_msg_me,view_msg_background;
	/**
	 * Details of the message last long-pressed. clipboardText feeds the copy and share actions.
	 * mMsgId and mWhoDeletedMsg feed the delete action, where "2" marks a message sent by this
	 * user and "3" one received from the friend.
	 */
	private String clipboardText = "",mMsgId,mWhoDeletedMsg;
	private TextView progressInPercentage;
	/**
	 * Scroll state handed in by the starting intent: the first visible position and its pixel
	 * offset from the top. Each list rebuild reapplies them when either is non-zero.
	 */
	private int listview_first_visible_position = 0,listview_top_position = 0;
	/**
	 * Read from the ComeFrom.ACTIVITY extra. When it equals ComeFrom.DELETE_MESSAGES_ACTIVITY,
	 * onResume refreshes from the server instead of only from the database.
	 */
	private int comeFromActivity;
	private BroadcastReceiver mReceiver;
	/**
	 * elapsedRealtime of the last accepted send tap, used to drop taps that arrive within 1000 ms
	 * of it.
	 */
	private long mSendMessageLastClickTime = 0;
  	private ProgressDialog ProgressDialog;
    /**
     * Plays the short incoming and outgoing sounds through playFile. It is separate from mp, which
     * plays audio attachments, so playFile never touches an attachment that is playing.
     */
    private MediaPlayer player;
    /**
     * Main-thread Handler on which FriendStatusHandler reposts itself.
     */
    private Handler handler = new Handler();
    /**
     * FRNOTIF_ID is cancelled in onCreate once no friend notifications remain. GLOBAL_NOTIF_ID is
     * the single ongoing summary notification that notificationProcessing posts or cancels.
     */
    private static final int NOTIF_ID = 1195, FRNOTIF_ID = 1196, GLOBAL_NOTIF_ID = 1197;
    /**
     * Delay in milliseconds between friend status checks, so 30000 polls every 30 seconds.
     */
    private static int FRIEND_STATUS_CHECK_INTERVAL = 30000;
    /**
     * The three strings GetFriendStatus writes to the friendStatus label.
     */
    private static String FRIEND_STATUS_ONLINE = "online";
    private static String FRIEND_STATUS_OFFLINE = "offline";
    private static String FRIEND_STATUS_UNKNOWN = "unknown";
    /**
     * Notification channel id used on Android O and newer when notificationProcessing builds the
     * summary notification.
     */
    private static String CHANNEL_ID = "WINTU CHANNEL";
    
    // JSON Node names
    private static String KEY_ERROR = "error";
    /**
     * Keys read from the server JSON replies. "error" holds a number parsed with Integer.parseInt,
     * where 0 means success; when it is non-zero, "error_msg" holds the text shown in a toast.
     */
    private static String KEY_ERROR_MSG = "error_msg";
    /**
     * KEY_FRIEND and KEY_STATUS locate the status value inside the friend-status reply read by
     * GetFriendStatus.
     */
    private static String KEY_FRIEND = "friend";
    private static String KEY_STATUS = "status";
    /**
     * The activity codes (51, 52, 53, 2017, 2018 and 2019) go to startActivityForResult and are
     * routed in onActivityResult. The permission codes (2001 to 2007) go to requestPermissions and
     * are routed in onRequestPermissionsResult. Each code must stay unique so a result reaches the
     * right branch.
     */
    private static final int GALLERY_IMAGE_SELECT = 51,
                             CAMERA_IMAGE_SELECT = 52,
                             SHOW_MAP = 53,
                             VIDEO_SELECT = 2018,
                             CONTACT_SELECT = 2017,
                             AUDIO_SELECT = 2019,
                             PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2000, //dummy, not used
                             PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CAMERA = 2001,
                             PERMISSIONS_REQ_READ_EXT_STORAGE_BY_GALLERY = 2002,
                             PERMISSIONS_REQ_READ_EXT_STORAGE_BY_AUDIO = 2003,
                             PERMISSIONS_REQ_READ_EXT_STORAGE_BY_VIDEO = 2004,
                             PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CONTACT = 2005,
                             PERMISSIONS_GET_LOCATION = 2007,
                             REQUEST_RECORD_AUDIO_PERMISSION = 2006;

    /**
     * Latest SendFile task. onKeyDown and onDestroy cancel it while it is still running.
     */
    private SendFile sendFile;

    /**
     * Latest UploadFile task. onKeyDown cancels it whatever its status; onDestroy cancels it only
     * while it is running.
     */
    private UploadFile uploadFile;

    /**
     * Path of the voice-note file, set in onCreate to winturecord.3gp in the external cache
     * directory. Every recording overwrites it and AudioStop uploads it. Being static, it is
     * shared by all instances of the screen.
     */
    private static String mFileName = null;

    /**
     * Puts the shared playback state back to idle. The -1000 positions are negative, so the next
     * tap on an audio row counts as a fresh start and does not try to redraw a previous row.
     */
    public void ResetWintuDataAudio()
    {
        WintuData.AUDIO_PLAY_STATE = "STOPED";
        WintuData.PREVIOUS_AUDIO_POSITION = -1000;
        WintuData.CURRENT_AUDIO_POSITION = -1000;
        WintuData.AudioPlayPosition = -10;

    }

    /**
     * Stops every media activity this screen owns: the playback countdown, the attachment player
     * and the voice recorder. It is called before leaving the screen or opening another one.
     */
    public void StopServices()
    {
        cancelTimer();
        StopPlaying();
        StopRecording();
    }

    /**
     * Redraws one row as playing, with its duration reset to "0:00" and the stop icon. ListView
     * holds views only for visible rows, so the adapter position is turned into a child index:
     * with first visible position 10, position 13 is child 3, while position 8 gives -2 and the
     * method returns without drawing.
     */
    private void updateViewAtStart(final int position){
        final ListView listView = mList;
        int firstPosition = listView.getFirstVisiblePosition();

        int wantedChild = position - firstPosition;
        if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
            return;
        }

        View wantedView = listView.getChildAt(wantedChild);

        TextView duration = (TextView) wantedView.findViewById(R.id.audio_duration);
        duration.setText("0:00");
        wantedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (wantedView == null) {
            return;
        }
        ImageView imgPlay = (ImageView) wantedView.findViewById(R.id.audio_play);
        imgPlay.setImageResource(R.drawable.audio_stop);
    }

    /**
     * Same position-to-child lookup as updateViewAtStart, but it writes the given elapsed text and
     * the play icon.
     */
    private void updateViewAtMidTime(final int position, String dur){
        final ListView listView = mList;
        int firstPosition = listView.getFirstVisiblePosition();

        int wantedChild = position - firstPosition;
        if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
            return;
        }

        View wantedView = listView.getChildAt(wantedChild);

        TextView duration = (TextView) wantedView.findViewById(R.id.audio_duration);
        duration.setText(dur);
        wantedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (wantedView == null) {
            return;
        }
        ImageView imgPlay = (ImageView) wantedView.findViewById(R.id.audio_play);
        imgPlay.setImageResource(R.drawable.audio_play);
    }

    /**
     * Same lookup, but it shows the final time held in WintuData.AUDIO_PLAY_TIME with the play
     * icon. The countdown's onFinish calls it.
     */
    private void updateViewAtStop(final int position){
        final ListView listView = mList;
        int firstPosition = listView.getFirstVisiblePosition();

        int wantedChild = position - firstPosition;
        if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
            return;
        }

        View wantedView = listView.getChildAt(wantedChild);

        TextView duration = (TextView) wantedView.findViewById(R.id.audio_duration);
        duration.setText(WintuData.AUDIO_PLAY_TIME);
        wantedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (wantedView == null) {
            return;
        }
        ImageView imgPlay = (ImageView) wantedView.findViewById(R.id.audio_play);
        imgPlay.setImageResource(R.drawable.audio_play);
    }

    /**
     * Shared form of the three helpers. It writes dur into the row's duration label and picks the
     * icon from act: "start" gives the stop icon while playing, "stop" gives the play icon, and
     * any other act changes only the text. Rows scrolled off screen are skipped.
     */
    private void updateView(String act, final int position, String dur)
    {
        final ListView listView = mList;
        int firstPosition = listView.getFirstVisiblePosition();

        int wantedChild = position - firstPosition;
        if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
            return;
        }

        View wantedView = listView.getChildAt(wantedChild);

        TextView duration = (TextView) wantedView.findViewById(R.id.audio_duration);
        duration.setText(dur);
        wantedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (wantedView == null) {
            return;
        }
        ImageView imgPlay = (ImageView) wantedView.findViewById(R.id.audio_play);

        switch (act){
            case "start":
                imgPlay.setImageResource(R.drawable.audio_stop);
                break;
            case "stop":
                imgPlay.setImageResource(R.drawable.audio_play);
                break;
            default: break;
        }
    }

    /**
     * mp plays audio attachments and is rebuilt for each one. mRecorder exists only while a voice
     * note is being recorded.
     */
    private MediaPlayer mp = null;
    private MediaRecorder mRecorder = null;

    /**
     * Releases any previous player before creating a new one, so only one attachment plays at a
     * time. prepare() blocks until the source is ready, which for a server URL means a network
     * wait on the calling thread. Exceptions are printed and leave a player that never started,
     * while the caller's countdown still runs.
     */
    public void StartPlaying(String audioFile) {

        if (mp == null) {
            mp = new MediaPlayer();
        }else{
            mp.release();
            mp = new MediaPlayer();
        }

        try {
            mp.setDataSource(audioFile);
            mp.prepare();
            mp.start();

        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Stops and releases the attachment player, then clears mp so the next StartPlaying builds a
     * fresh one. With no player it does nothing.
     */
    public void StopPlaying() {
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * MediaRecorder needs its setters in this order: audio source, then output format, then file
     * and encoder, then prepare and start. The output is a 3GP file with AMR narrow-band audio at
     * mFileName.
     */
    private void StartRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
        }

        mRecorder.start();

    }

    /**
     * Does nothing when no recording is active, so StopServices, back navigation and the cancel
     * link can call it unconditionally.
     */
    private void StopRecording() {

        if(mRecorder != null)
        {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

        }


    }

    /**
     * Releases the recorder when the screen leaves the foreground, without stopping it first.
     * mRecorder is cleared, so a later StopRecording does nothing.
     */
    public void onStop() {
        super.onStop();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

    }

    /**
     * recTimer and task drive the on-screen recording clock kept in min and sec. checkCounter
     * counts elapsed playback seconds for the countdown. mina and seca are the counters fTimer
     * advances.
     */
    Timer recTimer;
    TimerTask task;
    int checkCounter = 0,min = 0,sec = 0, mina = 0,seca = 0;

    /**
     * Starts the recording clock: a Timer fires every 1000 ms starting at 0 ms, and each tick hops
     * to the UI thread because the Timer thread must not touch views. The text is written before
     * the counters advance, so the first tick shows "00:00". With min 1 and sec 5 the label reads
     * "01:05", and after sec 59 is shown the next tick resets sec to 0 and adds a minute.
     */
    public void startTimerRec(){
        recTimer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                FriendTalkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = (TextView) findViewById(R.id.rectime);

                        if(sec<10)
                        {
                            if(min<10) {
                                tv.setText("0" + min + ":" + "0" + sec);
                            }
                            else
                            {
                                tv.setText("" + min + ":" + "0" + sec);
                            }
                        }
                        else
                        {
                            if(min<10) {
                                tv.setText("0" + min + ":" + sec);
                            }
                            else
                            {
                                tv.setText("" + min + ":" + sec);
                            }
                        }

                        if (sec <= 58) {
                            sec++;
                        } else {
                            sec = 0;
                            min++;
                        }
                    }
                });
            }
        };
        recTimer.scheduleAtFixedRate(task,0,1000);
    }

    /**
     * Writes mina:seca into WintuData.AUDIO_PLAY_TIME, padding seconds to two digits but not
     * minutes, so mina 2 and seca 7 give "2:07". It then advances seca, rolling into mina after
     * 59.
     */
    public void fTimer(){

        if(seca<10)
        {
            if(mina<10) {
                WintuData.AUDIO_PLAY_TIME = "" + mina + ":" + "0" + seca;
            }
            else
            {
                WintuData.AUDIO_PLAY_TIME = "" + mina + ":" + "0" + seca;
            }
        }
        else
        {
            if(mina<10) {
                WintuData.AUDIO_PLAY_TIME = "" + mina + ":" + seca;
            }
            else
            {
                WintuData.AUDIO_PLAY_TIME = "" + mina + ":" + seca;
            }
        }

        if (seca <= 58) {
            seca++;
        } else {
            seca = 0;
            mina++;
        }
    }

    CountDownTimer cTimer = null;

    //start timer function
    public void startTimer(long dur) {

        cTimer = new CountDownTimer(dur, 1000) {

            public void onTick(long millisUntilFinished) {
                // Hands the adapter the current play position and its item count on every tick,
                // before the row is redrawn.
                adapter.SetAudioPlayState(WintuData.CURRENT_AUDIO_POSITION,adapter.getCount());

                int mins = checkCounter / 60;
                int secs = checkCounter % 60;
                WintuData.AUDIO_PLAY_TIME = String.format("%d:%02d", mins, secs);
                updateView("start", WintuData.CURRENT_AUDIO_POSITION, WintuData.AUDIO_PLAY_TIME);
                checkCounter++;
            }

            // When the countdown ends on its own, the adapter's play state is reset and the final
            // elapsed time is written and drawn with the play icon. The shared state then becomes
            // "STOPED" and all counters return to 0 before the player is released.
            public void onFinish() {

                adapter.ResetAudioPlayState(adapter.getCount());

                int mins = checkCounter / 60;
                int secs = checkCounter % 60;

                WintuData.AUDIO_PLAY_TIME = String.format("%d:%02d", mins, secs);
                updateViewAtStop(WintuData.CURRENT_AUDIO_POSITION);

                WintuData.AUDIO_PLAY_STATE = "STOPED";
                mina = 0;
                seca = 0;
                checkCounter = 0;
                StopPlaying();

            }
        }.start();


    }


    //cancel timer
    public void cancelTimer() {
        // Only stops the countdown; callers that restart playback reset checkCounter, mina and
        // seca themselves.
        if(cTimer!=null) {
            cTimer.cancel();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try
        {
            Log.d("FriendTalkActivity", "onNewIntent");
            super.onNewIntent(intent);
			db = new DatabaseHandler(getApplicationContext());
            setIntent(intent);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                email = extras.getString("email");
            }

            setTitle(email);

            messagesList = new ArrayList<String[]>();
            name = db.getFriendName(email);
            tvName.setText(name);
            ProgressDialog = android.app.ProgressDialog.show(this, "", "Loading...", true);
            ProgressDialog.setCancelable(true);
            ProgressDialog.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sendError(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCameraIntent();
                }
                break;
            }
            case PERMISSIONS_REQ_READ_EXT_STORAGE_BY_GALLERY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showGalleryIntent();
                }
                break;
            }
            case PERMISSIONS_REQ_READ_EXT_STORAGE_BY_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAudioIntent();
                }
                break;
            }
            case PERMISSIONS_REQ_READ_EXT_STORAGE_BY_VIDEO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showVideoIntent();
                }
                break;
            }
            case PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CONTACT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhonebookStart();
                }
                break;
            }
            case REQUEST_RECORD_AUDIO_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AudioStart();
                }
                break;
            // After location permission, WintuData.NEW_MAP picks the map mode. A value of 1 means
            // a new location is being chosen, and -100 stands for no list position. Any other
            // value reopens the location stored at WintuData.POSITION_OF_MAP_IN_CHATLIST.
            case PERMISSIONS_GET_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(WintuData.NEW_MAP == 1) {
                        showLocation(WintuData.NEW_MAP, -100);
                    }
                    else
                    {
                        showLocation(WintuData.NEW_MAP, WintuData.POSITION_OF_MAP_IN_CHATLIST);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        String locationVar = "";

        switch (requestCode) {

            case SHOW_MAP:
                try
                {
                    if(resultCode == RESULT_OK)
                    {
                        locationVar =  data.getStringExtra("loc");
                        sendFile = new SendFile();
                        sendFile.execute(locationVar, "location");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case GALLERY_IMAGE_SELECT:
                try {
                    if (resultCode == RESULT_OK) {
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            String selectedImagePath = getRealPathFromURI(selectedImage);
                            uploadFile = new UploadFile();
                            // UploadFile reads its parameters by position: file path, the
                            // file_type sent to the server, the MIME type, and the user's uid.
                            uploadFile.execute(selectedImagePath, "image", "image/jpeg", user.get("uid"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case CAMERA_IMAGE_SELECT:
                break;
            case CONTACT_SELECT:
                try {
                    if (resultCode == RESULT_OK) {
                        String info = "";

                        // Builds the contact message from the static Contact fields, joined by
                        // <br> so Html rendering in the list puts name, phones and emails on
                        // separate lines. SendFile then sends it as a "contact" attachment with no
                        // upload step.
                        info = Contact.name + "<br>" + Contact.strPhones + "<br>" + Contact.strEmails;
                        sendFile = new SendFile();
                        sendFile.execute(info, "contact");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VIDEO_SELECT:
                try {
                    if (resultCode == RESULT_OK) {
                        Uri selectedVideo = data.getData();
                        if (selectedVideo != null) {
                            String selectedVideoPath = getRealPathFromURI(selectedVideo);
                            uploadFile = new UploadFile();
                            uploadFile.execute(selectedVideoPath, "video", "video/mp4",  user.get("uid"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AUDIO_SELECT:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedAudio = data.getData();
                        if (selectedAudio != null) {

                            String selectedAudioPath = getRealPathFromURI(selectedAudio);
                            uploadFile = new UploadFile();
                            uploadFile.execute(selectedAudioPath, "audio", "audio/mp3", user.get("uid"));
                            Toast.makeText(getApplicationContext(),selectedAudioPath,Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    /**
     * Reads the size column for a content URI and returns 0 when the query, the row or the column
     * lookup fails.
     */
    private long getFileSize(Uri fileReference) {
        long ret = 0;
        try {
            Cursor returnCursor = getContentResolver().query(fileReference, null, null, null, null);
            returnCursor.moveToFirst();
            ret = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
            returnCursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, because UploadFile
     * uploads a File. The cursor is closed in finally. Any failure, such as a null cursor,
     * propagates to onActivityResult, which catches it.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Log.d("FriendTalkActivity", "onBackPresed");
        StopPlaying();
        StopRecording();
        cancelTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		try
		{
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // An empty VmPolicy.Builder builds a policy with no detections, so this replaces any
            // VM policy with one that checks nothing.
            StrictMode.setVmPolicy(builder.build());

            // getExternalCacheDir can return null when external storage is unavailable. That
            // throws here and skips the rest of onCreate through the outer catch.
            mFileName = getExternalCacheDir().getAbsolutePath();
            mFileName += "/winturecord.3gp";

            Log.d("FriendTalkActivity", "onCreate");
          	long start = System.currentTimeMillis();
			super.onCreate(savedInstanceState);
    		setContentView(R.layout.friendtalk_redizajn);

            // On Lollipop and later, status-bar translucency is turned off and the window draws
            // the bar in color_status_bar. changeActionBarColor later switches between this colour
            // and a darker one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
            }

            RelativeLayout homeRel = (RelativeLayout)findViewById(R.id.home_root);

            // Every value of WintuData.CHAT_BACKGROUND, "0" or any other, gets background1.
            switch (WintuData.CHAT_BACKGROUND)
            {
                case "0":
                    homeRel.setBackgroundResource(R.drawable.background1);
                    break;
                default:
                    homeRel.setBackgroundResource(R.drawable.background1);
                    break;
            }

			userFunctions = new UserFunctions(getApplicationContext());
			utilityFunctions = new UtilityFunctions();

			// ImageLoader is a process-wide singleton, so it is configured here only if nothing
			// has initialised it yet.
			if (!ImageLoader.getInstance().isInited()) {
				UtilityFunctions.initImageLoaderLibraryDefaultConfig(getApplicationContext());
			}

			if (userFunctions.isUserLoggedIn(getApplicationContext())) {
				db = new DatabaseHandler(getApplicationContext());
				// user holds the logged-in account. This class reads the keys uid, email and name
				// from it.
				user = db.getUserDetails();

                newMessage = (EmojiconEditText) findViewById(R.id.new_message_emoji);
            	Bundle extras = getIntent().getExtras();
            	if (extras != null) {
            		email = extras.getString("email");
                   	// Clears this friend's message notifications, then sets the launcher badge to
                   	// the remaining count, or removes the badge when the count is 0.
                   	db.delMesNotif(email);
            		int brojNaNotifikacijiBezovoeMessage = db.getAllNotifCount();
            		if (brojNaNotifikacijiBezovoeMessage == 0)
            			ShortcutBadger.removeCount(getApplicationContext());
            		else
            			ShortcutBadger.applyCount(getApplicationContext(), brojNaNotifikacijiBezovoeMessage);
                    // Uses the avatar colour passed in, or the first entry of
                    // UtilityFunctions.avatarColors when the extra is absent. A friend image path
                    // found during a refresh overrides it.
                    if(extras.getString("avatar_color") != null) {
                        avatarColor = extras.getString("avatar_color");
                    }
                    else
                    {
                        avatarColor = UtilityFunctions.avatarColors[0];
                    }
                    // getInt returns 0 for a missing key, and 0 for both values means no scroll
                    // restore.
                    listview_first_visible_position = extras.getInt("listview_first_visible_position");
                    listview_top_position = extras.getInt("listview_top_value");
                    comeFromActivity = extras.getInt(ComeFrom.ACTIVITY, ComeFrom.DEFAULT_VALUE);
	            }
	            db.delFrNotif(email);
	            // Notifikacijata za otvoren chat da ne pishuva
	            if(db.getFrNotifCount() == 0)
	            {
	            	// The friend notification is cancelled only when the database holds no friend
	            	// notifications at all, so entries for other friends keep it visible.
	            	NotificationManager nmgr =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            	nmgr.cancel(FRNOTIF_ID);
	            }

	            name = db.getFriendName(email);
	            // Starts the push service when its preference flag is not set.
	            checkPushServiceState();
    			btnSmajli = (ImageView) findViewById(R.id.attachment_panel_smajli);
                Recording = (ImageView) findViewById(R.id.rec);
                rec_time = (TextView) findViewById(R.id.rectime);
    			mList = (ListView) findViewById(R.id.l_messages);
    			// ALWAYS_SCROLL makes the list jump to rows added at the bottom, and stacking from
    			// the bottom keeps a short conversation next to the input bar.
    			mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                mList.setStackFromBottom(true);
    			progresbar = (ProgressBar)findViewById(R.id.message_activity_pb);
                tw_cancel = (TextView)findViewById(R.id.cancel_recording);
    			bSendMessage = (ImageView) findViewById(R.id.img_send_message);
    			bAddAttachment = (ImageView) findViewById(R.id.img_attachment);

                bBack = (ImageView) findViewById(R.id.ab_arrow_back);
    			tvName = (TextView) findViewById(R.id.ab_name);

    			tvName.setText(name);
    			friendStatus = (TextView) findViewById(R.id.message_aktivity_friend_status);
    			progressInPercentage = (TextView) findViewById(R.id.message_activity_percentage_progress);

    			rlProgressbar = (RelativeLayout) findViewById(R.id.message_activity_rl_progressbar);
                btnCamera = (ImageView) findViewById(R.id.attachment_panel_camera);
                btnGallery = (ImageView) findViewById(R.id.attachment_panel_gallery);
                btnVideo = (ImageView) findViewById(R.id.attachment_panel_video);
                btnLocation = (ImageView) findViewById(R.id.attachment_panel_location);
                btnContact = (ImageView) findViewById(R.id.attachment_panel_contact);
    			rlEmotions = (RelativeLayout) findViewById(R.id.rl_emojicons);
                rlInner = (RelativeLayout) findViewById(R.id.InnerRelativeLayout);
    			rlAttachmentPanel = (RelativeLayout) findViewById(R.id.attchment_container);
    			final View activityRootView = findViewById(R.id.home_root);
    			meni_btn = (ImageView) findViewById(R.id.meni_icon);

    			// The three popups are inflated once here. loadListenersForUI binds actions to
    			// children of these layouts by index, so reordering children in chat_activity_menu
    			// or selected_message_details_popup changes which action a view triggers.
    			view_ll = (LinearLayout)getLayoutInflater().inflate(R.layout.chat_activity_menu, null);
    			popup = new PopupWindow(view_ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		
    			view_msg_background = (LinearLayout)getLayoutInflater().inflate(R.layout.selected_message_details_background, null);
    			popup_msg_tr = new PopupWindow(view_msg_background, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    			view_msg_me = (LinearLayout)getLayoutInflater().inflate(R.layout.selected_message_details_popup, null);
    			popup_msg = new PopupWindow(view_msg_me, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			// Detects the soft keyboard from the height gap between the root view and the
    			// activity root. For example, 1920 px against 1100 px is a gap of 820 px; at
    			// density 3 the 200 dp threshold is 600 px, so keybordActive becomes true.
    			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
    				 
    		        @Override
    		        public void onGlobalLayout() {
    		        	try
    		        	{
	    		            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	    		            if (heightDiff > dpToPx(getApplicationContext(), 200)) { // if more than 200 dp, its probably a keyboard...
	    		            	keybordActive = true;
	    		            } else
	    		            	keybordActive = false;
    		        	}
    		        	catch(Exception e)
    		        	{
    		        		e.printStackTrace();
    		        		sendError(e);
    		        	}
    		        }
    		    });
    			// Must run after every view above has been found, because each listener set there
    			// dereferences these fields.
    			loadListenersForUI();
                // Puts the emoji grid fragment into rl_emojicons, passing false for
                // useSystemDefault.
                setEmojiconFragment(false);

            }
		    else {
		   	 	Intent login = new Intent(getApplicationContext(), LoginActivity.class);
		   	 	startActivity(login);
		    }
    		Log.d("FriendTalkActivity", "onCreate time of execution " + String.valueOf(System.currentTimeMillis() - start) + " ms");
        } 
        catch (Exception e) {
    		e.printStackTrace();
    		sendError(e);
    	}

    }
    
    /**
     * Binds every click and touch handler of the screen. Children 2, 4, 6 and 8 of the message
     * popup act as copy, delete, forward and share. Children 1 and 3 of the menu popup open
     * message deletion and block the friend.
     */
    private void loadListenersForUI()
    {
    	view_msg_me.getChildAt(2).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						// Copies the text captured at long press, then clears it, closes both
						// popups and restores the status-bar colour.
						copyToClipbord(clipboardText);
						
						clipboardText = "";
						popup_msg.dismiss();
                        popup_msg_tr.dismiss();
                        changeActionBarColor(false);
						Toast.makeText(getApplicationContext(), "Text copied", Toast.LENGTH_SHORT).show();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						sendError(e);
					}
						
		    	}
			});
    	
    	view_msg_me.getChildAt(4).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// RemoveMessage receives mMsgId and mWhoDeletedMsg as arguments before the
					// fields are reset to "0", so the reset does not change what it deletes.
					new RemoveMessage().execute(mMsgId,mWhoDeletedMsg);
					mMsgId = "0";
					mWhoDeletedMsg = "0";
					popup_msg.dismiss();
					popup_msg_tr.dismiss();
                    changeActionBarColor(false);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					sendError(e);
				}
				

			}
		});

        	view_msg_me.getChildAt(6).setOnClickListener(new OnClickListener() {

        		@Override
        		public void onClick(View v) {
    				try
    				{
    					// Forward only shows a toast and closes the popups.
    					Toast.makeText(getApplicationContext(), "pritisnuta je opcija forward", Toast.LENGTH_SHORT).show();
    					popup_msg.dismiss();
    					popup_msg_tr.dismiss();
                        changeActionBarColor(false);
    				}
    				catch(Exception e)
    				{
    					e.printStackTrace();
    					sendError(e);
    				}
        		}
        	});
        	
        	// Closes the popups, then shares the long-pressed text as plain text through the
        	// system chooser.
        	view_msg_me.getChildAt(8).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						popup_msg.dismiss();
						popup_msg_tr.dismiss();
						changeActionBarColor(false);
						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
						 sharingIntent.setType("text/plain");
						 String shareBody = clipboardText;
						 sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
						 startActivity(Intent.createChooser(sharingIntent, "  Share with your friends"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
						sendError(e);
					}
				}
			});
        	
            // A tap on the dim background closes the message popup and its background, restores
            // the status bar and hides the keyboard. Returning false lets the touch continue to
            // other handlers.
            view_msg_background.setOnTouchListener(new OnTouchListener() {
    				
    				@Override
    				public boolean onTouch(View v, MotionEvent event) {
    					try
    					{
    						if(event.getAction() == MotionEvent.ACTION_DOWN)
    						{
    							popup_msg.dismiss();
    	    					popup_msg_tr.dismiss();
                                changeActionBarColor(false);
    	    					if(keybordActive)
    	    					{
    	    						closeKeybord();
    	    						keybordActive = false;
    	    					}
    						}
    					}
    					catch(Exception e)
    					{
    						e.printStackTrace();
    						sendError(e);
    					}
    					return false;
    				}
    			});

        	// Opens the emoji panel. When the keyboard is up, it is closed first and the panel is
        	// shown 300 ms later, giving the layout time to settle after the keyboard leaves.
        	btnSmajli.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					try
    					{
    						if(keybordActive)
    						{
    							closeKeybord();
    							new Handler().postDelayed(new Runnable(){public void run() {displaySmileLayout(true);}}, 300);
    						}
    						else
    						{
	    				   		displaySmileLayout(true);
    						}
    					}
    					catch(Exception e)
    					{
    						e.printStackTrace();
    						sendError(e);
    					}
    				}
    			});

        	// Toggles the overflow menu under the icon. meniActive records whether it was opened
        	// here, and the back arrow reads it to close the menu before leaving.
        	meni_btn.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					try
    					{
	    					if(meniActive == false)
	    					{
	    						meniActive = true;
	    						
	    						popup.showAsDropDown(v);
	    					}
	    					else
	    					{
	    						meniActive = false;
	    						popup.dismiss();
	    					}
    					}
    					catch(Exception e)
    					{
    						e.printStackTrace();
    						sendError(e);
    					}
    				}

            });

        	
        	// Swaps the send button and the attachment button depending on whether the field holds
        	// any text, and shows the panel buttons again on every change. The location button is
        	// not part of this set.
        	newMessage.addTextChangedListener(new TextWatcher() {
            	
            	@Override
            	public void afterTextChanged(Editable s) { }
            	
            	@Override
            	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            	
            	@Override
            	public void onTextChanged(CharSequence text, int start, int before, int count) 
            	{
            		try
            		{
	            		if(text.length() > 0) {
                            bSendMessage.setVisibility(View.VISIBLE);
                            bSendMessage.setEnabled(true);
                            bAddAttachment.setVisibility(View.GONE);
                        }
	            		else {
                            bSendMessage.setVisibility(View.GONE);
                            bAddAttachment.setVisibility(View.VISIBLE);
                        }
	            		btnCamera.setVisibility(View.VISIBLE);
                        btnSmajli.setVisibility(View.VISIBLE);
	            		btnContact.setVisibility(View.VISIBLE);
	            		btnGallery.setVisibility(View.VISIBLE);
                        btnVideo.setVisibility(View.VISIBLE);
            		}
	            	catch(Exception e)
	        		{
	        			e.printStackTrace();
	        			sendError(e);
	        		}
            	}

            });
        	

            // Hides the emoji panel when the field is touched. Returning false leaves normal
            // handling in place, so the field still gets focus and the keyboard.
            newMessage.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					try
	        		{
						if(rlEmotions.getVisibility() == View.VISIBLE)
						{
							displaySmileLayout(false);
						}
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        			sendError(e);
	        		}
					return false;
				}
			});
            
            // Shows the cursor on focus and restores the "Write message" hint when focus leaves.
            newMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					try
	        		{
			            
					      if(hasFocus) 
					      {
					    	  	newMessage.setCursorVisible(true);
					      }
					      else
					      {  
					         	newMessage.setHint("Write message");
					      }
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        			sendError(e);
	        		}
				}
			});

            
        	// Disables the button at once, then drops taps that come within 1000 ms of the last
        	// accepted one. When offline, a toast appears and the button is re-enabled. Text that
        	// is only whitespace, such as "  \n ", becomes empty once \s is removed and gets a
        	// "Write something" toast instead of being sent.
        	bSendMessage.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View view) {
                    bSendMessage.setEnabled(false);
                    bAddAttachment.setImageResource(R.drawable.mic);
    				try
                    {
                        if (SystemClock.elapsedRealtime() - mSendMessageLastClickTime < 1000){
                            return;
                        }
                        mSendMessageLastClickTime = SystemClock.elapsedRealtime();
    					if(getConnectionState() == false)
    					{
    						Toast.makeText(getApplicationContext(), "Error sending message, you are not connected to a network. ", Toast.LENGTH_SHORT).show();
    						bSendMessage.setEnabled(true);
    					}
    					else
    					{
	    		            if(!newMessage.getText().toString().replaceAll("\\s","").equals("")) {
                                // SendMessage reads and converts the field itself in onPreExecute,
                                // so no text is passed here.
                                new SendMessage().execute();
                            }
	    		            else
                                Toast.makeText(getApplicationContext(), "Write something", Toast.LENGTH_SHORT).show();

	    		            // Keeps focus in the field and re-shows the keyboard only if it was up
	    		            // when the button was tapped.
	    		            newMessage.requestFocus();
		    				if(keybordActive)
	                    	{
		    					showKeybord();
	                    	}


    				}
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        sendError(e);
                    }

                }


    			
            });


			// With the menu open, a press only closes it. Otherwise media stops and
			// ChooseFriendActivity is started with CLEAR_TOP, which removes any activities above
			// an existing instance of it in the task.
			bBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try
	        		{
						if(meniActive)
	    				{
	    					meniActive = false;
	    					popup.dismiss();
	    				}
						else
						{
                            cancelTimer();
                            StopPlaying();
                            StopRecording();
							Intent nextActivity = new Intent(getApplicationContext(), ChooseFriendActivity.class);
			   				nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   				startActivity(nextActivity);

						}
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        			sendError(e);
	        		}
				}
			});
			
		    // Discards a recording: the recorder and clock stop, the attachment button returns to
		    // the "mic_sareni" state, and the panel goes back to text input. Nothing is uploaded.
		    tw_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StopRecording();
                    recTimer.cancel();
                    recTimer.purge();
                    tw_cancel.setVisibility(View.GONE);
                    bAddAttachment.setImageResource(R.drawable.mic);
                    bAddAttachment.setTag("mic_sareni");
                    Recording.setVisibility(View.GONE);
                    rec_time.setVisibility(View.GONE);
                    newMessage.setVisibility(View.VISIBLE);

                    btnSmajli.setVisibility(View.VISIBLE);
                    btnLocation.setVisibility(View.VISIBLE);
                    btnCamera.setVisibility(View.VISIBLE);
                    btnGallery.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.VISIBLE);
                    btnVideo.setVisibility(View.VISIBLE);

                }
            });

            // The attachment button is a two-state switch keyed by its tag. "mic_sareni" starts a
            // voice note, asking for RECORD_AUDIO first on API 23 and newer. "mic_zeleni" stops
            // the note and uploads it. Any other tag does nothing.
            bAddAttachment.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    try
                    {
                        switch (bAddAttachment.getTag().toString())
                        {
                            case "mic_sareni":
                                if (Build.VERSION.SDK_INT >= 23 &&
                                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                                           REQUEST_RECORD_AUDIO_PERMISSION);
                                } else {
                                    AudioStart();
                                }
                                break;

                            case "mic_zeleni":
                                AudioStop();
                                break;

                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
		    
		    // Camera, gallery and video each ask for READ_EXTERNAL_STORAGE on Android M and newer,
		    // each with its own request code so onRequestPermissionsResult can resume the right
		    // picker.
		    btnCamera.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try
	        		{
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
	        					checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
	        						PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CAMERA);
	        			} else
                        {
                            showCameraIntent();

	        			}
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
				}
			});
		    
		    btnGallery.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try
	        		{
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
	        					checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
	        				PERMISSIONS_REQ_READ_EXT_STORAGE_BY_GALLERY);
	        			} else
                        {
                            showGalleryIntent();

	        			}
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
				}
			});
            //Map
            btnLocation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // NEW_MAP = 1 marks a new location to be chosen. The map needs
                        // ACCESS_FINE_LOCATION, and the -100 position tells showLocation there is
                        // no list row involved.
                        WintuData.NEW_MAP = 1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_GET_LOCATION);
                        } else
                        {
                            showLocation(WintuData.NEW_MAP,-100);

                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
            });

            btnVideo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSIONS_REQ_READ_EXT_STORAGE_BY_VIDEO);
                        } else
                        {
                            showVideoIntent();

                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // PhonebookStart runs only once READ_CONTACTS is held, either directly here or from
            // the permission callback.
            btnContact.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CONTACT);
                        } else
                        {
                            PhonebookStart();

                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
		    
		    // Opens DeleteMessagesActivity with the friend, the avatar colour and the current
		    // scroll state, then finishes this screen. The pixel offset is the first child's top
		    // minus the list padding: a top of -40 with padding 8 gives -48, so
		    // setSelectionFromTop can later put that row back at the same partial offset.
		    view_ll.getChildAt(1).setOnClickListener(new OnClickListener()
			{
					
				@Override
				public void onClick(View v) {
					try
					{
						int first_visible_position_listview = mList.getFirstVisiblePosition();
						View v_i = mList.getChildAt(0); 
						int top_value_listview = (v_i == null) ? 0 : (v_i.getTop() - mList.getPaddingTop());
						Intent delete_messages = new Intent(getApplicationContext(), DeleteMessagesActivity.class);
						delete_messages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						delete_messages.putExtra("email", email);
						delete_messages.putExtra("avatar_color", avatarColor);
						delete_messages.putExtra("listview_first_visible_position", first_visible_position_listview);
						delete_messages.putExtra("listview_top_value", top_value_listview);
						startActivity(delete_messages);
						finish();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						sendError(e);
					}
				}
			});
		    // Blocks the friend. The server update comes first, and only when it reports error 0
		    // is the local friend row changed, media stopped and the friend list opened; otherwise
		    // a toast reports the failure.
		    view_ll.getChildAt(3).setOnClickListener(new OnClickListener()
			{
					
				@Override
				public void onClick(View v) {
					try
					{
						JSONObject json_user = userFunctions.updateFriend("rejected", "B", user.get("uid"),email);
						int errorCode = Integer.parseInt(json_user.getString(KEY_ERROR));
							
						if(errorCode == 0)
						{
			               	db.updateFriend("rejected", "B", email);
			               	StopServices();

                            Intent nextActivity = new Intent(getApplicationContext(), ChooseFriendActivity.class);
			                nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                startActivity(nextActivity);
			                finish();
			                Toast.makeText(getApplicationContext(), "Friend blocked successfully.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Block friend error occured!", Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						sendError(e);
					}
				}
			});
    }
    
    /**
     * Starts PushService unless the boolean stored under the key "false" in DEBUG_PUSH_SERVICE is
     * true. Before starting it, the user's uid and the notification icon are written to the same
     * preferences under noDeviceID and PREF_ICON.
     */
    private void checkPushServiceState() {
    	try
    	{
	    	SharedPreferences prefs = getSharedPreferences("DEBUG_PUSH_SERVICE",Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        String pushStatePrefName = "false";
	        if(!prefs.getBoolean(pushStatePrefName, false))
	        {
	        	editor.putString("noDeviceID", user.get("uid"));
	            editor.putInt("PREF_ICON", R.drawable.ic_notification);
	            editor.commit();
	            PushService.actionStart(getApplicationContext());
	        }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		sendError(e);
    	}
    }
    
    /**
     * Returns true only when an active network exists and reports itself connected; any exception
     * gives false.
     */
    private boolean getConnectionState(){
    	boolean connected = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo m_network = cm.getActiveNetworkInfo();
		    if (m_network != null && m_network.isConnected()) {
		        connected = true;
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
		return connected;
    }

    /**
     * Takes a photo through PickerBuilder with a fixed file name and no timestamp, so each photo
     * reuses the same name. The listener uploads the returned URI's path as image/jpeg.
     */
    private void showCameraIntent()
    {
        try
        {
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                        @Override
                        public void onImageReceived(Uri imageUri) {
                            try {

                                String path = imageUri.getPath();
                                uploadFile = new UploadFile();
                                uploadFile.execute(path, "image", "image/jpeg",user.get("uid"));
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setImageName(WintuData.DEFAULT_ATTACHMENT_IMAGE_NAME)
                    .withTimeStamp(false)
                    .setCropScreenColor(Color.parseColor("#9dce00"))
                    .start();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    //Video
    private void showVideoIntent()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("video/*");
            startActivityForResult(intent, VIDEO_SELECT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //Map

    private void showLocation(int newMap, final int position)
    {
        try
        {
            Intent i = new Intent(this,MapsActivity.class);

            if (position >= 0)
                i.putExtra("LatLng",adapter.GetLatLng(position));
            else
                i.putExtra("LatLng", "prazno");

            i.putExtra("NewMap",newMap);

            startActivityForResult(i, SHOW_MAP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //Contacts

    private void PhonebookStart()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), PhonebookActivity.class);

                    intent.putExtra("pp", "FriendTalk");
                    startActivityForResult(intent, CONTACT_SELECT);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    //AUDIO
    private void AudioStart()
    {
        try
        {
            if(keybordActive)
            {
                closeKeybord();
                keybordActive = false;
            }
                bAddAttachment.setTag("mic_zeleni");
                bAddAttachment.setImageResource(R.drawable.mic_os);
                RelativeLayout.LayoutParams rlAttachmentPanelParams = (RelativeLayout.LayoutParams) rlAttachmentPanel.getLayoutParams();
                rlAttachmentPanelParams.height = rlAttachmentPanel.getHeight();
                rlAttachmentPanelParams.width = rlAttachmentPanel.getWidth();

                btnSmajli.setVisibility(View.GONE);
                btnLocation.setVisibility(View.GONE);
                btnCamera.setVisibility(View.GONE);
                btnGallery.setVisibility(View.GONE);
                btnContact.setVisibility(View.GONE);
                btnVideo.setVisibility(View.GONE);
                newMessage.setVisibility(View.GONE);

                Recording.setVisibility(View.VISIBLE);
                rec_time.setVisibility(View.VISIBLE);
                tw_cancel.setVisibility(View.VISIBLE);

                rlAttachmentPanel.setLayoutParams(rlAttachmentPanelParams);
                sec =0;
                min =0;
                StartRecording();
                startTimerRec();


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }	
    }

    /**
     * Ends a voice note. The panel returns to text mode and the recorder is stopped so the file is
     * finalised. The clock is then cancelled and purged, and the file at mFileName is uploaded as
     * "audio" with "THREE_GPP" as its MIME parameter.
     */
    private void AudioStop()
    {
        try
        {
            bAddAttachment.setTag("mic_sareni");
            bAddAttachment.setImageResource(R.drawable.mic);
            newMessage.setVisibility(View.VISIBLE);
            Recording.setVisibility(View.GONE);
            rec_time.setVisibility(View.GONE);
            tw_cancel.setVisibility(View.GONE);

            StopRecording();

            recTimer.cancel();
            recTimer.purge();

            btnSmajli.setVisibility(View.VISIBLE);
            btnLocation.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.VISIBLE);
            btnGallery.setVisibility(View.VISIBLE);
            btnContact.setVisibility(View.VISIBLE);
            btnVideo.setVisibility(View.VISIBLE);

            uploadFile = new UploadFile();
            uploadFile.execute(mFileName, "audio", "THREE_GPP",user.get("uid"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Opens a generic audio picker; the result comes back as AUDIO_SELECT.
     */
    private void showAudioIntent()
    {
        try
        {
            Intent intent = new Intent();
            //sets the select file to all types of files
            intent.setType("audio/*");
            //allows to select data and return it
            intent.setAction(Intent.ACTION_GET_CONTENT);
            //starts new activity to select file and return data
            startActivityForResult(intent, AUDIO_SELECT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens an image picker; the result comes back as GALLERY_IMAGE_SELECT.
     */
    private void showGalleryIntent()
    {
        try
        {
        	Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
        	startActivityForResult(i, GALLERY_IMAGE_SELECT);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
   
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		try
		{
			EmojiconsFragment.input(newMessage, emojicon);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		try
		{
			EmojiconsFragment.backspace(newMessage);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Server refresh in three steps. onPreExecute redraws the list from the database on the UI
	 * thread. doInBackground fetches newer messages and stores them. onPostExecute redraws again
	 * and plays the incoming sound when the newest message is from the friend. Only params[1] is
	 * read, as force; every caller in this class passes false, so fetching starts after the last
	 * stored message id.
	 */
	private class RefreshInBack extends AsyncTask<Boolean, Void, Void> {
		/**
		 * savedId is the newest id known before the fetch and mes_id the newest after it;
		 * comparing them decides the incoming sound.
		 */
		private Integer savedId = 0, mes_id = 0;
		private String time = null;
		private boolean err = false;
		@Override
		protected void onPreExecute() {
			try
			{
				Log.d("FriendTalkActivity", "RefreshInBack->onPreExecute");
				long start = System.currentTimeMillis();
				// Marks a refresh as in progress, so no second RefreshInBack starts until
				// onPostExecute clears the flag.
				running = true;
				messagesList = db.getMessages(email, user.get("email"));
		       	if(!messagesList.isEmpty()) {
		       		Iterator<String[]> iter = messagesList.iterator();
		       		String adapterValues[] = new String[messagesList.size()];
		       		String dateTimeValues[] = new String[messagesList.size()];
		       		Spanned adapterMessages[] = new Spanned[messagesList.size()];
		       		String adapterMsgId[] = new String[messagesList.size()];
		       		int i = 0;
                    while (iter.hasNext()) {
                       	String toks[] = iter.next();
                       	// Labels each row's sender. When the friend's name is known, a row is "Me"
                       	// if its sender equals the user's email and the friend's name otherwise.
                       	// Without a name, the row's sender is compared with the user's name,
                       	// giving "Me" or "You".
                       	if(name != null && name != "")
                    		adapterValues[i] = toks[0].equals(user.get("email")) ? "Me" : name;
                       	else
                       		adapterValues[i] = toks[0].equals(user.get("name")) ? "Me" : "You";
                       	dateTimeValues[i] = toks[1];
                       	adapterMsgId[i] = toks[3];
                       	// imageGetter resolves <img> tags while the stored HTML is turned into
                       	// styled text.
                       	adapterMessages[i] = Html.fromHtml(toks[2], imageGetter, null);
                        i++;
                    }
                    // After the loop, i equals the row count, so i-1 is the last row and its id
                    // becomes savedId. doInBackground overwrites savedId before onPostExecute
                    // reads it.
                    if((savedId = Integer.valueOf(adapterMsgId[i-1])) == null)
                        savedId = 0;
                    // This local adapter shadows the field, so the field keeps the adapter from an
                    // earlier rebuild until onPostExecute replaces it.
                    ChatListAdapter adapter = new ChatListAdapter(FriendTalkActivity.this);
                    int[] avatarRepeatingValues = utilityFunctions.getAvatarRepeatingValues(adapterValues);
                    // Separators are inserted into the data, so list positions no longer match
                    // database rows. The listeners below therefore index
                    // messageIDsFromAdapterData, which has the same positions as the list, and
                    // ignore entries equal to SEPARATOR.
                    final ChatAdapterData adapterData = utilityFunctions.addSepartorsToChatAdapterData(
                            new ChatAdapterData(adapterValues, dateTimeValues, adapterMessages,avatarRepeatingValues, dateTimeValues, adapterMsgId));
                    final String[] messageIDsFromAdapterData = adapterData.getMsgId();
                    HashMap<String, String> friendDetails = db.getFriendDetails(email);
                    if(friendDetails != null)
                    {
                    	// A friend image path overrides avatarColor with the name
                    	// getImageNameFromPath returns for it.
                    	String friendImagePath = friendDetails.get("image_path");
                    	if(!friendImagePath.equals(""))
                    	{
                    		avatarColor = utilityFunctions.getImageNameFromPath(friendImagePath);
                    	}
                    }
                    adapter.setData(adapterData.getMsgFrom(), adapterData.getMsgDateTime(), adapterData.getMsgText(),
                    adapterData.getAvatarRepeatingValues(), avatarColor, adapterData.getMsgTime(), adapterData.getSpaceBetweenTwoClouds());

                    mList.setAdapter(adapter);

                    // Scroll is restored in this order: the intent's top offset with its position,
                    // else the intent's position alone, else the offsets saved in WintuData before
                    // a preview opened, which are cleared after one use. The intent values are not
                    // cleared, so every rebuild reapplies them. For example, position 12 with top
                    // -30 calls setSelectionFromTop(12, -30).
                    if (listview_top_position != 0)
                    {
                    	mList.setSelectionFromTop(listview_first_visible_position, listview_top_position);
                    }
                    else if(listview_first_visible_position != 0)
                    {
                    	mList.setSelection(listview_first_visible_position);
                    }
                    else if(listview_top_position == 0 && listview_first_visible_position == 0)
                    {
                    	if(WintuData.listview_top_position_imvi != 0)
                    	{
                    		mList.setSelectionFromTop(WintuData.listview_first_visible_position_imvi, WintuData.listview_top_position_imvi);
                    		WintuData.listview_first_visible_position_imvi = 0;
                    		WintuData.listview_top_position_imvi = 0;
                    	}
                    	else if(WintuData.listview_first_visible_position_imvi != 0)
                    	{
                    		mList.setSelection(WintuData.listview_first_visible_position_imvi);
                    		WintuData.listview_first_visible_position_imvi = 0;
                    	}
                    }
                    // This first click handler covers images and locations only. It is replaced by
                    // the fuller handler that onPostExecute installs once the fetch finishes.
                    mList.setOnItemClickListener(new OnItemClickListener() {
                    	@Override
                        public void onItemClick(AdapterView<?> parent, View v, int position,long arg3) {
                            try
                            {
                            	EmojiconTextView tv_message_text = (EmojiconTextView) v.findViewById(R.id.t_text);

                            	if(!messageIDsFromAdapterData[position].equals(utilityFunctions.SEPARATOR + ""))
                            	{
                            		if(utilityFunctions == null)
                            			utilityFunctions = new UtilityFunctions();
                            		String msgTxt = tv_message_text.getText().toString();
                            		
                            		// When the row's text view shows nothing, the stored text is
                            		// fetched by message id so isMessageAttachment has text to
                            		// test.
                            		if(msgTxt.equals(""))
                            		{
                            			String msgId = messageIDsFromAdapterData[position];
                            			if(db == null)
                            				db = new DatabaseHandler(getApplicationContext());
                            			msgTxt = db.getMessageText(msgId);
                            		}
                            		
                            		if(utilityFunctions.isMessageAttachment(msgTxt))
                                    {

                            			utilityFunctions.getAttachmentType(msgTxt);
                            			int attachmentType = utilityFunctions.getAttachmentType(msgTxt);
                                        switch(attachmentType)
                                        {
                                            // The scroll position is saved in WintuData before the
                                            // preview opens, so the next rebuild after returning
                                            // puts the list back where it was.
                                            case AttachmentType.IMAGE:
                                            	cancelTimer();
                                            	int first_visible_position_listview = mList.getFirstVisiblePosition();
                                    			View v_i = mList.getChildAt(0); 
                                    			int top_value_listview = (v_i == null) ? 0 : (v_i.getTop() - mList.getPaddingTop());
                                            	WintuData.listview_first_visible_position_imvi = first_visible_position_listview;
                                    			WintuData.listview_top_position_imvi = top_value_listview;
                                    			ResetWintuDataAudio();
                                                Intent imagePreviewActivity = new Intent(getApplicationContext(), ImageAttachmentPreviewActivity.class);
                                                imagePreviewActivity.putExtra("image_path", utilityFunctions.getAttachmentFullPath(msgTxt));
                                                startActivity(imagePreviewActivity);

                                                break;

                                             // NEW_MAP = 0 with the row's position asks
                                             // showLocation to show that message's stored
                                             // location. The position is also kept in WintuData so
                                             // the permission callback can reopen it.
                                             case AttachmentType.LOCATION:
                                            	 StopServices();

                                            	 WintuData.listview_first_visible_position_imvi = mList.getFirstVisiblePosition();
                                                 View v_i3 = mList.getChildAt(0);
                                                 WintuData.listview_top_position_imvi = (v_i3 == null) ? 0 : (v_i3.getTop() - mList.getPaddingTop());

                                                 ResetWintuDataAudio();
                                                 WintuData.NEW_MAP = 0;
                                                 WintuData.POSITION_OF_MAP_IN_CHATLIST = position;
                                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                                         checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                     requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                             PERMISSIONS_GET_LOCATION);
                                                 } else
                                                 {
                                                     showLocation(WintuData.NEW_MAP,position);
                                                 }
                                             break;
                                        }

                                    }
                            	}
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                        }

                    });
                    // A long press on a text message fills the popup with the text, cut to its
                    // first 22 characters plus " ..." when it has 23 or more (a 30-character
                    // message is shortened this way). It then opens the dim background and the
                    // action popup and records which message the actions apply to. Attachments and
                    // separators get no popup. Returning true consumes the press so no click
                    // follows.
                    mList.setOnItemLongClickListener(new OnItemLongClickListener()
                    {
                        private int mSelectedRow = 0;
                        @Override
						public boolean onItemLongClick(AdapterView<?> arg0, final View v, final int position, long id) {
                            try
                            {
                            	TextView tv_starter_conversation = (TextView) v.findViewById(R.id.t_starter_conversation);
                            	tv_starter_conversation.getText().toString().equals("me");
                            	EmojiconTextView tv_message_text = (EmojiconTextView) v.findViewById(R.id.t_text);
                            	EmojiconTextView tv_message_text_ppm = (EmojiconTextView) popup_msg.getContentView().findViewById(R.id.popup_msg_text);
                            	if(tv_message_text.getText().length() >= 23)
                            	{
                            		tv_message_text_ppm.setText(tv_message_text.getText().toString().substring(0,22) + " ...");
                            	}
                            	else
                            	{
                            		tv_message_text_ppm.setText(tv_message_text.getText().toString());
                            	}
                            	if(!messageIDsFromAdapterData[position].equals(utilityFunctions.SEPARATOR + ""))
                            	{
                            		if(utilityFunctions == null)
                            			utilityFunctions = new UtilityFunctions();
                            		String msgTxt = tv_message_text.getText().toString();
                            		String msgId = "";
                            		if(msgTxt.equals(""))
                            		{
                            			msgId = messageIDsFromAdapterData[position];
                            			if(db == null)
                            				db = new DatabaseHandler(getApplicationContext());
                            			msgTxt = db.getMessageText(msgId);
                            		}
                            		
                            		if(!utilityFunctions.isMessageAttachment(msgTxt))
                                    {
	                            		 popup_msg_tr.showAtLocation(v, Gravity.CENTER, 0, 0);
                                         changeActionBarColor(true);
	                            		popup_msg.showAtLocation(v, Gravity.CENTER, 0, 0);
	                            		clipboardText = tv_message_text.getText().toString();
	                            		mMsgId = messageIDsFromAdapterData[position];
	                            		mWhoDeletedMsg = adapterData.getMsgFrom()[position].equals("Me") ? "2" : "3";
	                            		mMsgPosition = position;
	                            		mMsgFirstPosition = mList.getFirstVisiblePosition();
                                    }
                            			
                            	}
								return true;
                            }
                            catch(Exception e)
                            {
                            	e.printStackTrace();
                            	sendError(e);
                            }
                            return false;
						}
                    });
               	}
                // Warns with a toast when offline; the database view built above is still shown.
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
               
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                                      activeNetwork.isConnected();
                if(isConnected == false)
                    Toast.makeText(getApplicationContext(), "Connection problem", Toast.LENGTH_SHORT).show();
                Log.d("FriendTalkActivity", "RefreshInBack->onPreExecute time of execution "
                		+ String.valueOf(System.currentTimeMillis() - start) + " ms");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			try
			{
				Log.d("FriendTalkActivity", "RefreshInBack->doInBackground");
				long start = System.currentTimeMillis();
				String uid = user.get("uid");
				if(db == null)
					db = new DatabaseHandler(getApplicationContext());
				boolean force = params[1];
				mes_id = force ? 0 : db.getLastMessageId(email, user.get("email"));
				savedId = mes_id;
				if(name == null) name = db.getFriendName(email);
				JSONObject json;
					if(mes_id != 0)
						json = userFunctions.getMessages(uid, email, mes_id);
					else
						json = userFunctions.getMessages(uid, email);
	            try {
					// On a non-zero error code, the server's message is kept in mes for
					// onPostExecute's toast and nothing is stored.
					int errorCode = Integer.parseInt(json.getString(KEY_ERROR));
	                err = errorCode != 0;
	                if(err)
	                {
	                    mes = json.getString(KEY_ERROR_MSG);
	                }
	                else
	                {
	                	if(json.has("message"))
	                	{
	                		JSONArray array = json.getJSONArray("message");
		                	Log.e("DEBUG", "message: " + array);
		                	if(array != null)
		                	{
			                	for (int i = array.length()-1; i >= 0; --i) {
			                	    JSONObject o = array.getJSONObject(i);
			                	    String from_name = o.getString("from_name");
			                	    time = o.getString("time");
			                	    String text = o.getString("text");
			                	    mes_id = o.getInt("mes_id");
			                	    if(name == null) name = from_name;
			                	    if(from_name.equals(user.get("name")))
			                	    	db.addMessage(user.get("email"), email, time, text,mes_id);
			                	    else
			                	    	db.addMessage(email,user.get("email"), time, text, mes_id);

	                                // After each stored message, this friend's notifications are
	                                // cleared and the launcher badge is set to what remains.
	                                db.delMesNotif(email);
	                                int brojNaNotifikacijiZaBroevi = db.getAllNotifCount();
	                                if(brojNaNotifikacijiZaBroevi == 0)
	                                    ShortcutBadger.removeCount(getApplicationContext());
	                                else
                                        ShortcutBadger.applyCount(getApplicationContext(), brojNaNotifikacijiZaBroevi);
			                	}
		                	}
	                	}
	                }
	            }
	            catch (JSONException e) {
	            	e.printStackTrace();
	    			sendError(e);
	            }
				Log.d("FriendTalkActivity", "RefreshInBack->doInBackground time of execution "
						+ String.valueOf(System.currentTimeMillis() - start) + " ms");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try
			{
				Log.d("FriendTalkActivity", "RefreshInBack->onPostExecute");
				long start = System.currentTimeMillis();
				boolean isMe = db.isMessageSenderMe(mes_id, user.get("email"));
				if (err) {
		            Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
		        }
		        else{
		        	if(mes_id >= 0)
		        	{
		        		messagesList = db.getMessages(email, user.get("email"));

	                   	Iterator<String[]> iter = messagesList.iterator();
	                   	String adapterValues[] = new String[messagesList.size()];
	                   	String dateTimeValues[] = new String[messagesList.size()];
	                   	Spanned adapterMessages[] = new Spanned[messagesList.size()];
	                   	String adapterMsgId[] = new String[messagesList.size()];
	                   	int i = 0;
	                    while (iter.hasNext()) {
	                    	// a[0] - username/email
	                    	// a[1] - time
	                    	// a[2] - message
	                    	// a[3] - mes_id
	                    	String toks[] = iter.next();
	                    	if(name != null && name != "")
	                    		adapterValues[i] = toks[0].equals(user.get("email")) ? "Me" : name;
	                    	else
	                    		adapterValues[i] = toks[0].equals(user.get("name")) ? "Me" : "You";
	                    	dateTimeValues[i] = toks[1];
	                    	adapterMsgId[i] = toks[3];
	                    	adapterMessages[i] = Html.fromHtml(toks[2], imageGetter, null);
	                        i++;
	                    }
	                    
	                    // Assigns the field adapter, which the audio and video branches of the
	                    // click handler read by position.
	                    adapter = new ChatListAdapter(FriendTalkActivity.this);
	                    int[] avatarRepeatingValues = utilityFunctions.getAvatarRepeatingValues(adapterValues);
	                    final ChatAdapterData adapterData = utilityFunctions.addSepartorsToChatAdapterData(
	                            new ChatAdapterData(adapterValues, dateTimeValues, adapterMessages,avatarRepeatingValues, dateTimeValues, adapterMsgId));
	                    final String[] messageIDsFromAdapterData = adapterData.getMsgId();
	                    HashMap<String, String> friendDetails = db.getFriendDetails(email);
	                    if(friendDetails != null)
	                    {
	                    	String friendImagePath = friendDetails.get("image_path");
	                    	if(!friendImagePath.equals(""))
	                    	{
	                    		avatarColor = utilityFunctions.getImageNameFromPath(friendImagePath);
	                    	}
	                    }
		                    adapter.setData(adapterData.getMsgFrom(), adapterData.getMsgDateTime(), adapterData.getMsgText(),
		                    adapterData.getAvatarRepeatingValues(), avatarColor, adapterData.getMsgTime(), adapterData.getSpaceBetweenTwoClouds());
	                    mList.setAdapter(adapter);

                        if (listview_top_position != 0)
                        {
                        	mList.setSelectionFromTop(listview_first_visible_position, listview_top_position);
                        }
                        else if(listview_first_visible_position != 0)
                        {
                        	mList.setSelection(listview_first_visible_position);
                        }
                        else if(listview_top_position == 0 && listview_first_visible_position == 0)
                        {
                        	if(WintuData.listview_top_position_imvi != 0)
                        	{
                        		mList.setSelectionFromTop(WintuData.listview_first_visible_position_imvi, WintuData.listview_top_position_imvi);
                        		WintuData.listview_first_visible_position_imvi = 0;
                        		WintuData.listview_top_position_imvi = 0;
                        	}
                        	else if(WintuData.listview_first_visible_position_imvi != 0)
                        	{
                        		mList.setSelection(WintuData.listview_first_visible_position_imvi);
                        		WintuData.listview_first_visible_position_imvi = 0;
                        	}
                        }


                        // Full click handler: images open a preview, audio rows toggle playback,
                        // videos open a player screen and locations open the map. Separator rows
                        // are skipped in every case.
                        mList.setOnItemClickListener(new OnItemClickListener() {
	                    	@Override
	                        public void onItemClick(AdapterView<?> parent, View v, int position,long arg3) {
	                            try
				            	{
	                            	EmojiconTextView tv_message_text = (EmojiconTextView) v.findViewById(R.id.t_text);

	                            	if(!messageIDsFromAdapterData[position].equals(utilityFunctions.SEPARATOR + "")) {
	                            		if(utilityFunctions == null)
	                            			utilityFunctions = new UtilityFunctions();
	                            		String msgTxt = tv_message_text.getText().toString();
	                            		String msgId = "";
	                            		if(msgTxt.equals(""))
	                            		{
	                            			msgId = messageIDsFromAdapterData[position];
	                            			if(db == null)
	                            				db = new DatabaseHandler(getApplicationContext());
	                            			msgTxt = db.getMessageText(msgId);
	                            		}
	                            		
	                            		if(utilityFunctions.isMessageAttachment(msgTxt))
	                                    {
	                                        utilityFunctions.getAttachmentType(msgTxt);
	                                        int attachmentType = utilityFunctions.getAttachmentType(msgTxt);
	                                        switch(attachmentType)
	                                        {
	                                            case AttachmentType.IMAGE:
                                                    int first_visible_position_listview = mList.getFirstVisiblePosition();
                                                    View v_i = mList.getChildAt(0);
                                                    int top_value_listview = (v_i == null) ? 0 : (v_i.getTop() - mList.getPaddingTop());
                                                    WintuData.listview_first_visible_position_imvi = first_visible_position_listview;
                                                    WintuData.listview_top_position_imvi = top_value_listview;
	                                                StopServices();
                                                    ResetWintuDataAudio();
	                                                Intent imagePreviewActivityIntent = new Intent(getApplicationContext(), ImageAttachmentPreviewActivity.class);
	                                                imagePreviewActivityIntent.putExtra("image_path", utilityFunctions.getAttachmentFullPath(msgTxt));
	                                                startActivity(imagePreviewActivityIntent);

	                                                break;
	                                            case AttachmentType.AUDIO:
													// The audio path is the text between "audio:" and
													// the first "{", prefixed with
													// WintuData.SERVER_ADDRESS; for example, "x
													// audio:files/a.3gp{12}" yields "files/a.3gp".
													String dataAudio = adapter.getAudioInfo(position);
													dataAudio = dataAudio.substring(dataAudio.indexOf("audio:") + ("audio:").length(),dataAudio.indexOf("{"));
													dataAudio = WintuData.SERVER_ADDRESS + dataAudio;

													mina = 0;
													seca = 0;

													cancelTimer();

													// Shifts the current audio row into PREVIOUS and
													// records the tapped row as current. Tapping a
													// different row starts playback from 0 and redraws
													// the old row as stopped, unless the old position is
													// negative, as after ResetWintuDataAudio. Tapping
													// the same row stops it when playing and restarts it
													// when stopped.
													WintuData.PREVIOUS_AUDIO_POSITION = WintuData.CURRENT_AUDIO_POSITION;
													WintuData.CURRENT_AUDIO_POSITION = position;

													if(WintuData.PREVIOUS_AUDIO_POSITION != position) {
														WintuData.AUDIO_PLAY_STATE = "STARTED";
														if (WintuData.PREVIOUS_AUDIO_POSITION < 0) {
														} else {
															updateView("stop", WintuData.PREVIOUS_AUDIO_POSITION,
																	adapter.getAudioDurationLikeString(WintuData.PREVIOUS_AUDIO_POSITION));
														}


														checkCounter = 0;
														StartPlaying(dataAudio);
														// The countdown runs one second longer than the
														// clip, so a 7-second clip gives 8000 ms, and its
														// onFinish releases the player.
														startTimer((adapter.getAudioDurationInSec(position) * 1000) + 1000);

														break;
													}
													else
													{

														if(WintuData.AUDIO_PLAY_STATE == "STARTED")
														{
															WintuData.AUDIO_PLAY_STATE = "STOPED";
															adapter.ResetAudioPlayState(position);
															updateView("stop", WintuData.CURRENT_AUDIO_POSITION,adapter.getAudioDurationLikeString(position));
															StopPlaying();
															cancelTimer();
															break;
														}
														else {
															WintuData.AUDIO_PLAY_STATE = "STARTED";
															checkCounter = 0;
															StartPlaying(dataAudio);
															startTimer((adapter.getAudioDurationInSec(position) * 1000) + 1000);
															break;
														}
													}
	                                            // Media stops, the scroll is saved, and the video
	                                            // URL is cut out of the row text the same way as the
	                                            // audio one, between "video:" and the first "{".
	                                            case AttachmentType.VIDEO:
	                                            	StopServices();
                                                    ResetWintuDataAudio();
	                                            	WintuData.listview_first_visible_position_imvi = mList.getFirstVisiblePosition();
	                                            	View v_i2 = mList.getChildAt(0);
	                                    			WintuData.listview_top_position_imvi = (v_i2 == null) ? 0 : (v_i2.getTop() - mList.getPaddingTop());
	                                            	String videoPath = adapter.getVideoInfo(position);
	                                            	videoPath = WintuData.SERVER_ADDRESS + videoPath.substring(videoPath.indexOf("video:") + ("video:").length(),videoPath.indexOf("{"));
	                                            	Intent videoPreviewActivity = new Intent(getApplicationContext(), VideoAttachmentPreviewActivity.class);
	                                                videoPreviewActivity.putExtra("video_path", videoPath);
	                                                startActivity(videoPreviewActivity);

	                                                break;

	                                             // Same as the location branch of the first handler,
	                                             // with the audio state reset as well.
	                                             case AttachmentType.LOCATION:
	                                            	 	StopServices();
                                                        ResetWintuDataAudio();
	                                                    WintuData.listview_first_visible_position_imvi = mList.getFirstVisiblePosition();
	                                                    View v_i3 = mList.getChildAt(0);
	                                                    WintuData.listview_top_position_imvi = (v_i3 == null) ? 0 : (v_i3.getTop() - mList.getPaddingTop());
	                                                    WintuData.NEW_MAP = 0;
	                                                    WintuData.POSITION_OF_MAP_IN_CHATLIST = position;
	                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
	                                                            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	                                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	                                                                PERMISSIONS_GET_LOCATION);
	                                                    } else
	                                                    {
	                                                        showLocation(WintuData.NEW_MAP,position);
	                                                    }
	                                                 break;
	                                        }

	                                    }
	                            	}
	                            }
	                            catch(Exception e)
	                            {
	                            	e.printStackTrace();
	                            }

	                        }
	                    });
	                    // Same popup behaviour as the long-press handler installed in
	                    // onPreExecute, bound to the rebuilt data.
	                    mList.setOnItemLongClickListener(new OnItemLongClickListener()
	                    {
	                        private int mSelectedRow = 0;

	                        @Override
							public boolean onItemLongClick(AdapterView<?> arg0, final View v, final int position, long id) {
	                          try
	                          {
	                            	EmojiconTextView tv_message_text = (EmojiconTextView) v.findViewById(R.id.t_text);
	                            	EmojiconTextView tv_message_text_ppm = (EmojiconTextView) popup_msg.getContentView().findViewById(R.id.popup_msg_text);
	                            	if(tv_message_text.getText().length() >= 23)
	                            	{
	                            		tv_message_text_ppm.setText(tv_message_text.getText().toString().substring(0,22) + " ...");
	                            	}
	                            	else
	                            	{
	                            		tv_message_text_ppm.setText(tv_message_text.getText().toString());
	                            	}
	                            	if(!messageIDsFromAdapterData[position].equals(utilityFunctions.SEPARATOR + ""))
	                            	{
	                            		if(utilityFunctions == null)
	                            			utilityFunctions = new UtilityFunctions();
	                            		String msgTxt = tv_message_text.getText().toString();
	                            		String msgId = "";
	                            		if(msgTxt.equals(""))
	                            		{
	                            			msgId = messageIDsFromAdapterData[position];
	                            			if(db == null)
	                            				db = new DatabaseHandler(getApplicationContext());
	                            			msgTxt = db.getMessageText(msgId);
	                            		}
	                            		
	                            		if(!utilityFunctions.isMessageAttachment(msgTxt))
	                                    {
		                            		 popup_msg_tr.showAtLocation(v, Gravity.CENTER, 0, 0);
                                             changeActionBarColor(true);
		                            		popup_msg.showAtLocation(v, Gravity.CENTER, 0, 0);
		                            		clipboardText = tv_message_text.getText().toString();
		                            		mMsgId = messageIDsFromAdapterData[position];
		                            		mWhoDeletedMsg = adapterData.getMsgFrom()[position].equals("Me") ? "2" : "3";
		                            		mMsgPosition = position;
		                            		mMsgFirstPosition = mList.getFirstVisiblePosition();
	                                    }
	                            			
	                            	}
									return true;
	                            }
	                            catch(Exception e)
	                            {
	                            	e.printStackTrace();
	                            	sendError(e);
	                            }
							return false;
	                            
	                        }
	                    });
	                    Log.e("DEBUG", "new message added, saved id: " + savedId + " id: " + mes_id);
		        	}
		        	else
		        	{
		        		Log.e("DEBUG", "NO new message added, saved id: " + savedId + " id: " + mes_id);
		        	}
		        	// Only a friend's message newer than what was stored before the fetch triggers
		        	// the incoming sound.
		        	if(!isMe && mes_id > savedId)
		        		playFile(R.raw.incoming_message);
		        }
				// Clearing the flag lets the next send, broadcast or resume start a new refresh.
				running = false;
				Log.d("FriendTalkActivity", "RefreshInBack->onPostExecute time of execution "
						+ String.valueOf(System.currentTimeMillis() - start) + " ms");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}
	}

	
	/**
	 * Polls the friend's presence. Without a connection, or on a server error or exception, the
	 * label shows "unknown". Otherwise status "0" maps to offline, "1" to online, and anything
	 * else to unknown.
	 */
	private class GetFriendStatus extends AsyncTask<Void, Void, Void>
	{
		private boolean error = false;
		private String status = FRIEND_STATUS_UNKNOWN;
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d("FriendTalkActivity", "GetFriendTalkActivity->doInBackground");
			try
			{
				if(getConnectionState() == false){
					status = FRIEND_STATUS_UNKNOWN;
				}
				else
				{
					if(userFunctions == null)
						userFunctions = new UserFunctions(getApplicationContext());
					
					JSONObject json_status = userFunctions.getFriendStatus(email);
					
		            int errorCode = Integer.parseInt(json_status.getString(KEY_ERROR));
	                if(errorCode != 0)
	               		error = true;
		            else
		            {
		            	JSONObject f = json_status.getJSONObject(KEY_FRIEND);
	                    f.getString(KEY_STATUS);
	                    String stat = f.getString(KEY_STATUS);
	                    if(stat.equals("0"))
	                        status = FRIEND_STATUS_OFFLINE;
	                    else if(stat.equals("1"))
	                    	status = FRIEND_STATUS_ONLINE;
	                    else
	                    	status = FRIEND_STATUS_UNKNOWN;
		            }
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d("FriendTalkActivity", "GetFriendTalkActivity->onPostExecute");
			try
			{
		        // Runs on the UI thread, so the label can be changed here.
		        friendStatus.setText(status);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}
	}
    
	/**
	 * Sends the typed text: it is converted to HTML in onPreExecute, posted in doInBackground, and
	 * then the field is cleared and the list refreshed in onPostExecute.
	 */
	private class SendMessage extends AsyncTask<Void, Void, Void> {

		private String message = "";
        
		@Override
		protected void onPreExecute() {
			try
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	          	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	          	boolean isOnline = activeNetwork != null && activeNetwork.isConnected();
	          	// encode to html format from Spanned object
	          	newMessage.clearComposingText();
	          	message = Html.toHtml(newMessage.getText());
	
	          	// Html.toHtml keeps the field's styled spans, and the paragraph wrapper it adds is
	          	// then stripped. Quotes are removed first, so <p dir="ltr">Hi</p> becomes <p
	          	// dir=ltr>Hi</p>, which the later replacements reduce to Hi. Quotes typed by the
	          	// user are removed as well.
	          	message = message.replace("\"", "").replace("<p>", "").replace("<p dir=ltr>", "").replace("<p dir=rtl>", "").replace("</p>","");
	          	// When offline, the message is stored locally with time "0" and id 0, the list is
	          	// refreshed, and the task cancels itself. A cancel before doInBackground starts
	          	// means neither doInBackground nor onPostExecute runs, so the text stays in the
	          	// field.
	          	if(isOnline == false){
		              Log.e("DEBUG", "Try to sent unset message to: <" + email + ">");
		              db.addMessage(user.get("email"), email, "0", message,0 , 0);
		              if(!running) {
			               	run = new RefreshInBack();
			               	run.execute(new Boolean[] {new Boolean(false), new Boolean(false)});
		              }
		              this.cancel(true);
		        }
		          
		 		else
		        {
			        // The field is disabled while sending and re-enabled in onPostExecute.
			        newMessage.setEnabled(false);
		        }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				// Nothing is sent without a uid; a non-zero error code leaves the server's text in
				// mes.
				if(user.containsKey("uid")){
					String uid   = user.get("uid");
					JSONObject json;
					json = userFunctions.sendMessage(uid, email, message);
	
				 	try {
		              	int errorCode = Integer.parseInt(json.getString(KEY_ERROR));
		              	if(errorCode != 0)
		                  	mes = json.getString(KEY_ERROR_MSG);
		                	
			         }catch (JSONException e) {
		                e.printStackTrace();
			         }
	      		 }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		   return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try
			{
				if (!mes.equals("")) {
			         Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			     }
			     mes = "";
			     newMessage.setEnabled(true);
			     newMessage.setText("");
			     playFile(R.raw.outgoing_message);
			     if(!running) {
	               	 run = new RefreshInBack();
	               	 run.execute(new Boolean[] {new Boolean(false), new Boolean(false)});
			     }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}
	}

	/**
	 * Uploads a file with Ion as a multipart form. doInBackground only starts the request and
	 * returns at once, so onPostExecute runs before the upload ends. The real outcome is handled
	 * in the Ion callback, which on success starts SendFile with the stored path and type.
	 */
	private class UploadFile extends AsyncTask<String, Long, Void> {


		@Override
		protected void onPreExecute() {
			try
			{
				// Shows the progress overlay at 0% before the upload starts; the callback or
				// SendFile hides it.
				progressInPercentage.setText("0%");
				rlProgressbar.setVisibility(View.VISIBLE);
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		private String uploadedFileName = null,uploadedFileType = null;
		private String mess = "";
		@Override
		protected Void doInBackground(String... params) {
			// Clears optional data left by an earlier upload, so it cannot be appended to this
			// file's message.
			WintuData.FILE_OPTIONAL_DATA = "";
			try {
			Log.e("DEBUG", "Poruka: Usao u try u DoInBackground od UploadFile");
			final String filePath = params[0];
			final String fileType = params[1];
			final String fileMineType = params[2];
			String uid = params[3];
			Ion.with(getApplicationContext())
			.load(WintuData.UPLOAD_SERVER_URL)
			.uploadProgress(new ProgressCallback() {
				
				@Override
				public void onProgress(long downloaded, long total) {
					// Progress in whole percent: 512000 of 2048000 bytes gives 25. The value
					// reaches onProgressUpdate through publishProgress.
					publishProgress((downloaded*100)/total);
					
				}
			})
			.setMultipartParameter("tag", "upload_user_attachment")
			.setMultipartParameter("file_type", fileType)
			.setMultipartParameter("uid", uid)
			
			.setMultipartFile("file", fileMineType, new File(filePath))
			.asJsonObject()
		    .setCallback(new FutureCallback<JsonObject>() {
		        @Override
		        public void onCompleted(Exception e, JsonObject result) {
		        	try
		        	{
			        	// A null result or a cancelled task skips handling. A success value below
			        	// 1 means failure and keeps the server's "error" text. Otherwise the
			        	// stored path and type are read; video and audio also put optional_data
			        	// into WintuData.FILE_OPTIONAL_DATA; and SendFile is started, which
			        	// appends that data and then clears it.
			        	if(result != null && !isCancelled())
			        	{
			        		Log.e("DEBUG", "result is: " + result.toString());

                            JSONObject json = new JSONObject(result.toString());
                            int errorCode  = json.getInt("success");

                            if(errorCode < 1) {
                                mess = json.getString("error");
                                Log.e("DEBUG", "Poruka: " + mess);
                                Log.e("DEBUG", "Poruka: success < 1");
                            }
                            else
                            { //in case file is inserted in DB successfully
                                JSONObject jsonFileObj = json.getJSONObject("file");

                                if(jsonFileObj != null){

                                    uploadedFileName = jsonFileObj.getString("file_path");
                                    uploadedFileType = jsonFileObj.getString("file_type");

                                        if(fileType == "video") {
                                        WintuData.FILE_OPTIONAL_DATA = jsonFileObj.getString("optional_data");
                                        }

                                        if(fileType == "audio") {
                                            WintuData.FILE_OPTIONAL_DATA = jsonFileObj.getString("optional_data");
                                        }
                                    sendFile = new SendFile();
                                    sendFile.execute(uploadedFileName, uploadedFileType);
                                    }
				            }
                            rlProgressbar.setVisibility(View.GONE);
                        }
			        	// A transport exception replaces the message, and any message is toasted
			        	// with the overlay hidden.
			        	if(e != null)
			        	{
			        		mess = e.getMessage();
			        	}
			        	if(!mess.equals("")) {
			        		Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
			        		rlProgressbar.setVisibility(View.GONE);
			        	}
		        	}
		        	catch(Exception ex)
		        	{
		        		ex.printStackTrace();
		        	}
		        	
		        }
		       
		    });
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			try
			{
				// Shows mess only if it is already set when this runs, which can be before the
				// upload has finished.
				if(!mess.equals("")) {
			         Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
			         rlProgressbar.setVisibility(View.GONE);
			    }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onProgressUpdate(Long... progress) {
			try
			{
				// Writes the percentage computed in the Ion progress callback.
				progressInPercentage.setText(progress[0] + "%");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Posts an attachment message in the form [attachment:type:name followed by any optional
	 * data]. Type "image" with name "files/p.jpg" and no optional data gives
	 * "[attachment:image:files/p.jpg]". For a location, the name is the string returned by the map
	 * screen; for a contact, it is the HTML text built in onActivityResult.
	 */
	private class SendFile extends AsyncTask<String, Void, Void> {


        @Override
		protected void onPreExecute() {
			try
			{
				// Recreates userFunctions, the database handler and user whenever any of them is
				// null.
				super.onPreExecute();
				if(userFunctions == null)
					userFunctions = new UserFunctions(getApplicationContext());
				if(db == null)
					db = new DatabaseHandler(getApplicationContext());
				if(user == null)
					user = db.getUserDetails();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try
			{
				if(isCancelled()){
	                return null;
	            }

                String fileName = params[0];
                String fileType = params[1];
			    // Appends and then clears the optional data left by UploadFile, so each upload's
			    // data is used once. UploadFile must set it before it starts this task.
			    String fileData = fileName + WintuData.FILE_OPTIONAL_DATA;
                WintuData.FILE_OPTIONAL_DATA = "";
			    fileName = "["+"attachment:" + fileType + ":" + fileData + "]";

                Log.e("DEBUG", "fileData: " + fileName);

                if(user.containsKey("uid")){
					String uid   = user.get("uid");
					JSONObject json;
					json = userFunctions.sendFile(uid, email, fileName);
	
					Log.d("FriendTalkActivity", json.toString());
			 		int errorCode = Integer.parseInt(json.getString(KEY_ERROR));
	              	if(errorCode != 0)
	                  	mes = json.getString(KEY_ERROR_MSG);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try
			{
				if(!mes.equals("")) {
			         Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			    }
				mes = "";
				playFile(R.raw.outgoing_message);
				if(!running) {
	                	run = new RefreshInBack();
	                	run.execute(new Boolean[] {new Boolean(false), new Boolean(false)});
				}
				if(rlProgressbar.getVisibility() == View.VISIBLE)
					rlProgressbar.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}
			
	}

	/**
	 * Deletes one message. The server is asked first, and the local copy is removed in
	 * onPostExecute only when no error message came back. A refresh and a jump back to the first
	 * row visible at long press follow when no refresh is already running. onPostExecute uses
	 * msg_id_loc, parsed from the id string at the start of doInBackground.
	 */
	private class RemoveMessage extends AsyncTask<String, Void, Integer> {
	
		int msg_id_loc = 0;
        
		@Override
		protected Integer doInBackground(String... params) {
			try
			{
				String msgId = params[0];
		        msg_id_loc = Integer.parseInt(msgId);
		        String who_deleted_message = params[1];
		        if(msgId != null)
		    	{
		            	JSONObject json_user;
						json_user = userFunctions.removeMessage(msgId, who_deleted_message);
		            	try {
		                    int errorCode = Integer.parseInt(json_user.getString(KEY_ERROR));
		                    if(errorCode != 0)
		                        mes = json_user.getString(KEY_ERROR_MSG);
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		        }
		        else
		    			mes = "No message by that ID";
		        return Integer.getInteger(msgId);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
				return -1;
			}
		}

		@Override
		protected void onPreExecute() {
			try
			{
				 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        	 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	             boolean isOnline = activeNetwork != null && activeNetwork.isConnected();
	             // When offline, the task cancels itself before doInBackground runs, so nothing is
	             // deleted and no message is shown.
	             if(isOnline == false){
	            		
	                 this.cancel(true);
	             }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try
			{
				Integer msg_id = msg_id_loc;
				
				if (!mes.equals("")) {
			         Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			    }
				else
	            {
	            	db.removeMessage(msg_id);
					
	            }
				mes = "";
				
	            if(!running) {
	               	run = new RefreshInBack();
	               	run.execute(new Boolean[] {new Boolean(false), new Boolean(false)});
	               	mList.setSelection(mMsgFirstPosition);
	             }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}

		public void execute(Integer messageId) {}
	}

	/**
	 * Rebuilds the list from the database alone. The adapter data is prepared on a background
	 * thread and handed to the list and new click handlers on the UI thread. No server call is
	 * made, but this friend's message notifications are cleared and the badge is updated.
	 */
	private class RefreshInBackFromLocalDb extends AsyncTask<Void, Void, Void> {	
		/**
		 * Receives the separator-aware ids from data.getMsgId(); the local array of the same name
		 * inside doInBackground holds the raw database ids. The click handlers read this field by
		 * list position.
		 */
		private String adapterMsgId[];
		private ChatAdapterData data;
        
		@Override
		protected Void doInBackground(Void... params) {
			Log.d("FriendTalkActivity", "RefreshInBackFromLocalDb->doInBackground");
			long start = System.currentTimeMillis();
			try
			{
				messagesList = db.getMessages(email, user.get("email"));
		               	if(!messagesList.isEmpty()) {
		                    Iterator<String[]> iter = messagesList.iterator();
		                    String adapterValues[] = new String[messagesList.size()];
		                    String dateTimeValues[] = new String[messagesList.size()];
		                   	Spanned adapterMessages[] = new Spanned[messagesList.size()];
		                   	String adapterMsgId[] = new String[messagesList.size()];
		                	int i = 0;
		                    while (iter.hasNext()) {
		                    	// a[0] - username/email
		                    	// a[1] - time
		                    	// a[2] - message
		                    	// a[3] - mes_id
		                    	String toks[] = iter.next();
		                    	if(name != null && name != "")
		                    		adapterValues[i] = toks[0].equals(user.get("email")) ? "Me" : name;
		                    	else
		                    		adapterValues[i] = toks[0].equals(user.get("name")) ? "Me" : "You";
		                    	dateTimeValues[i] = toks[1];
		                    	adapterMsgId[i] = toks[3];
		                    	adapterMessages[i] = Html.fromHtml(toks[2], imageGetter, null);
		                    	i++;
		                    }
		                    // The field adapter is created here but filled only by setData in
		                    // onPostExecute. When the database has no rows, data stays null and
		                    // onPostExecute sets whatever adapter the field already holds.
		                    adapter = new ChatListAdapter(FriendTalkActivity.this);
		                    int[] MessageTypeVrednosti = utilityFunctions.getAvatarRepeatingValues(adapterValues);
		                    data = new ChatAdapterData(adapterValues, dateTimeValues, adapterMessages,MessageTypeVrednosti, dateTimeValues, adapterMsgId);
		                    data = utilityFunctions.addSepartorsToChatAdapterData(data);
		                    this.adapterMsgId = data.getMsgId();
		                    db.delMesNotif(email);
		                    int brojNaNotifikacijiZaBroevi = db.getAllNotifCount();
		                    if(brojNaNotifikacijiZaBroevi == 0)
		                        ShortcutBadger.removeCount(getApplicationContext());
		                    else
		                    	ShortcutBadger.applyCount(getApplicationContext(), brojNaNotifikacijiZaBroevi);
		                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
			Log.d("FriendTalkActivity", "RefreshInBackFromLocalDb->doInBackground time of execution "
					+ String.valueOf(System.currentTimeMillis() - start) + " ms");
			return null;
		}

		@Override
		protected void onPreExecute() {
			Log.d("FriendTalkActivity", "RefreshInBackFromLocalDb->onPreExecute");
			long start = System.currentTimeMillis();
			try
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	 	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	             boolean isOnline = activeNetwork != null && activeNetwork.isConnected();
	             if(isOnline == false){
	             	 Toast.makeText(getApplicationContext(), "Connection problem", Toast.LENGTH_SHORT).show();
	             }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
			Log.d("FriendTalkActivity", "RefreshInBackFromLocalDb->onPreExecute time of execution "
					+ String.valueOf(System.currentTimeMillis() - start) + " ms");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try
			{
				Log.d("FriendTalkActivity", "RefreshInBackFromLocalDb->onPostExecute");
				long start = System.currentTimeMillis();
				HashMap<String, String> friendDetails = db.getFriendDetails(email);
            	if(friendDetails != null)
            	{
            		String friendImagePath = friendDetails.get("image_path");
            		// A null or empty image_path leaves avatarColor unchanged.
            		if(friendImagePath != null && !friendImagePath.equals(""))
            			avatarColor = utilityFunctions.getImageNameFromPath(friendImagePath);
            	}
                
                // data is null when the database had no rows or the background step threw.
                if(data != null)
                {
                		adapter.setData(data.getMsgFrom(), data.getMsgDateTime(), data.getMsgText(),
                    		data.getAvatarRepeatingValues(), avatarColor, data.getMsgTime(), data.getSpaceBetweenTwoClouds());
                }
                mList.setAdapter(adapter);

                // Same scroll-restore order as in RefreshInBack, clearing the WintuData offsets
                // after one use.
                if (listview_top_position != 0)
                {
                	mList.setSelectionFromTop(listview_first_visible_position, listview_top_position);
                }
                else if(listview_first_visible_position != 0)
                {
                	mList.setSelection(listview_first_visible_position);
                }
                else if(listview_top_position == 0 && listview_first_visible_position == 0)
                {
                	if(WintuData.listview_top_position_imvi != 0)
                	{
                		mList.setSelectionFromTop(WintuData.listview_first_visible_position_imvi, WintuData.listview_top_position_imvi);
                		WintuData.listview_first_visible_position_imvi = 0;
                		WintuData.listview_top_position_imvi = 0;
                	}
                	else if(WintuData.listview_first_visible_position_imvi != 0)
                	{
                		mList.setSelection(WintuData.listview_first_visible_position_imvi);
                		WintuData.listview_first_visible_position_imvi = 0;
                	}
                }


                // Closes the keyboard first, then handles images, audio, video and locations as
                // the full RefreshInBack handler does, reading ids from adapterMsgId.
                mList.setOnItemClickListener(new OnItemClickListener() {
                	@Override
                    public void onItemClick(AdapterView<?> parent, View v, int position,long arg3) {                           
                    	if(keybordActive)
                    	{
                    		closeKeybord();
                    		keybordActive = false;
                    	}
                    	try
	            		{
                    		EmojiconTextView tv_message_text = (EmojiconTextView) v.findViewById(R.id.t_text);
	                    	if(!adapterMsgId[position].equals(utilityFunctions.SEPARATOR + "")) 
	                    	{
	                    		if(utilityFunctions == null)
	                    			utilityFunctions = new UtilityFunctions();
	                    		String msgTxt = tv_message_text.getText().toString();
	                    		String msgId = "";
	                    		if(msgTxt.equals(""))
	                    		{
	                    			msgId = adapterMsgId[position];
	                    			if(db == null)
	                    				db = new DatabaseHandler(getApplicationContext());
	                    			msgTxt = db.getMessageText(msgId);
	                    		}
	                    		
	                    		if(utilityFunctions.isMessageAttachment(msgTxt))
	                            {
	                                int attachmentType = utilityFunctions.getAttachmentType(msgTxt);
	                                switch(attachmentType)
	                                {
	                                    case AttachmentType.IMAGE:
	                                        StopServices();
	                                    	int first_visible_position_listview = mList.getFirstVisiblePosition();
	                                		View v_i = mList.getChildAt(0); 
	                                		int top_value_listview = (v_i == null) ? 0 : (v_i.getTop() - mList.getPaddingTop());
	                                    	WintuData.listview_first_visible_position_imvi = first_visible_position_listview;
	                            			WintuData.listview_top_position_imvi = top_value_listview;
                                            ResetWintuDataAudio();
	                                        Intent imagePreviewActivityIntent = new Intent(getApplicationContext(), ImageAttachmentPreviewActivity.class);
	                                        imagePreviewActivityIntent.putExtra("image_path", utilityFunctions.getAttachmentFullPath(msgTxt));
	                                        startActivity(imagePreviewActivityIntent);

	                                        break;
	                                    case AttachmentType.AUDIO:
	                                        String dataAudio = adapter.getAudioInfo(position);
                                                dataAudio = dataAudio.substring(dataAudio.indexOf("audio:") + ("audio:").length(),dataAudio.indexOf("{"));
                                                dataAudio = WintuData.SERVER_ADDRESS + dataAudio;

                                                mina = 0;
                                                seca = 0;

                                                cancelTimer();

                                                WintuData.PREVIOUS_AUDIO_POSITION = WintuData.CURRENT_AUDIO_POSITION;
                                                WintuData.CURRENT_AUDIO_POSITION = position;

                                                if(WintuData.PREVIOUS_AUDIO_POSITION != position) {
                                                    WintuData.AUDIO_PLAY_STATE = "STARTED";
                                                    if (WintuData.PREVIOUS_AUDIO_POSITION < 0) {
                                                    } else {
                                                        updateView("stop", WintuData.PREVIOUS_AUDIO_POSITION, adapter.getAudioDurationLikeString(WintuData.PREVIOUS_AUDIO_POSITION));
                                                    }


                                                    checkCounter = 0;
                                                    StartPlaying(dataAudio);
                                                    startTimer((adapter.getAudioDurationInSec(position) * 1000) + 1000);

                                                    break;
                                                }
                                                else
                                                {

                                                    if(WintuData.AUDIO_PLAY_STATE == "STARTED")
                                                    {
                                                        WintuData.AUDIO_PLAY_STATE = "STOPED";
                                                        adapter.ResetAudioPlayState(position);
                                                        updateView("stop", WintuData.CURRENT_AUDIO_POSITION,adapter.getAudioDurationLikeString(position) );
                                                        StopPlaying();
                                                        cancelTimer();
                                                        break;
                                                    }
                                                    else {
                                                        WintuData.AUDIO_PLAY_STATE = "STARTED";
                                                        checkCounter = 0;
                                                        StartPlaying(dataAudio);
                                                        startTimer((adapter.getAudioDurationInSec(position) * 1000) + 1000);
                                                        break;
                                                    }
                                                }
	                                    case AttachmentType.VIDEO:
                                                StopServices();
                                                ResetWintuDataAudio();
	                                        	WintuData.listview_first_visible_position_imvi = mList.getFirstVisiblePosition();
	                                        	View v_i2 = mList.getChildAt(0);
	                                			WintuData.listview_top_position_imvi = (v_i2 == null) ? 0 : (v_i2.getTop() - mList.getPaddingTop());
	                                        	String videoPath = adapter.getVideoInfo(position);
                                                videoPath = WintuData.SERVER_ADDRESS + videoPath.substring(videoPath.indexOf("video:") + ("video:").length(),videoPath.indexOf("{"));
	                                        	Intent videoPreviewActivity = new Intent(getApplicationContext(), VideoAttachmentPreviewActivity.class);
	                                            videoPreviewActivity.putExtra("video_path", videoPath);
	                                            startActivity(videoPreviewActivity);
	                                            break;

	                                    case AttachmentType.LOCATION:
	                                    	 StopServices();
	                                         WintuData.listview_first_visible_position_imvi = mList.getFirstVisiblePosition();
	                                         View v_i3 = mList.getChildAt(0);
	                                         WintuData.listview_top_position_imvi = (v_i3 == null) ? 0 : (v_i3.getTop() - mList.getPaddingTop());
                                             ResetWintuDataAudio();
	                                         WintuData.NEW_MAP = 0;
	                                         WintuData.POSITION_OF_MAP_IN_CHATLIST = position;
	                                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
	                                                 checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	                                             requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	                                                     PERMISSIONS_GET_LOCATION);
	                                         } else
	                                         {
	                                             showLocation(WintuData.NEW_MAP,position);
	                                         }
	                                      break;
	                                  }
	                        }
	                    	}
                        }
                        catch(Exception e)
                        {
                        	e.printStackTrace();
                        	sendError(e);
						}
            		}
            	});
                // Long-press handler matching the RefreshInBack ones, with ids and senders read
                // from this task's data.
                mList.setOnItemLongClickListener(new OnItemLongClickListener()
                {

                    private int mSelectedRow = 0;


                    @Override
	    					public boolean onItemLongClick(AdapterView<?> arg0, final View v, final int position, long id) {
                        try
                        {
                        	EmojiconTextView tv_message_text = (EmojiconTextView) v.findViewById(R.id.t_text);
                        	EmojiconTextView tv_message_text_ppm = (EmojiconTextView) popup_msg.getContentView().findViewById(R.id.popup_msg_text);
                        	if(tv_message_text.getText().length() >= 23)
                        	{
                        		tv_message_text_ppm.setText(tv_message_text.getText().toString().substring(0,22) + " ...");
                        	}
                        	else
                        	{
                        		tv_message_text_ppm.setText(tv_message_text.getText().toString());
                        	}
                        	if(!adapterMsgId[position].equals(utilityFunctions.SEPARATOR + ""))
                        	{
                        		if(utilityFunctions == null)
	                    			utilityFunctions = new UtilityFunctions();
                        		String msgTxt = tv_message_text.getText().toString();
                        		String msgId = "";
	                    		if(msgTxt.equals(""))
	                    		{
	                    			msgId = adapterMsgId[position];
	                    			if(db == null)
	                    				db = new DatabaseHandler(getApplicationContext());
	                    			msgTxt = db.getMessageText(msgId);
	                    		}
	                    		
	                    		if(!utilityFunctions.isMessageAttachment(msgTxt))
	                            {
                                    popup_msg_tr.showAtLocation(v, Gravity.CENTER, 0, 0);
                                    changeActionBarColor(true);
	                        		popup_msg.showAtLocation(v, Gravity.CENTER, 0, 0);
	                        		clipboardText = tv_message_text.getText().toString();
	                        		mMsgId = adapterMsgId[position];
	                        		mWhoDeletedMsg = data.getMsgFrom()[position].equals("Me") ? "2" : "3";
	                        		mMsgPosition = position;
	                        		mMsgFirstPosition = mList.getFirstVisiblePosition();
	                            }
                        	}
	                		return true;
                        }
                        catch(Exception e)
                        {
                        	e.printStackTrace();
                        	sendError(e);
                        }
	                    return false;
	                }
                });

				Log.d("FriendTalkActivity", "RefreshInBackFromLocalDb->onPostExecute time of execution "
						+ String.valueOf(System.currentTimeMillis() - start) + " ms");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				sendError(e);
			}
		}
	}

	/**
	 * Replaces the sound-effect player: the previous one is released first, then the raw resource
	 * plays on a new one.
	 */
	private void playFile(int soundFileId)
	{
		try
		{
			if (this.player != null) {
			    this.player.release();
			}
			this.player = MediaPlayer.create(this.getApplicationContext(), soundFileId);
			this.player.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts density-independent pixels to pixels using the screen density; 200 dp at density
	 * 3.0 is 600 px.
	 */
	public static float dpToPx(Context context, float valueInDp) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}
	
	/**
	 * Hides the soft keyboard attached to newMessage's window.
	 */
	private void closeKeybord()
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(newMessage.getWindowToken(), 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}
	
	/**
	 * Asks for the keyboard for newMessage without forcing it.
	 */
	private void showKeybord()
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.showSoftInput(newMessage, InputMethodManager.SHOW_IMPLICIT);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}

    /**
     * Supplies drawables for <img> tags in message HTML. Only the source "smile" gets a drawable,
     * emo_wink, sized to its own dimensions; every other source gets null.
     */
    public Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
               Drawable emotion;
               try
               {
	               if(source.equals("smile")){
	            	    emotion = getResources().getDrawable(R.drawable.emo_wink);
		            	emotion.setBounds(0, 0, emotion.getIntrinsicWidth(), emotion.getIntrinsicHeight());
		            	return emotion;
		            	
	               }
	               return null;
	               }
               catch(Exception e)
               {
            	 e.printStackTrace();
            	 sendError(e);
            	 return null;
               }    
          }
    };

    /**
     * Replaces each text smiley with an <img> tag naming an emoticon, or, for ":)", with a numeric
     * character reference. String.replace changes every occurrence, and the keys are applied in
     * HashMap order, which Java does not define, so the result must not depend on one key being
     * handled before another.
     */
    static String replaceSmileys(String text) {
    		HashMap<String, String> smileyToUnicode = new HashMap<String, String>();
    		smileyToUnicode.put(":-)", "<img src='smile'/>");
    		smileyToUnicode.put(":)", "&#128522");
    		smileyToUnicode.put(":-D", "<img src='grin'/>");
    		smileyToUnicode.put(":D", "<img src='grin'/>");
    		smileyToUnicode.put(":*", "<img src='kiss'/>");
    		smileyToUnicode.put(":-*", "<img src='kiss'/>");
    		smileyToUnicode.put(";-)", "<img src='wink'/>");
    		smileyToUnicode.put(";)", "<img src='wink'/>");
    		smileyToUnicode.put(":'-(", "<img src='cry'/>");
    		smileyToUnicode.put(":'(", "<img src='cry'/>");
    		smileyToUnicode.put(":-o", "<img src='surprise'/>");
    		smileyToUnicode.put(":o", "<img src='surprise'/>");
    		smileyToUnicode.put(":-/", "<img src='skeptical'/>");
    		smileyToUnicode.put("x-(", "<img src='angry'/>");
    		smileyToUnicode.put("x(", "<img src='angry'/>");
    		smileyToUnicode.put("X-(", "<img src='angry'/>");
    		smileyToUnicode.put("X(", "<img src='angry'/>");
    		smileyToUnicode.put(":-(", "<img src='frown'/>");
    		smileyToUnicode.put(":(", "<img src='frown'/>");
    		smileyToUnicode.put("B-)", "<img src='coolsmile'/>");
    		smileyToUnicode.put("B)", "<img src='coolsmile'/>");
    		smileyToUnicode.put(":-P", "<img src='tongue'/>");
    		smileyToUnicode.put(":P", "<img src='tongue'/>");
    		smileyToUnicode.put(":-p", "<img src='tongue'/>");
    		smileyToUnicode.put(":p", "<img src='tongue'/>");
    		smileyToUnicode.put("<3", "<img src='heart'/>");
    		for (Map.Entry<String, String> entry : smileyToUnicode.entrySet()) {
    			  String key = entry.getKey();
    			  String value = entry.getValue();
    			  text = text.replace(key, value);
    		}
    		return text;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	try
		{
	    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    		if(popup_msg.isShowing())
	    		{
	    			popup_msg.dismiss();
	    			popup_msg_tr.dismiss();
                    changeActionBarColor(false);
	    		}
    			else if(popup.isShowing() && rlEmotions.getVisibility() == View.VISIBLE)
    			{
    				popup.dismiss();
    				displaySmileLayout(false);
    			}
    			else if(popup.isShowing())
    			{
    				popup.dismiss();
    			}
    			else if(rlEmotions.getVisibility() == View.VISIBLE)
    			{
    				displaySmileLayout(false);
    			}
    			else
    			{
                    if (sendFile != null && sendFile.getStatus() == AsyncTask.Status.RUNNING)
                        sendFile.cancel(true);
                    if(uploadFile != null) {
                        Log.d("FriendTalkActivity",uploadFile.getStatus().toString());
                        uploadFile.cancel(true);
                    }

                    StopServices();
                    Intent nextActivity = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                    nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(nextActivity);
                    finish();
    			}
	    		return true;
	    	}
	    	return super.onKeyDown(keyCode, event);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
			return false;
		}
    }
	
	@Override
	public void onDestroy(){
        try {
            Log.d("FriendTalkActivity", "onDestroy");
            super.onDestroy();
			if(running)
				run.cancel(true);
			if(popup.isShowing()){
				popup.dismiss();
			}
			// Without this, the status Runnable would keep reposting itself on handler every 30
			// seconds.
			handler.removeCallbacks(FriendStatusHandler);
			if (sendFile != null && sendFile.getStatus() == AsyncTask.Status.RUNNING)
                sendFile.cancel(true);

            if (uploadFile != null && uploadFile.getStatus() == AsyncTask.Status.RUNNING)
                uploadFile.cancel(true);
            StopServices();
            if (player != null)
                player.release();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}
	
	@Override
	protected void onResume() {
		try
		{
            Log.d("FriendTalkActivity", "onResume");
			long start = System.currentTimeMillis();
			super.onResume();
			db = new DatabaseHandler(getApplicationContext());
			user = db.getUserDetails();
            db.delMesNotif(email);
            int brojNaNotifikacijiBezovoeMessageOnResume = db.getAllNotifCount();

            if (brojNaNotifikacijiBezovoeMessageOnResume == 0)
                ShortcutBadger.removeCount(getApplicationContext());
            else
                ShortcutBadger.applyCount(getApplicationContext(), brojNaNotifikacijiBezovoeMessageOnResume);
	        if(!running)
            {
                    if(comeFromActivity == ComeFrom.DELETE_MESSAGES_ACTIVITY)
                    {
                        run = new RefreshInBack();
                        run.execute(new Boolean[] {new Boolean(true), new Boolean(false)});
                    }
                    else
                    {
                        // This local run is a RefreshInBackFromLocalDb; it touches neither the
                        // running flag nor the run field, so onPause does not cancel it.
                        RefreshInBackFromLocalDb run = new RefreshInBackFromLocalDb();
                        run.execute();
                    }
               }
	        
	        notificationProcessing();
	        
	        // Calling run directly makes the first status check happen now; the Runnable then
	        // repeats itself every FRIEND_STATUS_CHECK_INTERVAL.
	        FriendStatusHandler.run();
	        IntentFilter filterr = new IntentFilter();
	        // Receives broadcasts sent with ACTION_MAIN. Every broadcast first refreshes the
	        // summary notification; then the WintuType and sender extras decide the rest, and
	        // "newmessage" or "newfriend" from this chat's friend starts a server refresh when
	        // none is running.
	        filterr.addAction(Intent.ACTION_MAIN);
            mReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                	try
                	{
                		notificationProcessing();
                		
                		String type = intent.getStringExtra("WintuType");
                		if(type.equals("newmessage"))
                  	 	{
                  	 		String new_sender = intent.getStringExtra("sender");
                  	 		if(new_sender.equals(email))
                  	 		{
                  	 			if(!running)
                  	 			{
                  	 				run = new RefreshInBack();
                  	 				run.execute(new Boolean[] { new Boolean(true), new Boolean(false)});
                  	 			}
                  	 		}
                  	 	}
                  	 	else
                  	 	{
                  	 		if(type.equals("newfriend"))
                  	 		{
	                  	 		String new_sender = intent.getStringExtra("sender");
	                  	 		if(new_sender.equals(email))
	                  	 		{
	                  	 			if(!running)
	                  	 			{
	                  	 				run = new RefreshInBack();
	                  	 				run.execute(new Boolean[] { new Boolean(true), new Boolean(false)});
	                  	 			}
	                  	 		}
                  	 		}
                  	 	}
                	}
                	catch(Exception e)
                	{
                		e.printStackTrace();
                		sendError(e);
                	}
            	}
        	};
        	registerReceiver(mReceiver, filterr);
        	Log.d("FriendTalkActivity", "onResume time of execution "
					+ String.valueOf(System.currentTimeMillis() - start) + " ms");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}
	
	@Override
	protected void onPause() {
		try
		{
            Log.d("FriendTalkActivity", "onPause");
			long start = System.currentTimeMillis();
			super.onPause();
			unregisterReceiver(mReceiver);
			if(running)
				run.cancel(true);
            Log.d("FriendTalkActivity", "onPause time of execution "
					+ String.valueOf(System.currentTimeMillis() - start) + " ms");
            StopServices();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}
	
	/**
	 * Builds today's date at midnight as year-month-day with two-digit month and day;
	 * Calendar.MONTH 2 becomes "03" and day 5 becomes "05". Returns null if anything throws.
	 */
	private String generateDate() {
		String date = null;
		try
		{
			Calendar c = Calendar.getInstance();
			String year = String.valueOf(c.get(Calendar.YEAR));
			String month = String.valueOf(c.get(Calendar.MONTH)+1); // Month a base on 0
			if(month.length() < 2)	month = "0" + month;
			String day = String.valueOf(c.get(Calendar.DATE));
			if(day.length() < 2)	day = "0" + day;
			date = year + "-" + month + "-" + day + " 00:00:00";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
		return date;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try
		{
			if(popup.isShowing()){
				popup.dismiss();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
		return super.dispatchTouchEvent(ev);
	}

    /**
     * Shows or hides the emoji panel by moving the input panel. When shown, the emoji panel is
     * pinned to the bottom edges, the input panel's bottom rules are cleared (an anchor of 0
     * removes a rule) and it is placed above rl_emojicons. When hidden, the input panel is pinned
     * to the bottom again. The smiley button's background reflects the state.
     */
    private void displaySmileLayout(boolean present)
    {
    	try
    	{
    		if(present)
    		{
    			RelativeLayout.LayoutParams rlEmotionsParams = (RelativeLayout.LayoutParams) rlEmotions.getLayoutParams();
	    		rlEmotionsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
	    		rlEmotionsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
	    		rlEmotionsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
	    		rlEmotions.setLayoutParams(rlEmotionsParams);
    			
    			RelativeLayout.LayoutParams rlAttachmentPanelParams = (RelativeLayout.LayoutParams) rlAttachmentPanel.getLayoutParams();
	    		rlAttachmentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	    		rlAttachmentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	    		rlAttachmentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	    		rlAttachmentPanelParams.addRule(RelativeLayout.ABOVE, R.id.rl_emojicons);
	    		rlAttachmentPanel.setLayoutParams(rlAttachmentPanelParams);
	    		
	    		rlEmotions.setVisibility(View.VISIBLE);
	    		btnSmajli.setBackgroundResource(R.drawable.smajli_os);
    		}
    		else
    		{
    			RelativeLayout.LayoutParams rlAttachmentPanelParams = (RelativeLayout.LayoutParams) rlAttachmentPanel.getLayoutParams();
    			rlAttachmentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
    			rlAttachmentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
    			rlAttachmentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
    			rlAttachmentPanel.setLayoutParams(rlAttachmentPanelParams);
    			
    			rlEmotions.setVisibility(View.GONE);
    			btnSmajli.setBackgroundResource(R.drawable.drawable_button_smajli_selector);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		sendError(e);
    	}	
    }
    /**
     * Replaces whatever is in rl_emojicons with a new EmojiconsFragment, passing useSystemDefault
     * through.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
    	try
    	{
        	FragmentManager fm = getSupportFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.replace(R.id.rl_emojicons, EmojiconsFragment.newInstance(useSystemDefault));
    		ft.commit();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		sendError(e);
    	}	
    }
    
    /**
     * Uses the older android.text ClipboardManager before Honeycomb, and from Honeycomb on the
     * android.content one with a ClipData labelled "Copied Text".
     */
    private void copyToClipbord(String text)
    {
    	try
    	{
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
        	{
            	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            	clipboard.setText(text);
        	}
        	else
        	{
            	android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
            	ClipData clip = ClipData.newPlainText("Copied Text", text);
            	clipboard.setPrimaryClip(clip);
        	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		sendError(e);
    	}
    }

    /**
     * Reports an exception: the full stack trace is turned into a string and cut to its first 2000
     * characters, so a 3500-character trace keeps characters 0 to 1999. The result is passed to
     * userFunctions.addToWituErrorLog.
     */
    private void sendError(Exception ex)
	{
		try
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			if (sw.toString().length() > 2000)
				exceptionAsString = sw.toString().substring(0, 2000);
			else
				exceptionAsString = sw.toString();
			if(userFunctions == null)
				userFunctions = new UserFunctions(getApplicationContext());
			userFunctions.addToWituErrorLog(exceptionAsString);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sendError(e);
		}
	}
    
    /**
     * Keeps the single summary notification in step with the database. This friend's entries are
     * removed first, and with none left GLOBAL_NOTIF_ID is cancelled. Otherwise the last stored
     * notification's sender and type build an ongoing notification whose text gives the count when
     * there is more than one entry, such as "You have 3 new messages", or names the sender when
     * there is exactly one.
     */
    private void notificationProcessing()
    {
    	try
    	{
        	db = new DatabaseHandler(getApplicationContext());
		    db.delFrNotif(email);
		    db.delMesNotif(email);
		    
		    int notifCount = db.getAllNotifCount();
		    if(notifCount == 0)
		    {
		    	NotificationManager nmgr =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            	nmgr.cancel(GLOBAL_NOTIF_ID);
		    }
		    else
		    {
		    	
		    	HashMap<String, String> mesInfo = db.getLastNotifData();
		    	String sender = "";
		    	String type = "";
		    	if(mesInfo.containsKey("sender") && mesInfo.containsKey("type"))
		    	{
		    		sender = mesInfo.get("sender");
		    		type = mesInfo.get("type");
		    	}
		    	// Both sender and type must be non-empty; otherwise nothing is posted and any
		    	// existing notification stays as it was.
		    	if(!sender.equals("") && !type.equals(""))
		    	{
		    		String startActivity = "";
		    		// Type "message" sends action "message" to StartActivity; any other type sends
		    		// "addfriend".
		    		if(type.equals("message"))
		    		{
		    			startActivity = "message";
		    		}
		    		else
		    			startActivity = "addfriend";
			    	
			    	String contentText;
			    	if(notifCount > 1)
			    	{
			    		contentText = "You have " + notifCount + " new messages";
			    	}
			    	else
			    	{
			    		contentText = "New message from " + db.getFriendName(sender);
			    	}
			    	
				    NotificationManager nmgr =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Intent i = new Intent(getApplicationContext(), StartActivity.class);
		            i.putExtra("action", startActivity);
		            i.putExtra("email", sender);
		            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            // Request code 20 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
		            // replaces its extras, so tapping the notification opens the latest sender.
		            PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), 20, i, PendingIntent.FLAG_UPDATE_CURRENT);
		            
		            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		                int importance = NotificationManager.IMPORTANCE_DEFAULT;
		                // Android keeps one channel per id, so repeating this call on later passes
		                // does not create a second channel.
		                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", importance);
		                mChannel.setShowBadge(true);
		                // The same silent channel the push service posts 1197 on.
		                mChannel.setSound(null, null);
		                mChannel.enableVibration(false);
		                nmgr.createNotificationChannel(mChannel);
		            }
		            
		            // On Android O and newer, Notification.Builder needs the channel id; older
		            // versions use the constructor without it.
		            Notification.Builder nb = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
		                    ? new Notification.Builder(getApplicationContext(), CHANNEL_ID) : new Notification.Builder(getApplicationContext());

		            nb.setAutoCancel(false);
		    	    nb.setContentTitle("Wintu");
		    	    nb.setContentText(contentText);
		    	    nb.setSmallIcon(R.drawable.new_message);
		    	    nb.setContentIntent(activity);
		    	    nb.setOngoing(true);

		    	    Notification notif = null;
		    	    // build() exists from Jelly Bean on; earlier versions use getNotification().
		    	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		    	    {
		    	    	notif = nb.build();
		    	    	} 
		    	    else 
		    	    {
		    	    	notif = nb.getNotification();
		    	    }
		            nmgr.notify(GLOBAL_NOTIF_ID, notif);
		    	}
		    }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		sendError(e);
    	}
    }

    /**
     * Starts one GetFriendStatus and schedules itself again after FRIEND_STATUS_CHECK_INTERVAL on
     * handler, so the poll keeps going until onDestroy removes it.
     */
    final Runnable FriendStatusHandler = new Runnable() {
       public void run() {
          try {
        	  GetFriendStatus getFriendsStatus = new GetFriendStatus();
        	  getFriendsStatus.execute();
        	  handler.postDelayed(this, FRIEND_STATUS_CHECK_INTERVAL);
          }
          catch(Exception e)
          {
        	  e.printStackTrace();
        	  sendError(e);
          }
       }
    };

    /**
     * Sets the status bar to black0_70_transparency while a message popup is open and back to
     * color_status_bar when it closes. Below Lollipop it changes nothing.
     */
    private void changeActionBarColor(boolean changeColor)
    {
        try
        {
            if(changeColor) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.black0_70_transparency));
                }
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
                }
            }
        } catch (Exception e) {
        e.printStackTrace();
        sendError(e);
    }
    }
}
