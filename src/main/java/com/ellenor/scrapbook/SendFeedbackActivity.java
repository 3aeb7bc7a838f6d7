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

import java.util.HashMap;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Send feedback screen, opened from Settings. Mails the text with javax.mail through the SMTP
 * values SettingsActivity holds (username, password, hostname, port, recipient).
 */
public class SendFeedbackActivity extends Activity {
	private EditText inputFeedback;
	private Button btnSend, btnBack;
	private ProgressBar progressBar;
	private HashMap<String, String> user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		user = new DatabaseHandler(getApplicationContext()).getUserDetails();

		inputFeedback = (EditText) findViewById(R.id.send_feedback_text);
		btnSend = (Button) findViewById(R.id.send_feedback_button);
		btnBack = (Button) findViewById(R.id.send_feedback_back);
		progressBar = (ProgressBar) findViewById(R.id.send_feedback_progressbar);

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String text = inputFeedback.getText().toString();
				if (text.replaceAll("\\s", "").compareTo("") == 0) {
					Toast.makeText(getApplicationContext(), "You must enter feedback text", Toast.LENGTH_SHORT).show();
				} else {
					new SendMail().execute(text);
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	// Send mail in background
	private class SendMail extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// STARTTLS is used when the server offers it, not required
				SettingsActivity.props = new Properties();
				SettingsActivity.props.put("mail.smtp.host", SettingsActivity.hostname);
				SettingsActivity.props.put("mail.smtp.port", SettingsActivity.port);
				SettingsActivity.props.put("mail.smtp.auth", "true");
				SettingsActivity.props.put("mail.smtp.starttls.enable", "true");

				SettingsActivity.session = Session.getInstance(SettingsActivity.props, new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(SettingsActivity.username, SettingsActivity.password);
					}
				});

				SettingsActivity.message = new MimeMessage(SettingsActivity.session);
				SettingsActivity.message.setFrom(new InternetAddress(SettingsActivity.username));
				SettingsActivity.message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(SettingsActivity.recipient));
				SettingsActivity.message.setSubject("Feedback from " + user.get("email"));
				SettingsActivity.message.setText(params[0]);

				Transport.send(SettingsActivity.message);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			progressBar.setVisibility(View.GONE);
			if (sent) {
				Toast.makeText(getApplicationContext(), "Feedback sent, thank you", Toast.LENGTH_SHORT).show();
				inputFeedback.setText("");
			} else {
				Toast.makeText(getApplicationContext(), "Sending feedback failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
