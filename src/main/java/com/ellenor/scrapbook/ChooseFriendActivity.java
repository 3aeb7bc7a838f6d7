/*
 * Shows the logged-in user's friends as a list for choosing a chat partner, with two search
 * fields, a dropdown menu and a long-press popup that opens details, opens a chat or removes the
 * friend. Rows come from the local database through two AsyncTasks: RefreshInBackFromLocalDb
 * rebuilds from stored friends, while RefreshInBack first shows stored friends, then syncs friends
 * and messages from the server and rebuilds only when something changed. Both fill one shared set
 * of parallel arrays, in FriendComparator order, and hand them to a new UserListAdapter. onResume
 * picks the task (a server sync only right after login) and registers a receiver that starts local
 * rebuilds on new-message or new-friend broadcasts; onPause unregisters it. Scroll position is
 * saved to static fields before leaving the screen and restored after every rebuild.
 */
package com.ellenor.scrapbook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.PushService;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UserListAdapter;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.ellenor.scrapbook.library.WintuData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, the shared row arrays and the flags through which the refresh tasks, listeners
 * and lifecycle methods coordinate; the views used by the listeners are bound in onCreate, so
 * handlers depend on onCreate having finished.
 */
public class ChooseFriendActivity extends Activity {

	private ListView mList;
	/**
	 * Replaced by a new instance on each list rebuild; the search watchers and popup handlers read
	 * it through this field, and the watchers skip filtering while it is still null.
	 */
	UserListAdapter adapter;

	private ImageView fab;
	private TextView txtSenka, txtNoFriends, txtTitle;
	private RelativeLayout ll;

	/**
	 * Parallel row arrays: index i in email, name, text, rejected, count, first_letters,
	 * msg_dates, avatar_colors and profile_images describes the same friend. They are reallocated
	 * to friends.size() on each rebuild and passed together to UserListAdapter.setData.
	 */
	private String[] email;
	private String[] name;
	private String[] avatar_colors;
	private String[] first_letters;
	private Spanned[] text;
	private String[] rejected;
	private String[] count;
	private String[] msg_dates;
	private String marker = "";
	private Button btn, btnIks, btnIks1, btnSearch, btnSearch1, btnActionBack;
	private EditText searchText;
	private EditText searchText1;

	/**
	 * Raw last-message text per row before it is parsed as HTML into text; attachments are first
	 * replaced by a description and other messages shortened.
	 */
	private String[] lastMsg;
	/**
	 * Status text shared between a task's background step and its onPostExecute: empty means
	 * success, anything else is shown as a toast instead of rebuilding the list.
	 */
	private String mes = null;
	private TextView errorMsg, tvName, tvEmail;
	private AlertDialog Dialog;
	private ProgressBar progressBar;

	private String[] profile_images;

	private UserFunctions userFunctions;
	/**
	 * Account row from getUserDetails; the uid key marks a logged-in user and gates refreshes,
	 * receiver registration and friend removal.
	 */
	private HashMap<String, String> user = null;
	private DatabaseHandler db = null;
	/**
	 * Friend rows from getAllowedFriends; the indices read here are 0 uid, 1 name, 2 email, 3
	 * rejected, 4 count and 5 image path.
	 */
	private List<String[]> friends = new ArrayList<String[]>();

	// JSON Response node names
	private static String KEY_ERROR = "error";
	/**
	 * The server reports errors as a numeric error field, parsed with Integer.parseInt, plus this
	 * message field read when that number is not 0.
	 */
	private static String KEY_ERROR_MSG = "error_msg";
	/**
	 * Set by the receiver on a new-message broadcast and cleared by RefreshInBack.onPostExecute
	 * after a rebuild; together with changed it decides whether a finished server sync rebuilds
	 * rows.
	 */
	private boolean newMessage = false;

	/**
	 * Created fresh in each onResume and unregistered in onPause, under the same uid check in both
	 * places so registration and removal stay paired.
	 */
	private BroadcastReceiver mReceiver;
	/**
	 * Set by RefreshInBack.doInBackground when it adds, updates or removes a local friend row.
	 */
	public boolean changed;
	/**
	 * True only between RefreshInBack.onPreExecute and its onPostExecute; RefreshInBackFromLocalDb
	 * never sets it, so onPause and onDestroy cancel run only during a server sync, and the
	 * receiver skips starting a new-message rebuild during one.
	 */
	private boolean running = false;
	private boolean scrolling = false;

	private ImageView meni_btn, btnBack;
	/**
	 * meniActive tracks whether the menu button last opened the dropdown; dispatchCloseMeni is set
	 * by dispatchTouchEvent when a touch-down just dismissed it, which lets the button's click
	 * tell a closing tap from an opening one.
	 */
	boolean meniActive = false;
	boolean dispatchCloseMeni = false;
	PopupWindow popup, userdetails_popup, user_details_transparenet;
	/**
	 * Row last long-pressed, read by the details, chat and remove entries of the user popup; -1
	 * until a long-press happens.
	 */
	int mListLongClickPosition = -1;

	/**
	 * Most recently started refresh task, kept so onPause and onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> run;
	protected AsyncTask<String, Void, Void> run1;

	private UtilityFunctions utilityFunctions;

	/**
	 * Request code matched in onRequestPermissionsResult for the contacts permission asked before
	 * opening the phonebook.
	 */
	private static final int PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CONTACT = 2005;
	/**
	 * NOTIF_ID is cancelled when a chat is opened from a row; GLOBAL_NOTIF_ID is the summary
	 * notification that notificationProcessing rebuilds or cancels.
	 */
	private static final int NOTIF_ID = 1195;
	private static final int FRNOTIF_ID = 1196;
	private static final int GLOBAL_NOTIF_ID = 1197;
	/**
	 * Channel id for the summary notification on Android O and later.
	 */
	private static String CHANNEL_ID = "WINTU CHANNEL";

	private FrameLayout frmBottomFriends;
	private FrameLayout frmBottomMessages;
	private FrameLayout frmBottomSettings;
	private ImageView imgFriends;
	private ImageView imgMessages;
	private ImageView imgSettings;

	/**
	 * Requests the keyboard for the title-bar search field with SHOW_IMPLICIT, the flag for a
	 * request the user did not explicitly make; failures are logged and reported through sendError
	 * rather than thrown.
	 */
	private void showKeybord() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchText1, InputMethodManager.SHOW_IMPLICIT);
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Any view in the window yields the same window token, so hiding through searchText1's token
	 * works whichever view has focus.
	 */
	private void closeKeybord() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText1.getWindowToken(), 0);
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Used by the menu button: it hides the keyboard only when some view has focus, because the
	 * window token is taken from that focused view. Exceptions are only printed, since a static
	 * method cannot reach sendError.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (activity != null && activity.getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Saves the list's scroll state before the screen leaves the foreground so the next rebuild
	 * can restore it, then unregisters the receiver and cancels a running server sync.
	 */
	@Override
	protected void onPause() {
		try {
			//get current listview position
			WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
			View v = mList.getChildAt(0);
			// Offset of the first visible row from the list's top padding, zero or negative once
			// scrolled; with no rows it is 0, so the restore falls back to setSelection or the top
			// of the list.
			WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();

			Log.d("ChooseFriendActivity", "onPause");

			final long startTime = System.currentTimeMillis();

			super.onPause();
			// Clearing broadcast receiver
			if ((user.containsKey("uid"))) {
				if (mReceiver != null) {
					unregisterReceiver(mReceiver);
				}
			}
			if (running) {
				run.cancel(true);
			}
			final long stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "onPause time of execution " + String.valueOf(stopTime - startTime) + " ms");
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Captures the stack trace as text, keeps at most its first 2000 characters (a 5000-character
	 * trace is cut to 2000, a 300-character one is sent whole) and passes it to the error-log call
	 * on UserFunctions. userFunctions is created here if an error comes before onCreate assigns
	 * it, and failures while reporting are only printed so reporting adds no exceptions of its
	 * own.
	 */
	private void sendError(Exception e) {
		try {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String err = errors.toString();
			err = err.substring(0, Math.min(err.length(), 2000));
			if (userFunctions == null) {
				userFunctions = new UserFunctions(getApplicationContext());
			}
			userFunctions.addToWituErrorLog(err);
		}
		catch (Exception ee){
			ee.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the contacts request is handled: a grant opens PhonebookActivity tagged
		// pp=ChooseFriend after saving scroll state, while a denial, or an empty result from a
		// cancelled request, leaves the screen unchanged.
		if (requestCode == PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CONTACT && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent myIntent = new Intent(getApplicationContext(), PhonebookActivity.class);
				myIntent.putExtra("pp", "ChooseFriend");
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
				View v = mList.getChildAt(0);
				WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
				startActivity(myIntent);
			}
		}
	}

	@Override
	public void onResume() {
		// Each resume dismisses popups left open, reloads the user from the database and, for a
		// logged-in user, starts one refresh and registers a new receiver; without a uid it opens
		// LoginActivity instead.
		try {
			Log.d("ChooseFriendActivity", "onResume");
			final long startTime = System.currentTimeMillis();
			super.onResume();
			if (userdetails_popup.isShowing()) {
				userdetails_popup.dismiss();
			}
			// The backdrop popup darkened the status bar when shown, so closing it here also
			// restores the normal colour.
			if (user_details_transparenet.isShowing()) {
				user_details_transparenet.dismiss();
				changeActionBarColor(false);
			}
			db = new DatabaseHandler(getApplicationContext());
			user = db.getUserDetails();

			// Launch Login Activity if user is not logged in
			if ((user.containsKey("uid"))) {
				checkPushServiceState();
				// getIntent returns the intent last passed to setIntent in onNewIntent, so the
				// previous_activity extra reflects the latest launch.
				Bundle extras = getIntent().getExtras();
				boolean isAfterLogin = false;
				if (extras != null) {
					String pr_aktivity = extras.getString("previous_activity");
					if (pr_aktivity != null) {
						if (pr_aktivity.equals("login")) {
							isAfterLogin = true;
						}
					}
				}
				// Only a launch marked previous_activity=login runs the server sync, which fills
				// the local friend and message tables; other resumes rebuild from the local
				// database alone.
				if (isAfterLogin) {
					run = new RefreshInBack().execute();
				} else {
					run = new RefreshInBackFromLocalDb().execute();
				}

				// The receiver matches broadcasts sent with ACTION_MAIN and reacts according to
				// their type string extra.
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				mReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d("ChooseFriendActivity", "onResume BroadcastReceiver");
						final String notificationType = intent.getStringExtra("WintuType");
						// A new message sets newMessage and starts a local rebuild unless a server
						// sync is running; in that case the sync's onPostExecute sees newMessage
						// and rebuilds when it finishes.
						if (notificationType.equals("newmessage")) {
							newMessage = true;
							intent.getStringExtra("sender");
							if (!running) {
								try {
									run = new RefreshInBackFromLocalDb().execute();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// A new friend starts a local rebuild without checking running.
						if (notificationType.equals("newfriend")) {
							run = new RefreshInBackFromLocalDb().execute();
						}
					}
				};
				registerReceiver(mReceiver, filter);
			} else {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
			}
			final long stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "onResume time of execution " + String.valueOf(stopTime - startTime) + " ms");
		}catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			Log.d("ChooseFriendActivity", "onNewIntent");
			txtNoFriends.setVisibility(View.GONE);

			final long startTime = System.currentTimeMillis();
			super.onNewIntent(intent);
			setIntent(intent);
			final long stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "onNewIntent time of execution " + String.valueOf(stopTime - startTime) + " ms");
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		try {
			Log.d("ChooseFriendActivity", "onCreate");
			final long startTime = System.currentTimeMillis();
			super.onCreate(icicle);

			setContentView(R.layout.choosefriend_redizajn);
			// Keeps the keyboard closed when the screen opens even though the layout contains
			// editable search fields.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			changeActionBarColor(false);

			progressBar = findViewById(R.id.phonebok_progress_bar);
			mList = findViewById(R.id.l_list_choose);
			mList.setVerticalScrollBarEnabled(false);

			ll = findViewById(R.id.home_root);
			fab = findViewById(R.id.FAB);
			txtTitle = findViewById(R.id.choose_friend_title);
			searchText = (EditText) findViewById (R.id.choose_friend_search_text);
			searchText1 = (EditText) findViewById (R.id.choose_friend_search_text1);


			btnSearch = findViewById (R.id.choose_friend_magnifier);
			btnSearch1 = findViewById (R.id.choose_friend_magnifier1);
			btnBack = findViewById(R.id.chose_friends_image_back);

			btnIks = findViewById (R.id.choose_friend_iks);
			btnIks1 = findViewById (R.id.choose_friend_iks1);


			txtSenka = findViewById(R.id.listview_senka);
			txtNoFriends = findViewById(R.id.tv_no_friends);

			meni_btn = findViewById(R.id.meni_icon);


			// Popup contents are inflated once, and their click targets are later found by child
			// index, so reordering children in these layouts changes which handler each entry
			// gets.
			LinearLayout containerP = (LinearLayout) getLayoutInflater().inflate(R.layout.main_menu_dropdown, null);
			popup = new PopupWindow(containerP, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout container1 = (LinearLayout) getLayoutInflater().inflate(R.layout.selected_user_popup, null);
			userdetails_popup = new PopupWindow(container1, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout container2 = (LinearLayout) getLayoutInflater().inflate(R.layout.selected_user_popup_tr_back, null);
			// Full-screen popup shown behind the user-details popup as a dimmed backdrop; tapping
			// it closes both.
			user_details_transparenet = new PopupWindow(container2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


			// Hide the add button while the soft keyboard is open
			final View activityRootView = findViewById(R.id.activityRoot);
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {

					// Height the window lost to the soft keyboard: the root view keeps the full
					// height while the activity root shrinks. Above 200 dp (400 px at density 2.0)
					// the keyboard is taken to be open.
					int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
					if (heightDiff > dpToPx(getApplicationContext(), 200)) {
						fab.setVisibility(View.GONE);
					} else {
						fab.setVisibility(View.VISIBLE);
					}
				}
			});
			// Check login status in database
			userFunctions = new UserFunctions(getApplicationContext());
			utilityFunctions = new UtilityFunctions();

			setTitle("Select friend for chat");
			// onResume reloads user from the database anyway, so for a logged-in user this block
			// mainly starts the push service early; otherwise LoginActivity is opened and user
			// stays null here.
			if (userFunctions.isUserLoggedIn(getApplicationContext())) {
				db = new DatabaseHandler(getApplicationContext());
				user = db.getUserDetails();
				checkPushServiceState();
			} else {
				// user is not logged in show login screen
				Intent login = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(login);
			}

			fab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The image loader is initialised with its default configuration only if no
					// earlier code has done so, before AddFriendActivity uses it.
					if (!ImageLoader.getInstance().isInited()) {
						UtilityFunctions.initImageLoaderLibraryDefaultConfig(getApplicationContext());
					}
					Intent myIntent = new Intent(getApplicationContext(), AddFriendActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				}
			});

			// Expands the title bar into a search field: title and magnifier hide, the back arrow
			// and searchText1 show, and focus is requested both before and after asking for the
			// keyboard.
			btnSearch1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					btnBack.setVisibility(View.VISIBLE);
					txtTitle.setVisibility(View.GONE);
					btnSearch1.setVisibility(View.GONE);

					searchText1.setVisibility(View.VISIBLE);
					searchText1.requestFocus();
					searchText1.setCursorVisible(true);
					searchText1.setFocusable(true);
					showKeybord();
					searchText1.requestFocus();
					searchText1.setCursorVisible(true);
				}
			});
			// Tapping either search field closes the dropdown menu and the user-details popup.
			searchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closeMeni();
					userdetails_popup.dismiss();
				}
			});
			searchText1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closeMeni();
					userdetails_popup.dismiss();
				}
			});

			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Collapses search back to the title bar and clears the query; clearing fires
					// the text watcher, which filters the adapter with an empty string.
					btnBack.setVisibility(View.GONE);
					txtTitle.setVisibility(View.VISIBLE);
					btnSearch1.setVisibility(View.VISIBLE);
					searchText1.setVisibility(View.GONE);
					if (btnIks1.isShown()){
						btnIks1.setVisibility(View.GONE);
					}
					if (searchText1.getText().toString() != "") {
						searchText1.setText("");
					}
					closeKeybord();

				}
			});

			searchText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int p=(int) utilityFunctions.convertDpToPixel(6);
					if (s.length() > 0) {

						btnSearch.setVisibility(View.GONE);
						btnIks.setVisibility(View.VISIBLE);
						int p1=(int) utilityFunctions.convertDpToPixel(20);
						searchText.setPadding(p1,0,0,p);


					} else {

						btnSearch.setVisibility(View.VISIBLE);
						btnIks.setVisibility(View.GONE);
						searchText.setPadding(0,0,0,p);

					}
					if (adapter!=null){
					adapter.getFilter().filter(s);
					}
				}

				@Override
				public void afterTextChanged(Editable arg0) {


				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}
			});
			searchText1.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int p=(int) utilityFunctions.convertDpToPixel(6);
					if (s.length() > 0) {
						searchText1.setTextColor(Color.parseColor("#ffffff"));
						btnSearch1.setVisibility(View.GONE);
						btnIks1.setVisibility(View.VISIBLE);
						int p1=(int) utilityFunctions.convertDpToPixel(20);
						searchText1.setPadding(p1,0,0,p);


					} else {
						searchText1.setTextColor(Color.parseColor("#60ffffff"));
						btnSearch1.setVisibility(View.VISIBLE);
						btnIks1.setVisibility(View.GONE);
						searchText1.setPadding(0,0,0,p);

					}
					if (adapter!=null){
						adapter.getFilter().filter(s);
					}
				}

				@Override
				public void afterTextChanged(Editable arg0) {


				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}
			});
			btnIks.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					searchText.setText("");
					btnIks.setVisibility(View.GONE);


				}
			});
			btnIks1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// setText fires the watcher synchronously, which makes btnSearch1 visible
					// again; the hide that follows keeps only the open field and back arrow in the
					// title bar.
					searchText1.setText("");
					btnIks1.setVisibility(View.GONE);
					btnSearch1.setVisibility(View.GONE);

				}
			});

			mList.setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState){
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			mList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mList.setVerticalScrollBarEnabled(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						mList.setVerticalScrollBarEnabled(false);
					}
					return false;
				}
			});

			meni_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideSoftKeyboard(ChooseFriendActivity.this);
					btnBack.setVisibility(View.GONE);
					txtTitle.setVisibility(View.VISIBLE);
					btnSearch1.setVisibility(View.VISIBLE);
					searchText1.setVisibility(View.GONE);
					btnIks1.setVisibility(View.GONE);
					searchText1.setText("");

					if (meniActive == false) {
						meniActive = true;
						popup.showAsDropDown(view);
					} else if (meniActive == true && dispatchCloseMeni == false) {
						meniActive = true;
						popup.showAsDropDown(view);
					} else if (meniActive == true && dispatchCloseMeni == true) {
						meniActive = false;
						popup.dismiss();
					}
				}
			});

			// Child 1 of the menu opens the phonebook; on Android 6.0 and later the contacts
			// permission is requested first, and onRequestPermissionsResult completes the
			// navigation after a grant.
			View ll_meni = containerP.getChildAt(1);
			ll_meni.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (popup.isShowing()) {
						popup.dismiss();
					}
					if (Build.VERSION.SDK_INT >= 23) {
						if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQ_READ_EXT_STORAGE_BY_CONTACT);
						} else {
							Intent myIntent = new Intent(getApplicationContext(), PhonebookActivity.class);
							myIntent.putExtra("pp", "ChooseFriend");
							myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
							View v = mList.getChildAt(0);
							WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
							startActivity(myIntent);
						}
					} else {
						Intent myIntent = new Intent(getApplicationContext(), PhonebookActivity.class);
						myIntent.putExtra("pp", "ChooseFriend");
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
						View v = mList.getChildAt(0);
						WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
						startActivity(myIntent);
					}
				}
			});

			// Child 3 of the menu opens settings.
			View ll_meni1 = containerP.getChildAt(3);
			ll_meni1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (popup.isShowing()) {
						popup.dismiss();
					}
					Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				}
			});

			//user selected popup
			View ll_user_details_1 = container1.getChildAt(2);
			ll_user_details_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// These popup handlers read mListLongClickPosition, set by the long-click
					// listener when the popup opened, and look the row up in the current adapter.
					final String selectedEmail = adapter.getEmail(mListLongClickPosition).toString();
					final String userName = adapter.getName(mListLongClickPosition).toString();
					final String userAvatarDrawable = adapter.getAvatarColor(mListLongClickPosition).toString();

					Intent myIntent = new Intent(getApplicationContext(), FriendDetailsActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myIntent.putExtra("email", selectedEmail);
					myIntent.putExtra("name", userName);
					myIntent.putExtra("avatar_color", userAvatarDrawable);
					startActivity(myIntent);
				}
			});

			// Child 4 opens the chat with the long-pressed friend, saving scroll state as a row
			// click does.
			View ll_user_details_3 = container1.getChildAt(4);
			ll_user_details_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final String selectedEmail = adapter.getEmail(mListLongClickPosition).toString();
					final String userName = adapter.getName(mListLongClickPosition).toString();
					final String userAvatarDrawable = adapter.getAvatarColor(mListLongClickPosition).toString();

					Intent myIntent = new Intent(getApplicationContext(), FriendTalkActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myIntent.putExtra("email", selectedEmail);
					myIntent.putExtra("name", userName);
					myIntent.putExtra("avatar_color", userAvatarDrawable);
					WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
					View v = mList.getChildAt(0);
					WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
					startActivity(myIntent);
				}
			});

			// Child 6 removes the friend through RemoveFriend, whose onPreExecute closes the
			// popups.
			View ll_user_details_5 = container1.getChildAt(6);
			ll_user_details_5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final String selectedEmail = adapter.getEmail(mListLongClickPosition).toString();
					new RemoveFriend().execute(selectedEmail);
				}
			});

			// container2 has no parent when inflated with a null root, so getRootView returns the
			// container itself and the whole backdrop takes the tap.
			View ll_user_trans_details = container2.getRootView();
			ll_user_trans_details.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					userdetails_popup.dismiss();
					user_details_transparenet.dismiss();
					changeActionBarColor(false);
				}
			});

			setFontForControls();

			final long stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "onCreate time of execution " + String.valueOf(stopTime - startTime) + " ms");
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Clears this friend's friend and message notification records, then rebuilds the single
	 * summary notification from what remains: a total of zero cancels it and removes the launcher
	 * badge count, otherwise the most recent record supplies the sender and type. Runs on
	 * RemoveFriend's background thread.
	 */
	private void notificationProcessing(String selectedEmail) {
		try {
			String action = "message";
			db = new DatabaseHandler(getApplicationContext());
			db.delFrNotif(selectedEmail);
			db.delMesNotif(selectedEmail);

			int notifCount = db.getAllNotifCount();
			if (notifCount == 0) {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GLOBAL_NOTIF_ID);
				ShortcutBadger.removeCount(getApplicationContext());
	        } else {
				String sender = "";
				String type = "";
				HashMap<String, String> map = db.getLastNotifData();
				// Both keys are needed; if either is missing the strings stay empty and no new
				// notification is posted.
				if (map.containsKey("sender") && (map.containsKey("type"))){
					sender = map.get("sender");
					type = map.get("type");
				}
				if (!(sender.equals("")) && !(type.equals(""))) {
					// Any type other than message makes a tap on the notification open with action
					// addfriend.
					if (!(type.equals("message"))) {
						action = "addfriend";
	                }

					String message;
					// Text depends on the total: 3 records give "You have 3 new messages", a
					// single one gives "New message from" plus that sender's name from the friend
					// table.
					if (notifCount > 1) {
						message = "You have " + notifCount + " new messages";
	                } else {
						message = "New message from " + db.getFriendName(sender);
					}

	                NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					final Intent message_intent = new Intent(getApplicationContext(), StartActivity.class);
					message_intent.putExtra("action", action);
					message_intent.putExtra("email", sender);
					message_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 20 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each
					// rebuild replaces the action and email extras of the previous one.
					PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 20, message_intent, PendingIntent.FLAG_UPDATE_CURRENT);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						final String channelName = "Foreground Service Channel";
						NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
						serviceChannel.setShowBadge(true);
						// The same silent channel the push service posts 1197 on.
						serviceChannel.setSound(null, null);
						serviceChannel.enableVibration(false);
						mNotificationManager.createNotificationChannel(serviceChannel);
					}

					// The channel-aware builder is used on Android O and later; ongoing with
					// auto-cancel off keeps the notification until code cancels it.
					Notification.Builder mBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? new Notification.Builder(getApplicationContext(), CHANNEL_ID) : new Notification.Builder(getApplicationContext());
					mBuilder.setAutoCancel(false);
					mBuilder.setContentTitle("Wintu");
					mBuilder.setContentText(message);
					mBuilder.setSmallIcon(R.drawable.new_message);
					mBuilder.setContentIntent(intent);
					mBuilder.setOngoing(true);

					// build() exists from API 16; older versions use getNotification().
					mNotificationManager.notify(GLOBAL_NOTIF_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mBuilder.build() : mBuilder.getNotification());
				}
	        }
        }
        catch (Exception e){
        	e.printStackTrace();
        	sendError(e);
		}
    }

	/**
	 * Reads the boolean stored under the key "false" in the DEBUG_PUSH_SERVICE preferences,
	 * default false; nothing in this class writes that key, so here the branch runs on each call.
	 * It stores the uid under noDeviceID and the icon resource under PREF_ICON with a synchronous
	 * commit, so both are saved before PushService.actionStart, and it needs user already loaded.
	 */
	private void checkPushServiceState() {
		try {
			final SharedPreferences debugPrefs = this.getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = debugPrefs.edit();
			Log.e("DEBUG", "started: " + (debugPrefs.getBoolean("false", false) ? "true" : "false"));

			if (!(debugPrefs.getBoolean("false", false))) {
				editor.putString("noDeviceID", user.get("uid"));
				editor.putInt("PREF_ICON", R.drawable.ic_notification);
				editor.commit();
				PushService.actionStart(getApplicationContext());
			}
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Returns the file names of friend images with no copy in app-private storage, reducing each
	 * URL with getImageNameFromPath and testing it with isImageFileExist; it shows a toast with
	 * the number checked, and on a database error returns what it gathered so far.
	 */
	private ArrayList<String> getImagesForDownload(){
		ArrayList<String> Images = new ArrayList<String>();
		try {
			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			ArrayList<String> imgForCheck = db.getFriendsImages();
			Toast.makeText(getApplicationContext(), String.valueOf(imgForCheck.size()), Toast.LENGTH_SHORT).show();
			for (int i = 0; i < imgForCheck.size(); i++){
				String imageUrl = imgForCheck.get(i);
				String imageName = utilityFunctions.getImageNameFromPath(imageUrl);
				boolean fileExists = isImageFileExist(imageName);
				if (!(fileExists))
					Images.add(imageName);

			}

		} catch (Exception e) {
			e.printStackTrace();
			sendError(e);
		}

		return Images;
	}

	/**
	 * Tests presence by opening the private file: FileNotFoundException means missing, while any
	 * other IOException can only come from close, after the open succeeded, so it counts as
	 * present. doInBackground uses this to decide whether to download an avatar.
	 */
	private boolean isImageFileExist(String imageName) {
		try {
			openFileInput(imageName).close();
			return true;
		}
		catch(FileNotFoundException fnfe){
			return false;
		}
		catch(IOException e){
			return true;
		}
	}

	/**
	 * Fetches one image from the server's image directory with a plain GET and writes it to
	 * app-private storage under the same name, copying 1024-byte chunks until read returns -1. It
	 * is called from the sync's background thread, since network access on the main thread is
	 * rejected.
	 */
	private void downloadFile(String fileName){
		try {
			int count;
			String fileURL = WintuData.SERVER_ADDRESS + WintuData.SERVER_IMAGE_DIR + fileName;
			URL url = new URL(fileURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.connect();

			InputStream input = conn.getInputStream();

			FileOutputStream output = openFileOutput(fileName, Context.MODE_PRIVATE);

			byte data[] = new byte[1024];
			while ((count = input.read(data)) > 0) {
				output.write(data, 0, count);
			}

			output.close();
			input.close();
			conn.disconnect();
		} catch (Exception e) {
			// A partial file would pass isImageFileExist on the next refresh.
			deleteFile(fileName);
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Loads both typefaces from assets on each call; only searchText and the title receive them.
	 */
	private void setFontForControls(){
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

			searchText.setTypeface(tf);
			Typeface tf2 = Typeface.createFromAsset(getAssets(), "ufonts.com_arial-rounded-mt-bold.ttf");

			txtTitle.setTypeface(tf2);
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Dismisses the dropdown if open but leaves meniActive unchanged, so the next menu tap's
	 * branch depends on dispatchCloseMeni.
	 */
	private void closeMeni() {
		try {
			if (popup.isShowing()) {
				popup.dismiss();
			}
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Converts dp to pixels using the display density, e.g. 200 dp gives 400 px at density 2.0 and
	 * 300 px at 1.5.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}

	/**
	 * Server sync. onPreExecute, on the UI thread, shows the stored friends at once;
	 * doInBackground fetches the friend list, reconciles it into the database and pulls new
	 * messages and missing avatars; onPostExecute rebuilds only when something changed or a new
	 * message arrived. doInBackground compares against the friends list that onPreExecute loaded.
	 */
	private class RefreshInBack extends AsyncTask<Void, Void, Void> {
		long startTime, stopTime;
		/**
		 * Captured when the task is constructed, from the user loaded by onResume, onCreate or
		 * earlier.
		 */
		private String from_uid = user.get("uid");
		private JSONObject json = null;

		@Override
		protected void onPreExecute() {
			Log.d("ChooseFriendActivity", "RefreshInBack -> onPreExecute");
			progressBar.setVisibility(View.VISIBLE);
			startTime = System.currentTimeMillis();
			running = true;

			try {
				friends = db.getAllowedFriends();

				// The comparator queries the database inside each comparison, so sorting costs
				// several queries per pair compared.
				Collections.sort(friends, new FriendComparator());
				Iterator it = friends.iterator();
				if (!friends.isEmpty()) {
					email = new String[friends.size()];
					name = new String[friends.size()];
					count = new String[friends.size()];
					rejected = new String[friends.size()];
					lastMsg = new String[friends.size()];
					text = new Spanned[friends.size()];
					profile_images = new String[friends.size()];

					int index = 0;
					while (it.hasNext()) {
						String[] str = (String[]) it.next();
						email[index] = str[2];
						lastMsg[index] = db.getLastMessageText(email[index], user.get("email"));
						// Attachments are replaced by text from getMessageTextForAttachment and
						// other messages shortened by getShortMessageText with a limit of 30; the
						// result is parsed as HTML so image tags resolve through imageGetter.
						if (utilityFunctions.isMessageAttachment(lastMsg[index])) {
							lastMsg[index] = utilityFunctions.getMessageTextForAttachment(lastMsg[index]);
						} else {
							lastMsg[index] = utilityFunctions.getShortMessageText(lastMsg[index], 30, getApplicationContext());
						}

						Spanned sp = Html.fromHtml(lastMsg[index], imageGetter, null);
						text[index] = sp;

						count[index] = str[4];
						rejected[index] = str[3];
						profile_images[index] = utilityFunctions.getImageNameFromPath(str[5]);
						// The post-increment moves index on only after the last field of this row
						// is written.
						name[index++] = str[1];
					}
					// These derived arrays are computed from the complete name and email arrays,
					// so they match them in length and order.
					first_letters = utilityFunctions.getFirstLetters(name);
					msg_dates = utilityFunctions.getLastMsgDates(getApplicationContext(), user.get("email"), email);
					avatar_colors = utilityFunctions.getAvatarColors(name.length);

					adapter = new UserListAdapter(ChooseFriendActivity.this);
					adapter.setData(email, name, text, rejected, count, first_letters, msg_dates, avatar_colors, profile_images);
					mList.setAdapter(adapter);

					// Restores saved scroll state: a non-zero top offset uses setSelectionFromTop,
					// so position 5 with offset -40 puts row 5 40 px above the top; offset 0 with
					// a non-zero position uses setSelection; both zero leave the list at the top.
					if (WintuData.listview_top_position_cf != 0) {
						mList.setSelectionFromTop(WintuData.listview_first_visible_position_cf, WintuData.listview_top_position_cf);
					} else if (WintuData.listview_first_visible_position_cf != 0) {
						mList.setSelection(WintuData.listview_first_visible_position_cf);
					}

					mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						private int mSelectedRow = 0;

						@Override
						public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
							try {
								TextView txtHidden = ((TextView) view.findViewById(R.id.txtAvatarColor));
								txtHidden.getText().toString();
								closeMeni();
								mSelectedRow = position;

								final String selectedEmail = adapter.getEmail(position).toString();
								final String userName = adapter.getName(position).toString();
								final String userAvatarDrawable = adapter.getAvatarColor(position).toString();

								Intent myIntent = new Intent(getApplicationContext(), FriendTalkActivity.class);
								myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								myIntent.putExtra("email", selectedEmail);
								myIntent.putExtra("name", userName);
								myIntent.putExtra("avatar_color", userAvatarDrawable);
								// Cancels the NOTIF_ID notification for a row with a count entry,
								// then saves scroll state and opens the chat with the row's email,
								// name and avatar colour.
								if (count[mSelectedRow] != "") {
									NotificationManager mNotificationManager =
											(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									mNotificationManager.cancel(NOTIF_ID);
								}
								WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
								View v = mList.getChildAt(0);
								WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
								startActivity(myIntent);
							} catch (Exception e) {
								e.printStackTrace();
								sendError(e);
							}
						}
					});
					mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						private int mSelectedRow = 0;

						@Override
						public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
							try {
								closeMeni();
								TextView txtName = ((TextView) view.findViewById(R.id.txtName));

								TextView up = (TextView) userdetails_popup.getContentView().findViewById(R.id.popup_username);
								// Names of 23 or more characters are cut to their first 22 plus "
								// ...": a 30-character name shows 22 characters, a 22-character
								// name is shown whole. The backdrop is shown before the details
								// popup so the details appear on top of it.
								if (txtName.getText().length() >= 23) {
									up.setText(txtName.getText().toString().substring(0, 22) + " ...");
								} else {
									up.setText(txtName.getText().toString());
								}
								user_details_transparenet.showAtLocation(view, Gravity.CENTER, 0, 0);
								changeActionBarColor(true);
								userdetails_popup.showAtLocation(view, Gravity.CENTER, 0, 0);
								mListLongClickPosition = position;
								// Returning true consumes the long press so no item click follows
								// it.
								return true;
							} catch (Exception e) {
								e.printStackTrace();
								sendError(e);
								return false;
							}
						}
					});

				} else {
					adapter = new UserListAdapter(ChooseFriendActivity.this);
					adapter.setData(new String[]{}, new String[]{}, new Spanned[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{});
					mList.setAdapter(adapter);
					if (WintuData.listview_top_position_cf != 0) {
						mList.setSelectionFromTop(WintuData.listview_first_visible_position_cf, WintuData.listview_top_position_cf);
					} else if (WintuData.listview_first_visible_position_cf != 0) {
						mList.setSelection(WintuData.listview_first_visible_position_cf);
					}

				}

				// mes is set here from connectivity; doInBackground assigns it again as its first
				// step.
				final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
				if (!isConnected) {
					mes = "No connection";
				} else {
					mes = "";
				}
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
			stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "RefreshInBack -> onPreExecute time of execution " + String.valueOf(stopTime - startTime) + " ms");
		}

		@Override
		protected Void doInBackground(Void... unused) {
			Log.d("ChooseFriendActivity", "RefreshInBack -> doInBackground");
			startTime = System.currentTimeMillis();

			try {
				mes = "";
				json = userFunctions.getFriends(from_uid, "0");
				int error = Integer.parseInt(json.getString(KEY_ERROR));
				if (error != 0) {
					mes = json.getString(KEY_ERROR_MSG);
				} else {
					// A response without a friend array is treated as an empty list: the else
					// branch deletes every local friend row.
					if (json.has("friend")) {
						final JSONArray friend = json.getJSONArray("friend");
						if (friend != null) {
							final int categoriesSize = friend.length();
							// One direction is reconciled per sync, chosen by count: with fewer
							// server friends than local rows (4 against 5), local rows whose uid
							// is absent from the response are deleted; with equal or more (5 or 6
							// against 5), server rows are added or updated.
							if (categoriesSize < friends.size()) {
								if (!friends.isEmpty()) {
									Iterator it = friends.iterator();

									boolean applied = false;
									while (it.hasNext()) {
										applied = false;
										String[] strWe = (String[]) it.next();
										// The response is scanned in full for each local row, so
										// this pass costs local size times server size
										// comparisons.
										for (int i = 0; i < friend.length(); i++) {
											final JSONObject f = friend.getJSONObject(i);
											if ((f.getString("uid")).equals(strWe[0])) {
												applied = true;
											}
										}
										if (!applied) {
											db.removeFriend(strWe[0]);
											changed = true;
										}
									}
								}
							} else {
								for (int i = 0; i < friend.length(); i++) {
									JSONObject f = friend.getJSONObject(i);

									final String uid = f.getString("uid");
									final String name = f.getString("name");
									final String email = f.getString("email");
									final String rejected = f.getString("rejected");

									// JSON response public fields for user
									String pub_email = f.getString("public_email");
									// A JSON null comes back from getString as the text null; such
									// profile fields are stored as empty strings.
									if (pub_email.equals("null")) {
										pub_email = "";
									} else {
										pub_email = f.getString("public_email");
									}
									String phone_number = f.getString("phone_number");
									if (phone_number.equals("null")) {
										phone_number = "";
									} else {
										phone_number = f.getString("phone_number");
									}
									String web_address = f.getString("web_address");
									if (web_address.equals("null")) {
										web_address = "";
									} else {
										web_address = f.getString("web_address");
									}
									String gender = f.getString("gender");
									if (gender.equals("null")) {
										gender = "";
									} else {
										gender = f.getString("gender");
									}
									String birth_date = f.getString("birth_date");
									if (birth_date.equals("null")) {
										birth_date = "";
									} else {
										birth_date = f.getString("birth_date");
									}
									String occupation = f.getString("occupation");
									if (occupation.equals("null")) {
										occupation = "";
									} else {
										occupation = f.getString("occupation");
									}
									String about_me = f.getString("about_me");
									if (about_me.equals("null")) {
										about_me = "";
									} else {
										about_me = f.getString("about_me");
									}
									String image_url = f.getString("image_path");
									if (image_url.equals("null")) {
										image_url = "";
									} else {
										image_url = f.getString("image_path");
									}

									// applied means a local row already has this uid with the same
									// rejected value; a new uid or a changed rejected value falls
									// through to the write below.
									boolean applied = false;
									if (!friends.isEmpty()) {
										Iterator it = friends.iterator();
										while (it.hasNext()) {
											String[] strWe = (String[]) it.next();
											if (uid.equals(strWe[0])) {
												if (rejected.equals(strWe[3])) {
													applied = true;
												}
											}
										}
									}
									if (!applied) {
										// Lookup is by email: an unknown email adds the full
										// friend row, a known one updates only its rejected
										// column. Either way the friend's messages are pulled
										// after the last stored message id.
										String friendUid = db.getFriendUid(email);
										if (friendUid == null) {
											db.addFriend(uid, name, email, rejected, pub_email, phone_number, web_address,
													gender, birth_date, occupation, about_me, image_url);
										} else {
											db.updateFriend("rejected", rejected, email);
										}
										changed = true;
										addMessages(email);
									}

									// An avatar is downloaded only when no file of that name
									// exists, so a changed image stored under the same name is not
									// fetched again.
									if (!image_url.equals("")){
										final String imageName = utilityFunctions.getImageNameFromPath(image_url);
										if (!(isImageFileExist(imageName))) {
											downloadFile(imageName);
										}
									}
								}

							}
						}
					} else {
						db.removeAllFriends();
					}
				}
			} catch (JSONException e) {
				// A malformed response puts the parser message into mes, so onPostExecute shows it
				// instead of rebuilding.
				mes = e.getMessage();
				e.printStackTrace();
				sendError(e);
			}
			stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "RefreshInBack -> doInBackground time of execution " + String.valueOf(stopTime - startTime) + " ms");
			return null;
		}

		/**
		 * ****************************************************************
		 * After completing background task display the returned message.
		 * *****************************************************************
		 */
		@Override
		protected void onPostExecute(Void unused) {
			Log.d("ChooseFriendActivity", "RefreshInBack -> onPostExecute");
			startTime = System.currentTimeMillis();

			try {
				// A non-empty mes is toasted and the list from onPreExecute stays. Otherwise
				// friends is reloaded and sorted: an empty result shows an empty adapter and the
				// no-friends label, and a non-empty one is rebuilt only when changed or newMessage
				// is set.
				if (mes != "") {
					Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
				} else {
					/** Get data from local database */
					friends = db.getAllowedFriends();
					Collections.sort(friends, new FriendComparator());

					if (friends.size() > 0) {
						txtNoFriends.setVisibility(View.GONE);
					}
					if (friends.size() == 0) {
						adapter = new UserListAdapter(ChooseFriendActivity.this);
						adapter.setData(new String[]{}, new String[]{}, new Spanned[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{});
						mList.setAdapter(adapter);
						if (WintuData.listview_top_position_cf != 0) {
							mList.setSelectionFromTop(WintuData.listview_first_visible_position_cf, WintuData.listview_top_position_cf);
						} else if (WintuData.listview_first_visible_position_cf != 0) {
							mList.setSelection(WintuData.listview_first_visible_position_cf);
						}
						txtNoFriends.setVisibility(View.VISIBLE);
					} else if (changed || newMessage) {
						Log.e("DEBUG", "Refreshing because of New message");

						/** Display the recent messages */
						Iterator it = friends.iterator();
						email = new String[friends.size()];
						name = new String[friends.size()];
						count = new String[friends.size()];
						rejected = new String[friends.size()];
						lastMsg = new String[friends.size()];
						text = new Spanned[friends.size()];
						profile_images = new String[friends.size()];
						int index = 0;
						while (it.hasNext()) {
							String[] str = (String[]) it.next();
							email[index] = str[2];
							lastMsg[index] = db.getLastMessageText(email[index], user.get("email"));
							if (utilityFunctions.isMessageAttachment(lastMsg[index])) {
								lastMsg[index] = utilityFunctions.getMessageTextForAttachment(lastMsg[index]);
							} else {
								lastMsg[index] = utilityFunctions.getShortMessageText(lastMsg[index], 30, getApplicationContext());
							}

							Spanned sp = Html.fromHtml(lastMsg[index], imageGetter, null);
							text[index] = sp;

							count[index] = str[4];
							rejected[index] = str[3];
							profile_images[index] = utilityFunctions.getImageNameFromPath(str[5]);
							name[index++] = str[1];
						}
						first_letters = utilityFunctions.getFirstLetters(name);
						msg_dates = utilityFunctions.getLastMsgDates(getApplicationContext(), user.get("email"), email);
						avatar_colors = utilityFunctions.getAvatarColors(name.length);

						adapter = new UserListAdapter(ChooseFriendActivity.this);
						adapter.setData(email, name, text, rejected, count, first_letters, msg_dates, avatar_colors, profile_images);
						mList.setAdapter(adapter);

						if (WintuData.listview_top_position_cf != 0) {
							mList.setSelectionFromTop(WintuData.listview_first_visible_position_cf, WintuData.listview_top_position_cf);
						} else if (WintuData.listview_first_visible_position_cf != 0) {
							mList.setSelection(WintuData.listview_first_visible_position_cf);
						}

						mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							private int mSelectedRow = 0;

							@Override
							public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
								try {
									TextView txtHidden = ((TextView) view.findViewById(R.id.txtAvatarColor));
									txtHidden.getText().toString();
									closeMeni();
									mSelectedRow = position;

									final String selectedEmail = adapter.getEmail(position).toString();
									final String userName = adapter.getName(position).toString();
									final String userAvatarDrawable = adapter.getAvatarColor(position).toString();

									Intent myIntent = new Intent(getApplicationContext(), FriendTalkActivity.class);
									myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									myIntent.putExtra("email", selectedEmail);
									myIntent.putExtra("name", userName);
									myIntent.putExtra("avatar_color", userAvatarDrawable);
									if (count[mSelectedRow] != "") {
										NotificationManager mNotificationManager =
												(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										mNotificationManager.cancel(NOTIF_ID);
									}
									WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
									View v = mList.getChildAt(0);
									WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
									startActivity(myIntent);
								} catch (Exception e) {
									e.printStackTrace();
									sendError(e);
								}
							}
						});
						mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							private int mSelectedRow = 0;

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
								try {
									closeMeni();
									TextView txtName = ((TextView) view.findViewById(R.id.txtName));

									TextView up = (TextView) userdetails_popup.getContentView().findViewById(R.id.popup_username);
									if (txtName.getText().length() >= 23) {
										up.setText(txtName.getText().toString().substring(0, 22) + " ...");
									} else {
										up.setText(txtName.getText().toString());
									}
									user_details_transparenet.showAtLocation(view, Gravity.CENTER, 0, 0);
									changeActionBarColor(true);
									userdetails_popup.showAtLocation(view, Gravity.CENTER, 0, 0);
									mListLongClickPosition = position;
									return true;
								} catch (Exception e) {
									e.printStackTrace();
									sendError(e);
									return false;
								}
							}
						});
						// Cleared only after a rebuild, so a message that arrived during the sync
						// still triggers one here.
						newMessage = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendError(e);
			}
			// Cleared even when the rebuild threw, so the receiver may again start new-message
			// rebuilds.
			running = false;
			stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "RefreshInBack -> onPostExecute time of execution " + String.valueOf(stopTime - startTime) + " ms");
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Pulls one friend's messages into the local table: with a stored last message id it asks
		 * only for later ones, with id 0 for the full history. A server error sets mes, which
		 * makes onPostExecute show it and skip the rebuild. It runs inside doInBackground, off the
		 * UI thread.
		 */
		private void addMessages(String selectedEmail) {
			try {
				Integer mes_id = 0;
				final String uid = user.get("uid");
				if (db == null) {
					db = new DatabaseHandler(getApplicationContext());
				}
				mes_id = db.getLastMessageId(selectedEmail, user.get("email"));
				Log.e("DEBUG", "mes_id: " + mes_id);
				JSONObject jsnObj = null;

				String selectedEmailName = db.getFriendName(selectedEmail);
				if (mes_id != 0) {
					jsnObj = userFunctions.getMessages(uid, selectedEmail, mes_id);
				} else {
					jsnObj = userFunctions.getMessages(uid, selectedEmail);
				}
				try {
					if (Integer.parseInt(jsnObj.getString(KEY_ERROR)) != 0) {
						mes = jsnObj.getString(KEY_ERROR_MSG);
					} else {

						if (jsnObj.has("message")) {
							final JSONArray msg = jsnObj.getJSONArray("message");
							if (msg != null) {
								// looping through all messages in reverse order
								for (int i = msg.length() - 1; i >= 0; i--) {
									final JSONObject m = msg.getJSONObject(i);
									final String from_name = m.getString("from_name");
									final String time = m.getString("time");
									final String message_txt = m.getString("text");
									Integer mesid = m.getInt("mes_id");

									if (selectedEmailName == null) {
										selectedEmailName = from_name;
									}

									/** Write to local database */
									if (from_name.equals(user.get("name"))) {
										db.addMessage(user.get("email"), selectedEmail, time, message_txt, mesid);
									} else {
										db.addMessage(selectedEmail, user.get("email"), time, message_txt, mesid);
									}
								}
							}
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
		}
	}

	/**
	 * Local-only rebuild: doInBackground reads and sorts stored friends and fills the shared
	 * arrays off the UI thread, and onPostExecute installs a new adapter, restores scroll state
	 * and attaches the row listeners. It has no onPreExecute and never sets running or uses the
	 * network.
	 */
	private class RefreshInBackFromLocalDb extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			Log.d("ChooseFriendActivity", "RefreshInBackFromLocalDb -> doInBackground");
			final long startTime = System.currentTimeMillis();
			try {
				friends = db.getAllowedFriends();

				Collections.sort(friends, new FriendComparator());
				Iterator it = friends.iterator();
				// With no friends the arrays keep their previous contents; onPostExecute checks
				// friends, not the arrays, and passes empty arrays instead.
				if (!friends.isEmpty()) {
					email = new String[friends.size()];
					name = new String[friends.size()];
					count = new String[friends.size()];
					rejected = new String[friends.size()];
					lastMsg = new String[friends.size()];
					text = new Spanned[friends.size()];
					profile_images = new String[friends.size()];

					int index = 0;
					while (it.hasNext()) {
						String[] str = (String[]) it.next();
						email[index] = str[2];
						lastMsg[index] = db.getLastMessageText(email[index], user.get("email"));
						if (utilityFunctions.isMessageAttachment(lastMsg[index])) {
							lastMsg[index] = utilityFunctions.getMessageTextForAttachment(lastMsg[index]);
						} else {
							lastMsg[index] = utilityFunctions.getShortMessageText(lastMsg[index], 30, getApplicationContext());
						}

						Spanned sp = Html.fromHtml(lastMsg[index], imageGetter, null);
						text[index] = sp;

						count[index] = str[4];
						rejected[index] = str[3];
						profile_images[index] = utilityFunctions.getImageNameFromPath(str[5]);
						name[index++] = str[1];
					}
					first_letters = utilityFunctions.getFirstLetters(name);
					msg_dates = utilityFunctions.getLastMsgDates(getApplicationContext(), user.get("email"), email);
					avatar_colors = utilityFunctions.getAvatarColors(name.length);
				}
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
			final long stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "RefreshInBackFromLocalDb -> doInBackground time of execution " + String.valueOf(stopTime - startTime) + " ms");
			return null;
		}

		/**
		 * ****************************************************************
		 * After completing background task display the returned message.
		 * *****************************************************************
		 */
		@Override
		protected void onPostExecute(Void unused) {
			Log.d("ChooseFriendActivity", "RefreshInBackFromLocalDb -> onPostExecute");
			final long startTime = System.currentTimeMillis();
			try {
				adapter = new UserListAdapter(ChooseFriendActivity.this);
				if (!friends.isEmpty()) {
					adapter.setData(email, name, text, rejected, count, first_letters, msg_dates, avatar_colors, profile_images);
					txtNoFriends.setVisibility(View.GONE);
				} else {
					adapter.setData(new String[]{}, new String[]{}, new Spanned[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{});
					txtNoFriends.setVisibility(View.VISIBLE);
				}
				mList.setAdapter(adapter);
				if (WintuData.listview_top_position_cf != 0) {
					mList.setSelectionFromTop(WintuData.listview_first_visible_position_cf, WintuData.listview_top_position_cf);
				} else if (WintuData.listview_first_visible_position_cf != 0) {
					mList.setSelection(WintuData.listview_first_visible_position_cf);
				}
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
			progressBar.setVisibility(View.GONE);
			// Listeners are attached even for an empty list, where they have no rows to fire on.
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				private int mSelectedRow = 0;

				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					try {
						TextView txtHidden = ((TextView) view.findViewById(R.id.txtAvatarColor));
						txtHidden.getText().toString();
						closeMeni();
						mSelectedRow = position;

						//clean friend notification when open chat
						db.delFrNotif(email[mSelectedRow]);

						final String selectedEmail = adapter.getEmail(position).toString();
						final String userName = adapter.getName(position).toString();
						final String userAvatarDrawable = adapter.getAvatarColor(position).toString();

						Intent myIntent = new Intent(getApplicationContext(), FriendTalkActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						myIntent.putExtra("email", selectedEmail);
						myIntent.putExtra("name", userName);
						myIntent.putExtra("avatar_color", userAvatarDrawable);
						// Cancels the NOTIF_ID notification for a row with a count entry, and
						// resets the static audio playback state before the chat opens.
						if (count[mSelectedRow] != "") {
							NotificationManager mNotificationManager =
									(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(NOTIF_ID);
						}

						//Reset Audio statuses
						WintuData.AUDIO_PLAY_STATE = "STOPED";
						WintuData.PREVIOUS_AUDIO_POSITION = -1000;
						WintuData.CURRENT_AUDIO_POSITION = -1000;
						WintuData.AudioPlayPosition = -10;

						WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
						View v = mList.getChildAt(0);
						WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
						startActivity(myIntent);
					} catch (Exception e) {
						e.printStackTrace();
						sendError(e);
					}
				}
			});
			// Unlike the other two long-click listeners, a failure here falls through to return
			// false, leaving the event unconsumed.
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				private int mSelectedRow = 0;

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
					try {
						closeMeni();
						TextView txtName = ((TextView) view.findViewById(R.id.txtName));

						TextView up = (TextView) userdetails_popup.getContentView().findViewById(R.id.popup_username);
						if (txtName.getText().length() >= 23) {
							up.setText(txtName.getText().toString().substring(0, 22) + " ...");
						} else {
							up.setText(txtName.getText().toString());
						}

						user_details_transparenet.showAtLocation(view, Gravity.CENTER, 0, 0);
						changeActionBarColor(true);
						userdetails_popup.showAtLocation(view, Gravity.CENTER, 0, 0);
						mListLongClickPosition = position;

						return true;
					}
					catch (Exception e){
						e.printStackTrace();
						sendError(e);
					}
					return false;
				}

			});
			final long stopTime = System.currentTimeMillis();
			Log.d("ChooseFriendActivity", "RefreshInBackFromLocalDb -> onPostExecute time of execution " + String.valueOf(stopTime - startTime) + " ms");
		}
	}

	/**
	 * Rows with a count other than "0" sort first, newest notification first; the rest follow by
	 * last message time, newest first. Rows without a time go last, unparseable times fall back to
	 * a case-insensitive name comparison, and any exception yields -1.
	 */
	private class FriendComparator implements Comparator<String[]> {
		@Override
		public int compare(String[] row1, String[] row2) {
			try {
				if (row1[4] != null && row2[4] != null) {
					// Both rows have pending counts, so their last notification times decide; a
					// missing time on row1 puts it after row2 by returning 1.
					if (!row1[4].equals("0") && !row2[4].equals("0")) {
						SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String str_m_date1 = db.getLastNotifMess(row1[2]);
						String str_m_date2 = db.getLastNotifMess(row2[2]);
						if (str_m_date1 == null) {
							return 1;
						} else if (str_m_date2 == null) {
							return -1;
						} else {
							Date mDate1 = null;
							Date mDate2 = null;
							try {
								mDate1 = simpleDateFormat1.parse(str_m_date1);
								mDate2 = simpleDateFormat1.parse(str_m_date2);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							if (mDate1 != null && mDate2 != null) {
								// The reversed comparison gives descending order: if row1's time
								// is later, mDate2.compareTo(mDate1) is negative and row1 sorts
								// first.
								return mDate2.compareTo(mDate1);
							} else {
								return row1[1].compareToIgnoreCase(row2[1]);
							}
						}
					} else if (!row1[4].equals("0")) {
						return -1;
					} else if (!row2[4].equals("0")) {
						return 1;
					}
				}
				// Neither row has a pending count: the newer last message comes first, and two
				// rows with no messages compare equal.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String str_m_date1 = db.getLastMessageTime(row1[2], user.get("email"));
				String str_m_date2 = db.getLastMessageTime(row2[2], user.get("email"));
				if (str_m_date1 == null) {
					return str_m_date2 == null ? 0 : 1;
				} else if (str_m_date2 == null) {
					return -1;
				} else {
					Date mDate1 = null;
					Date mDate2 = null;
					try {
						mDate1 = simpleDateFormat.parse(str_m_date1);
						mDate2 = simpleDateFormat.parse(str_m_date2);
					} catch (ParseException e) {
						e.printStackTrace();
						sendError(e);
					}
					if (mDate1 != null && mDate2 != null) {
						return mDate2.compareTo(mDate1);
					} else {
						return row1[1].compareToIgnoreCase(row2[1]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendError(e);
			}
			return -1;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				if (popup.isShowing()) {
					popup.dismiss();
					dispatchCloseMeni = true;
				} else {
					dispatchCloseMeni = false;
				}
				if (userdetails_popup.isShowing()) {
					userdetails_popup.dismiss();
				}
				if (user_details_transparenet.isShowing()) {
					user_details_transparenet.dismiss();
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
			return super.dispatchTouchEvent(ev);
		}

		return super.dispatchTouchEvent(ev);

	}

	/**
	 * Darkens the status bar while the user-details popup is open and restores the normal colour
	 * otherwise; setStatusBarColor requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent
	 * status cleared, and exists only from Lollipop, so older versions are left as they are.
	 */
	private void changeActionBarColor(boolean transparent) {
		try {
			if (transparent) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					getWindow().setStatusBarColor(getResources().getColor(R.color.black0_70_transparency));
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (btnBack.isShown()){
				searchText1.setText("");
				searchText1.setVisibility(View.GONE);
				btnBack.setVisibility(View.GONE);
				txtTitle.setVisibility(View.VISIBLE);
				btnSearch1.setVisibility(View.VISIBLE);
				btnIks1.setVisibility(View.GONE);
				return true;
			}
			else {
				if (popup.isShowing()) {
					popup.dismiss();
				} else if (userdetails_popup.isShowing()) {
					userdetails_popup.dismiss();
					user_details_transparenet.dismiss();
					changeActionBarColor(false);
				} else {
					moveTaskToBack(true);
				}
				return true;
			}
			}
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		WintuData.listview_first_visible_position_cf = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);
		WintuData.listview_top_position_cf = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
	}

	@Override
	public void onDestroy() {
		try {
			Log.d("ChooseFriendActivity", "onDestroy");
			super.onDestroy();
			if (running) {
				run.cancel(true);
			}
			if (db != null) {
				db.close();
			}
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
	}

	/**
	 * Removes the friend on the server, then locally: notifications are recomputed and the friend
	 * row and their messages deleted, even when the server returned an error. On success
	 * onPostExecute starts a server sync to rebuild the list; on error the message is shown and no
	 * sync starts.
	 */
	private class RemoveFriend extends AsyncTask<String, Void, String> {
		private ProgressDialog Dialog;

		@Override
		protected String doInBackground(String... params) {
			try {
				mes = "";
				if ((user.containsKey("uid"))) {
					final String uid = user.get("uid");
					JSONObject json = userFunctions.removeFriend(uid, params[0]);

					try {
						if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
							mes = json.getString(KEY_ERROR_MSG);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					notificationProcessing(params[0]);
					db.removeFriendByEmail(params[0]);
					db.removeUserMessages(params[0]);
				}
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			try {
				if (mes != "") {
					Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
				} else {
					run = new RefreshInBack().execute();
					Toast.makeText(getApplicationContext(), "Friend removed", Toast.LENGTH_SHORT).show();
				}
				progressBar.setVisibility(View.GONE);
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				if (userdetails_popup.isShowing()) {
					userdetails_popup.dismiss();
					user_details_transparenet.dismiss();
					changeActionBarColor(false);
				}
				progressBar.setVisibility(View.VISIBLE);
			}
			catch (Exception e){
				e.printStackTrace();
				sendError(e);
			}
		}
	}

	/**
	 * Resolves image tags in last-message HTML: only the source wink maps to a drawable, scaled to
	 * 36 by 36 px and given bounds of its own size so it lays out inline; any other source gets
	 * null.
	 */
	public Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			if (source.equals("wink")) {
				Drawable d = getResources().getDrawable(R.drawable.emo_wink);
				Drawable newImg = resize(d);
				newImg.setBounds(0, 0, newImg.getIntrinsicWidth(), newImg.getIntrinsicHeight());
				return newImg;
			}
			return null;
		}
	};

	/**
	 * Scales the bitmap to 36 by 36 px without filtering and wraps it with the activity's
	 * resources; a drawable that is not a BitmapDrawable fails the cast, is reported, and null is
	 * returned.
	 */
	private Drawable resize(Drawable image) {
		try {
			Bitmap b = ((BitmapDrawable) image).getBitmap();
			Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 36, 36, false);
			return new BitmapDrawable(getResources(), bitmapResized);
		}
		catch (Exception e){
			e.printStackTrace();
			sendError(e);
		}
		return null;
	}

}
