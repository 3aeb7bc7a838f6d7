package com.ellenor.scrapbook.library;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.ellenor.scrapbook.R;
import com.ellenor.scrapbook.StartActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Push service: keeps an MQTT connection to WintuData.MQTT_BROKER as "scrbk" + uid, subscribed to
 * "scrbk/<uid>". Each payload {"type","sender","name","text"} becomes a notification row in the
 * database (with the sender's new messages, for "newmessage"), the status-bar notification 1197,
 * the launcher badge and an ACTION_MAIN broadcast (extras WintuType and sender) for the open
 * friends list or chat, which read the local database.
 * The boolean preference "false" in DEBUG_PUSH_SERVICE is true while the service should run.
 */
public class PushService extends Service implements MqttCallbackExtended {

	private static final String PREFS = "DEBUG_PUSH_SERVICE";
	private static final String PREF_STARTED = "false";
	private static final String PREF_DEVICE_ID = "noDeviceID";
	private static final String PREF_ICON = "PREF_ICON";

	private static final String ACTION_START = AlarmProxy.MQTT_CLIENT_ID + ".START";
	private static final String ACTION_KEEPALIVE = AlarmProxy.MQTT_CLIENT_ID + ".KEEP_ALIVE";
	private static final String ACTION_UPDATE_NOTIF = AlarmProxy.MQTT_CLIENT_ID + ".UPDATE_NOTIF";
	private static final String ACTION_CHECK_STATE = "CHECK_SERVICE_STATE";

	private static final int GLOBAL_NOTIF_ID = 1197;
	private static final String CHANNEL_ID = "WINTU CHANNEL";
	private static final int[] SOUNDS = { R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4, R.raw.sound5,
			R.raw.sound6, R.raw.sound7, R.raw.sound8, R.raw.sound9, R.raw.sound10 };

	// The one live connection, shared with publisToTopic.
	private static volatile MqttClient mClient;

	// All network work runs on this one thread, never on the main thread. It outlives a service
	// instance, so a disconnect and a later connect stay in order.
	private static HandlerThread sThread;
	private static Handler sHandler;

	private SharedPreferences mPrefs;
	private int mNotifIcon;

	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		// The state and the alarms are cleared here, so a stopped service stays stopped; onDestroy
		// disconnects.
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_STARTED, false).commit();
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(alarmIntent(ctx, AlarmProxy.class));
		alarmMgr.cancel(alarmIntent(ctx, AlarmServiceState.class));
		ctx.stopService(new Intent(ctx, PushService.class));
	}

	public static void actionUpdateNotif(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_UPDATE_NOTIF);
		ctx.startService(i);
	}

	/**
	 * Publishes with QoS 1 and returns once the broker has it. It blocks, so call it off the main
	 * thread. The live connection is used; a disconnect waits for it (same lock). With no live
	 * connection, for instance when the service is already stopping, a short connection of its own
	 * delivers it.
	 */
	public static void publisToTopic(String topic, String payload) {
		MqttMessage message = new MqttMessage(payload.getBytes());
		message.setQos(1);
		synchronized (PushService.class) {
			MqttClient client = mClient;
			try {
				if (client != null && client.isConnected()) {
					client.publish(topic, message);
					return;
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		try {
			MqttClient once = new MqttClient(WintuData.MQTT_BROKER, MqttClient.generateClientId(), new MemoryPersistence());
			once.connect();
			once.publish(topic, message);
			once.disconnect();
			once.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	private static PendingIntent alarmIntent(Context ctx, Class<?> receiver) {
		int flags = (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0;
		return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, receiver), flags);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		synchronized (PushService.class) {
			if (sThread == null || !sThread.isAlive()) {
				sThread = new HandlerThread("PushService");
				sThread.start();
				sHandler = new Handler(sThread.getLooper());
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart brings no intent. It is treated like the state check.
		String action = (intent == null) ? ACTION_CHECK_STATE : intent.getAction();
		mNotifIcon = mPrefs.getInt(PREF_ICON, R.drawable.ic_notification);

		if (ACTION_START.equals(action)) {
			mPrefs.edit().putBoolean(PREF_STARTED, true).commit();
			// AlarmProxy keeps the connection alive, AlarmServiceState restarts the service. Setting
			// the same PendingIntents again replaces the earlier alarms.
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent(this, AlarmProxy.class));
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
					AlarmManager.INTERVAL_HALF_HOUR, alarmIntent(this, AlarmServiceState.class));
		}

		if (ACTION_UPDATE_NOTIF.equals(action))
			updateNotification();

		// KEEP_ALIVE, CHECK_SERVICE_STATE and UPDATE_NOTIF reconnect only when the service is meant
		// to run. Otherwise it stops again.
		if (mPrefs.getBoolean(PREF_STARTED, false)) {
			sHandler.post(mConnect);
		} else {
			stopSelf(startId);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Runs after any connect already queued, so nothing stays connected.
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (PushService.class) {
					disconnect(mClient);
					mClient = null;
				}
			}
		});
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static void disconnect(MqttClient client) {
		if (client == null)
			return;
		try {
			if (client.isConnected())
				client.disconnect();
			client.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	// Connects unless already connected, so a second start changes nothing.
	private final Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			String uid = mPrefs.getString(PREF_DEVICE_ID, null);
			if (uid == null)
				return;
			String clientId = AlarmProxy.MQTT_CLIENT_ID + uid;
			try {
				// Another user's client is dropped before connecting as this one.
				if (mClient != null && !mClient.getClientId().equals(clientId)) {
					disconnect(mClient);
					mClient = null;
				}
				if (mClient == null) {
					MqttClient client = new MqttClient(WintuData.MQTT_BROKER, clientId, new MemoryPersistence());
					client.setCallback(PushService.this);
					mClient = client;
				}
				if (!mClient.isConnected()) {
					MqttConnectOptions options = new MqttConnectOptions();
					options.setCleanSession(true);
					options.setAutomaticReconnect(true);
					mClient.connect(options);
				}
			} catch (MqttException e) {
				Log.e("PushService", "connect to " + WintuData.MQTT_BROKER + " failed: " + e);
			}
		}
	};

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		// Also after an automatic reconnect, since a clean session loses the subscription. The
		// subscribe itself runs on the worker thread, not on the client's callback thread.
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				MqttClient client = mClient;
				String uid = mPrefs.getString(PREF_DEVICE_ID, null);
				try {
					if (client != null && uid != null)
						client.subscribe(AlarmProxy.MQTT_CLIENT_ID + "/" + uid, 1);
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.e("PushService", "connection lost: " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		final String payload = new String(message.getPayload());
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				handleMessage(payload);
			}
		});
	}

	/**
	 * The push payload: {"type":"newmessage"|"newfriend","sender":email,"name":name,"text":text}.
	 */
	private void handleMessage(String payload) {
		try {
			JSONObject json = new JSONObject(payload);
			String type = json.getString("type");
			String sender = json.getString("sender");
			String name = json.optString("name", sender);

			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			HashMap<String, String> user = db.getUserDetails();
			if (!user.containsKey("uid"))
				return;

			if (type.equals("newmessage")) {
				addMessages(db, user, sender);
				db.addNotification(sender, "message");
			} else if (type.equals("newfriend")) {
				db.addNotification(sender, "addfriend");
				// The friends list reloads from the local database, so the new friend is stored first.
				if (db.getFriendUid(sender) == null)
					addFriend(db, user.get("uid"), sender);
			} else {
				return;
			}

			int notifCount = db.getAllNotifCount();
			if ("1".equals(user.get("notif")))
				showNotification(type.equals("newmessage") ? "message" : "addfriend", sender, name, notifCount, user, true);
			ShortcutBadger.applyCount(getApplicationContext(), notifCount);

			Intent broadcast = new Intent(Intent.ACTION_MAIN);
			broadcast.setPackage(getPackageName());
			broadcast.putExtra("WintuType", type);
			broadcast.putExtra("sender", sender);
			sendBroadcast(broadcast);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Same request and fields as AddFriendActivity uses after adding a friend.
	private void addFriend(DatabaseHandler db, String uid, String email) throws JSONException {
		JSONObject json = new UserFunctions(getApplicationContext()).getFriend(uid, email);
		if (json == null || !json.has("friend"))
			return;
		JSONArray jFriend = json.getJSONArray("friend");
		JSONObject f = jFriend.getJSONObject(0);
		db.addFriend(f.getString("uid"), f.getString("name"), f.getString("email"), f.getString("rejected"),
				f.optString("public_email", ""), f.optString("phone_number", ""), f.optString("web_address", ""),
				f.optString("gender", ""), f.optString("birth_date", ""), f.optString("occupation", ""),
				f.optString("about_me", ""), f.optString("image_path", ""));
	}

	// Same request and rows as ChooseFriendActivity.RefreshInBack.addMessages: the messages after the
	// last stored one (all when there is none), added oldest first.
	private void addMessages(DatabaseHandler db, HashMap<String, String> user, String sender) throws JSONException {
		UserFunctions userFunctions = new UserFunctions(getApplicationContext());
		Integer lastId = db.getLastMessageId(sender, user.get("email"));
		JSONObject json = (lastId != 0) ? userFunctions.getMessages(user.get("uid"), sender, lastId)
				: userFunctions.getMessages(user.get("uid"), sender);
		if (json == null || !json.has("message"))
			return;
		JSONArray msg = json.getJSONArray("message");
		for (int i = msg.length() - 1; i >= 0; i--) {
			JSONObject m = msg.getJSONObject(i);
			if (m.getString("from_name").equals(user.get("name")))
				db.addMessage(user.get("email"), sender, m.getString("time"), m.getString("text"), m.getInt("mes_id"));
			else
				db.addMessage(sender, user.get("email"), m.getString("time"), m.getString("text"), m.getInt("mes_id"));
		}
	}

	// Applies the user's notification setting to notification 1197: removed when it is off, posted
	// again silently, with the stored icon, when it is on and notifications are waiting.
	private void updateNotification() {
		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		HashMap<String, String> user = db.getUserDetails();
		HashMap<String, String> last = db.getLastNotifData();
		if (!"1".equals(user.get("notif")) || !last.containsKey("sender")) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GLOBAL_NOTIF_ID);
			return;
		}
		String sender = last.get("sender");
		showNotification("message".equals(last.get("type")) ? "message" : "addfriend", sender, db.getFriendName(sender),
				db.getAllNotifCount(), user, false);
	}

	// Built like the notification 1197 of ChooseFriendActivity and FriendTalkActivity.
	private void showNotification(String action, String sender, String name, int notifCount, HashMap<String, String> user,
			boolean alert) {
		String message;
		if (notifCount > 1)
			message = "You have " + notifCount + " new messages";
		else
			message = "New message from " + name;

		Intent i = new Intent(getApplicationContext(), StartActivity.class);
		i.putExtra("action", action);
		i.putExtra("email", sender);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), 20, i, flags);

		NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The sound and vibration are played below from the user's settings, so the channel is silent.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel",
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setShowBadge(true);
			channel.setSound(null, null);
			channel.enableVibration(false);
			nmgr.createNotificationChannel(channel);
			nb = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
		} else {
			nb = new Notification.Builder(getApplicationContext());
		}
		nb.setAutoCancel(false);
		nb.setContentTitle("Wintu");
		nb.setContentText(message);
		nb.setSmallIcon(mNotifIcon);
		nb.setContentIntent(activity);
		nb.setOngoing(true);
		nmgr.notify(GLOBAL_NOTIF_ID, nb.build());
		if (!alert)
			return;

		// sound_file holds "s1".."s10" (SoundsActivity), played from R.raw.sound1..sound10.
		String sound = user.get("sound_file");
		if (sound == null || sound.equals(""))
			sound = WintuData.MY_SOUND;
		try {
			MediaPlayer player = MediaPlayer.create(getApplicationContext(), SOUNDS[Integer.parseInt(sound.substring(1)) - 1]);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ("1".equals(user.get("vibration"))) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
	}
}
