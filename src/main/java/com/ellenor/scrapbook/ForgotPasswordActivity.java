/*
 * Lets a user ask the server for a password-reset email. Tapping the send button first checks for
 * an active network, then hands the typed address to the SendEmail task. That task validates the
 * address, calls UserFunctions.inviteByEmail with "fpsw", and leaves any failure text in the
 * shared field mes, which onPostExecute turns into a toast and then resets. Without a network, a
 * reusable dialog is shown instead. The cancel link and the back key return to LoginActivity, and
 * the send button's background follows whether the email box is empty.
 */
package com.ellenor.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.UserFunctions;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {
	private Context context;
	private UserFunctions userFunctions;
	/**
	 * Result of the last SendEmail run, shared between its background and UI steps: null means
	 * success, and any other value is the message to show. doInBackground sets it and
	 * onPostExecute clears it after display.
	 */
	private String mes = null;
	private static String KEY_SUCCESS = "success";
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";
	private Button btnSubmit, btnClear, btnCancel, btnSend;
	private EditText emailInput;
	private TextView cancel, txtTitle;
	private ProgressBar progressBar;
	private ImageView button_cancel, button_send;
	private View edittext_forgottpassword_underline0, edittext_forgottpassword_underline1;
	private AlertDialog alertDialog;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern // create email regex
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword_new);

		if (Build.VERSION.SDK_INT >= 21) {
			// Turn off the translucent status bar flag
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// Let the system draw all backgrounds
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// Set the system bar colors
			getWindow().setStatusBarColor(
					getResources().getColor(R.color.color_status_bar));
		}

		userFunctions = new UserFunctions(getApplicationContext());

		edittext_forgottpassword_underline0 = findViewById(R.id.login_edittext_forgottpassword_underline_0);	
		edittext_forgottpassword_underline1 = findViewById(R.id.login_edittext_forgottpassword_underline_1);	
		
		emailInput = (EditText) findViewById(R.id.login_email);
		cancel = (TextView) findViewById(R.id.forgott_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Close this view and return to login
				Intent loginScreen = new Intent(getApplicationContext(),
						LoginActivity.class);
				// Clear all previous Activities from the stack.
				loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Starting Login Activity
				startActivity(loginScreen);
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.forgotenpassword_progressbar);

		emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Two underline views give the unfocused and focused look, and exactly one of them
				// is visible at a time, swapped on each focus change.
				if (!hasFocus) {
					edittext_forgottpassword_underline0.setVisibility(View.VISIBLE);
					edittext_forgottpassword_underline1.setVisibility(View.GONE);
				} else {
					edittext_forgottpassword_underline0.setVisibility(View.GONE);
					edittext_forgottpassword_underline1.setVisibility(View.VISIBLE);
				}
			}
		});

		// Built once and reused on each offline tap; calling setButton and setButton2 again
		// replaces the earlier listeners rather than adding more.
		alertDialog = new AlertDialog.Builder(
				ForgotPasswordActivity.this).create();

		btnSubmit = (Button) findViewById(R.id.forgotten_password_button_send);
		// Called once here so the button shows its empty-state background before any typing; the
		// text watcher below keeps it current afterwards.
		setLoginBtnTransaprency();
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Check network connection
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo() returns null when no network is active, so both checks
				// are needed before the email is read.
				if (networkInfo != null && networkInfo.isConnected()) {
					String email = emailInput.getText().toString();
					// No validation happens here; the raw text, possibly empty, goes to the task,
					// which reports empty or malformed input through its toast.
					new SendEmail().execute(email);
				} else {
					alertDialog.setTitle("Connection problem");
					alertDialog
							.setMessage("Please check your connection to network!");
					alertDialog.setButton("Refresh",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									alertDialog.cancel();
									// Refresh restarts this same screen with the intent that
									// opened it, and the dialog is cancelled first so it is not
									// left showing.
									Intent intent = getIntent();
									startActivity(intent);
								}
							});
					alertDialog.setButton2("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									alertDialog.cancel();
								}
							});
					alertDialog.show();
				}

			}
		});

		setFontForControls();

		emailInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				setLoginBtnTransaprency();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void setFontForControls() {
		Typeface mFont = Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf");
		emailInput.setTypeface(mFont);
		cancel.setTypeface(mFont);
	}

	/**
	 * Picks the button background from whether the email box is empty: the translucent selector
	 * for zero characters, the normal one otherwise. It only changes the look; the button stays
	 * clickable either way.
	 */
	private void setLoginBtnTransaprency() {
		if (emailInput.getText().length() == 0) {
			btnSubmit
					.setBackgroundResource(R.drawable.drawable_selectror_login_register_tr);
		} else {
			btnSubmit
					.setBackgroundResource(R.drawable.drawable_selector_login_register);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key is handled, and repeats fall through to the
		// default. Returning true consumes the event, so super.onKeyDown is skipped for it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent logedIn = new Intent(getApplicationContext(),
					LoginActivity.class);
			logedIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(logedIn);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	private boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	// Send email in background
	private class SendEmail extends AsyncTask<String, Void, String> {
		private ProgressDialog Dialog;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			mes = null;

			// compareTo("") == 0 is true only for the empty string; a string of spaces is not
			// caught here and fails the regex instead.
			if (params[0].compareTo("") == 0) { // if email is empty
				mes = "You must enter Your email";
			} else if (!checkEmail(params[0])) { // if email does not match regex
				mes = "Email format not valid";
			} else {
				// The reply must carry an "error" field holding an integer. "0" leaves mes null,
				// meaning success, and any other number makes the server's error_msg the message
				// shown.
				JSONObject json = userFunctions.inviteByEmail("fpsw", params[0]);
				try {
					if (Integer.parseInt(json.getString(KEY_ERROR)) != 0)
						mes = json.getString(KEY_ERROR_MSG); // error message from server
				} catch (Exception e) { // no reply, or one without a numeric error field
					e.printStackTrace();
					mes = "Please check your connection to network!";
				}
			}
			// The return value is unused; onPostExecute reads the outcome from mes instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs on the UI thread after doInBackground has finished, so mes holds the value
			// that run wrote.
			if (mes == null) {
				Toast.makeText(
						getApplicationContext(),
						"You will soon receive email with instructions for changing password",
						Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(getApplicationContext(), mes,
						Toast.LENGTH_SHORT).show();
			mes = null;
			progressBar.setVisibility(View.GONE);
		}
	}
}
