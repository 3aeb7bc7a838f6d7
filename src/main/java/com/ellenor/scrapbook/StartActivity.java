package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ellenor.scrapbook.library.ComeFrom;
import com.ellenor.scrapbook.library.UserFunctions;

/**
 * Launcher entry, also opened by the status-bar notification (extras "action" and "email") and
 * by StartPushService on boot. It only routes to the right screen and closes.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserFunctions userFunctions = new UserFunctions(getApplicationContext());
		Intent intent;

		if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
			intent = new Intent(getApplicationContext(), LoginActivity.class);
		} else {
			Bundle extras = getIntent().getExtras();
			String action = (extras != null) ? extras.getString("action") : null;

			// "message" opens the sender's chat. "addfriend" and a plain launch open the friends list.
			if ("message".equals(action) && extras.getString("email") != null) {
				intent = new Intent(getApplicationContext(), FriendTalkActivity.class);
				intent.putExtra("email", extras.getString("email"));
				intent.putExtra(ComeFrom.ACTIVITY, ComeFrom.NOTIFICATION_BAR);
			} else {
				intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		startActivity(intent);
		finish();
	}
}
