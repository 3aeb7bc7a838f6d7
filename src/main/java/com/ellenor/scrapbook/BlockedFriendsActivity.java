package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.BlockedFriendsAdapter;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Block list, opened from Settings. Lists the friends whose rejected value is "B"; a tap unblocks
 * the friend on the server (update_friend) and in the local database, so the friend is back in
 * the friends list.
 */
public class BlockedFriendsActivity extends Activity {
	// The rejected value of a friend who is not blocked ("B" blocks, see FriendTalkActivity)
	private static String NOT_BLOCKED = "N";
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";
	private String mes = null;
	private UserFunctions userFunctions;
	private UtilityFunctions utilityFunctions;
	private DatabaseHandler db;
	private HashMap<String, String> user;
	private ListView mList;
	private TextView txtEmpty;
	private Button btnBack;
	private ProgressBar progressBar;
	private BlockedFriendsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_friends);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		userFunctions = new UserFunctions(getApplicationContext());
		utilityFunctions = new UtilityFunctions();
		db = new DatabaseHandler(getApplicationContext());
		user = db.getUserDetails();

		mList = (ListView) findViewById(R.id.blocked_friends_list);
		txtEmpty = (TextView) findViewById(R.id.blocked_friends_empty);
		btnBack = (Button) findViewById(R.id.blocked_friends_back);
		progressBar = (ProgressBar) findViewById(R.id.blocked_friends_progressbar);

		adapter = new BlockedFriendsAdapter(this);
		loadBlockedFriends();

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new Unblock().execute((String) adapter.getItem(position));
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

	// Fills the list from the local database: [0] uid, [1] name, [2] email, [3] image path
	private void loadBlockedFriends() {
		List<String[]> friends = db.getBlockedFriends();
		String[] names = new String[friends.size()];
		String[] emails = new String[friends.size()];
		String[] images = new String[friends.size()];
		for (int i = 0; i < friends.size(); i++) {
			String[] friend = friends.get(i);
			names[i] = friend[1];
			emails[i] = friend[2];
			images[i] = utilityFunctions.getImageNameFromPath(friend[3]);
		}
		adapter.setData(names, emails, images, utilityFunctions.getFirstLetters(names),
				utilityFunctions.getAvatarColors(names.length));
		mList.setAdapter(adapter);
		txtEmpty.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class Unblock extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			mes = null;
			try {
				JSONObject json = userFunctions.updateFriend("rejected", NOT_BLOCKED, user.get("uid"), params[0]);
				if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
					mes = json.getString(KEY_ERROR_MSG); // error message from server
				} else {
					db.updateFriend("rejected", NOT_BLOCKED, params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mes = "Unblock friend error occured!";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			if (mes == null) {
				Toast.makeText(getApplicationContext(), "Friend unblocked successfully.", Toast.LENGTH_SHORT).show();
				loadBlockedFriends();
			} else
				Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
			mes = null;
		}
	}
}
