package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.Login;
import com.ellenor.scrapbook.library.UserFunctions;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Change password screen, opened from Settings. Sends "update" of the field password with the
 * current password and stores the new one in the local user row and, when that login is
 * remembered, in the remembered login.
 */
public class ChangePasswordActivity extends Activity {
	private UserFunctions userFunctions;
	private DatabaseHandler db;
	private HashMap<String, String> user;
	private String mes = null;
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";
	private EditText inputCurrentPassword, inputNewPassword;
	private Button btnChange, btnBack;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		userFunctions = new UserFunctions(getApplicationContext());
		db = new DatabaseHandler(getApplicationContext());
		user = db.getUserDetails();

		inputCurrentPassword = (EditText) findViewById(R.id.change_password_current);
		inputNewPassword = (EditText) findViewById(R.id.change_password_new);
		btnChange = (Button) findViewById(R.id.change_password_button);
		btnBack = (Button) findViewById(R.id.change_password_back);
		progressBar = (ProgressBar) findViewById(R.id.change_password_progressbar);

		btnChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String current = inputCurrentPassword.getText().toString();
				String newPassword = inputNewPassword.getText().toString();

				if (current.replaceAll("\\s", "").compareTo("") == 0) {
					Toast.makeText(getApplicationContext(), "You must enter current password", Toast.LENGTH_SHORT).show();
				} else if (newPassword.replaceAll("\\s", "").compareTo("") == 0) {
					Toast.makeText(getApplicationContext(), "You must enter new password", Toast.LENGTH_SHORT).show();
				} else {
					new ChangePassword().execute(current, newPassword);
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToSettings();
			}
		});
	}

	// Settings is started again so it reads the user row (and the password) afresh
	private void backToSettings() {
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private class ChangePassword extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			mes = null;
			try {
				JSONObject json = userFunctions.updateUser("password", params[1], user.get("uid"), params[0]);
				if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
					mes = json.getString(KEY_ERROR_MSG); // error message from server
				} else {
					db.updateUser("password", params[1], user.get("uid"));
					// A remembered login keeps the password that the login screen fills in.
					for (Login login : db.getLoginDetails(user.get("email")))
						if (login.toString().equals(user.get("email")))
							db.rememberLoginDetails(user.get("email"), params[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mes = "Change password error occured!";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			if (mes == null) {
				Toast.makeText(getApplicationContext(), "Password changed successfully.", Toast.LENGTH_SHORT).show();
				backToSettings();
			} else
				Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			mes = null;
		}
	}
}
