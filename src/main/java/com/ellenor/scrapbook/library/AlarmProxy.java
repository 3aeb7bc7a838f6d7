package com.ellenor.scrapbook.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to wake up the Push service when necessary.
 */
public class AlarmProxy extends BroadcastReceiver {

	public static String MQTT_CLIENT_ID = "scrbk";
	private static final String ACTION_KEEPALIVE = MQTT_CLIENT_ID + ".KEEP_ALIVE";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Forward the alarm to the push service as a keepalive request.

		final Intent send_intent = new Intent(context, PushService.class);
		// Carries the alarm's data URI over, and the extras below. Only the action is replaced
		// with the keepalive action.
		send_intent.setData(intent.getData());
		send_intent.setAction(ACTION_KEEPALIVE);
		send_intent.putExtras(intent);
		context.startService(send_intent);
	}
}
