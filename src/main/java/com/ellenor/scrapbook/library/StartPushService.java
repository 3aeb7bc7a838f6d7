/*
 * Starts the push service after the device finishes booting if a user is logged in, and otherwise
 * opens the start screen. The stored user id is written to a private preferences file before the
 * service is started.
 */
package com.ellenor.scrapbook.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellenor.scrapbook.StartActivity;

import java.util.HashMap;

public class StartPushService extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("DEBUG", "StartPushService -> onReceive");

		// receives boot complete
		String action = intent.getAction();

		// Other broadcast actions reach this receiver but do nothing.
		if(Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			DatabaseHandler db = new DatabaseHandler(context);
			UserFunctions userFunctions = new UserFunctions(context);
			HashMap<String, String> user = db.getUserDetails();

			SharedPreferences pref = context.getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = pref.edit();

			// When logged in, the user's "uid" from the local database is saved under "noDeviceID"
			// before the push service starts.
			if(userFunctions.isUserLoggedIn(context))
			{
				// start service
				edt.putString("noDeviceID", user.get("uid"));
				edt.commit();

				PushService.actionStart(context);
			}

			else
			{
				Intent startIntent = new Intent(context, StartActivity.class);
				// The new-task flag is required because a receiver's context is not an activity.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
			}
		}
	}
}
