package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;

import org.json.JSONObject;

/**
 * Register screen, opened from the login screen's register link. Sends name, email, password and
 * phone number (msisdn) with register_new and, on success, returns to LoginActivity so the new
 * account can log in.
 */
public class RegisterActivity extends Activity {
	private UserFunctions userFunctions;
	private String mes = null;
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";
	private EditText inputName, inputEmail, inputPassword, inputPhone;
	private Button btnRegister;
	private TextView linkToLogin;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		userFunctions = new UserFunctions(getApplicationContext());

		inputName = (EditText) findViewById(R.id.register_name);
		inputEmail = (EditText) findViewById(R.id.register_email);
		inputPassword = (EditText) findViewById(R.id.register_password);
		inputPhone = (EditText) findViewById(R.id.register_phone);
		btnRegister = (Button) findViewById(R.id.register_button);
		linkToLogin = (TextView) findViewById(R.id.register_link_to_login);
		progressBar = (ProgressBar) findViewById(R.id.register_progressbar);

		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

				if (!isConnected) {
					Toast.makeText(getApplicationContext(), "Please check your connection to network!", Toast.LENGTH_SHORT).show();
				} else {
					String name = inputName.getText().toString();
					String email = inputEmail.getText().toString();
					String password = inputPassword.getText().toString();
					String phone = inputPhone.getText().toString();
					new Register().execute(name, email, password, phone);
				}
			}
		});

		linkToLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				backToLogin();
			}
		});
	}

	// Back to the login screen, which is below this one
	private void backToLogin() {
		Intent login = new Intent(getApplicationContext(), LoginActivity.class);
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(login);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			backToLogin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Register in background
	private class Register extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			mes = null;

			if (params[0].replaceAll("\\s", "").compareTo("") == 0) {
				mes = "You must enter name";
			} else if (params[1].replaceAll("\\s", "").compareTo("") == 0) {
				mes = "You must enter email";
			} else if (!new UtilityFunctions().checkEmail(params[1])) {
				mes = "Email format not valid";
			} else if (params[2].replaceAll("\\s", "").compareTo("") == 0) {
				mes = "You must enter password";
			} else if (params[3].replaceAll("\\s", "").compareTo("") == 0) {
				mes = "You must enter phone number";
			} else {
				JSONObject json = userFunctions.registerUser(params[0], params[1], params[2], params[3]);
				try {
					if (Integer.parseInt(json.getString(KEY_ERROR)) != 0)
						mes = json.getString(KEY_ERROR_MSG); // error message from server
				} catch (Exception e) {
					e.printStackTrace();
					mes = "Registration error occured!";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			if (mes == null) {
				Toast.makeText(getApplicationContext(), "Registration successful, you can now log in", Toast.LENGTH_LONG).show();
				backToLogin();
			} else
				Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			mes = null;
		}
	}
}
