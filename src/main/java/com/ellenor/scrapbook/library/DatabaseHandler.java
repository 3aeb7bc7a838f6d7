/*
 * Keeps the app's local SQLite data: the stored user with their profile and chat settings, saved
 * email and password pairs, chat messages, friends and pending notifications. Every public method
 * gets a connection from the SQLiteOpenHelper base, runs its own statement or query, and returns
 * plain values, maps or String arrays whose positions follow the SELECT column order. The login
 * table's first row is shared state: getUserDetails reads it, and addFriend copies its uid into
 * each new friend's byuid. Notifications link to friends through notification.sender matching
 * friend.email, which getFriends and getAllowedFriends use to count pending notifications per
 * friend.
 */
package com.ellenor.scrapbook.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The schema is defined in onCreate and rebuilt by onUpgrade; changing column order there also
 * requires changing the index-based reads in getUserDetails and getFriendDetails.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 75;
	// Database Name
	private static final String DATABASE_NAME = "androidapi2103";
	// Login table name
	private static final String TABLE_LOGIN = "login";
	// Save login table name
	private static final String TABLE_SAVE_LOGIN = "save_login";
    // Message table name
    private static final String TABLE_MESSAGE = "message";
    // Friend table name
    private static final String TABLE_FRIEND = "friend";
    // Notification table name
    private static final String TABLE_NOTIFICATION = "notification";

	/**
	 * The database is not opened here; SQLiteOpenHelper creates or upgrades it on the first
	 * getReadableDatabase or getWritableDatabase call, running onCreate for a new file or
	 * onUpgrade when the stored version is older than DATABASE_VERSION.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {


		// Column order matters because getUserDetails reads SELECT * by position, with id at 0,
		// name at 1 and chat_background_image at 22. The UNIQUE email means a second addUser with
		// the same email is rejected and not added.
		String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_LOGIN + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "name TEXT, "
				+ "email TEXT UNIQUE, " + "password TEXT, " + "uid TEXT, "
				+ "msisdn TEXT, " + "visible TEXT, " + "web TEXT, "
				+ "bio TEXT, " + "created_at TEXT, " + "save_pass TEXT, "
				+ "notif TEXT, " + "public_email TEXT, " + "phone_number TEXT, "
				+ "web_address TEXT, " + "gender TEXT, " + "birth_date TEXT, "
				+ "occupation TEXT, " + "about_me TEXT, " + "image_path TEXT, "
				+ "vibration TEXT, " + "sound_file TEXT, "
				+ "chat_background_image TEXT " + ")";
		db.execSQL(CREATE_LOGIN_TABLE);

        // id is INTEGER PRIMARY KEY without AUTOINCREMENT, so a null id gets one more than the
        // current highest; the newest row therefore has the largest id, which the ORDER BY id DESC
        // LIMIT 1 queries depend on. The type values counted elsewhere are 'message' and
        // 'addfriend'.
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + " ("
                + "id INTEGER PRIMARY KEY, "
                + "sender TEXT NOT NULL, "
                + "date TEXT,"
                + "type TEXT)";
        db.execSQL(CREATE_NOTIFICATION_TABLE);

		// The UNIQUE email lets rememberLoginDetails use replace to keep a single row per email.
		String CREATE_SAVE_LOGIN_TABLE = "CREATE TABLE " + TABLE_SAVE_LOGIN + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "email TEXT UNIQUE, "
				+ "password TEXT" + ")";
		db.execSQL(CREATE_SAVE_LOGIN_TABLE);

        // id follows local insertion order, while mid holds the message id passed by the caller.
        // sent takes the default of 1 when the five-argument addMessage leaves it out.
        String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fromname TEXT NOT NULL, "
                + "toname TEXT NOT NULL, "
                + "time TEXT NOT NULL, "
                + "text TEXT NOT NULL, "
                + "mid INTEGER, "
                + "sent INTEGER DEFAULT 1)";

        db.execSQL(CREATE_MESSAGE_TABLE);

        // Column order must match the index reads in getFriendDetails, where id is 0 and
        // image_path is 13. rejected is NOT NULL, so filters on rejected never meet null values.
        String CREATE_FRIEND_TABLE = "CREATE TABLE " + TABLE_FRIEND + " ("
                + "id INTEGER PRIMARY KEY, "
                + "uid TEXT NOT NULL, "
                + "name TEXT NOT NULL, "
                + "email TEXT NOT NULL, "
                + "rejected TEXT NOT NULL, "
                + "byuid TEXT NOT NULL, "
                + "public_email TEXT, "
                + "phone_number TEXT, "
                + "web_address TEXT, "
                + "gender TEXT, "
                + "birth_date TEXT, "
                + "occupation TEXT, "
                + "about_me TEXT, "
                + "image_path TEXT)";

        db.execSQL(CREATE_FRIEND_TABLE);

        // Indexes sender, the column used by getNotifCount, getLastNotifMess, the per-sender
        // deletes and the join from friend.email.
        String CREATE_INDEX_NOTIFICATION = "CREATE INDEX notification_idx ON " + TABLE_NOTIFICATION + " (sender)";
        db.execSQL(CREATE_INDEX_NOTIFICATION);
	}

	/**
	 * Storing user details in database
	 * */
	public void addUser(String name, String email, String password, String uid,
						String msisdn, String visible, String web, String bio,
						String created_at, String save_pass, String notif, String public_email,
						String phone_number, String web_address, String gender,
						String birth_date, String occupation, String about_me,
						String image_path, String vibration, String sound_file,
						String chat_background_image) {
		// Each argument goes to the column of the same name. insert returns -1 and does not throw
		// when the row breaks the UNIQUE email rule. This method does not check that result, so a
		// duplicate email leaves the existing row as it was.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name", name); // Name
		values.put("email", email); // Email
		values.put("password", password); // Password
		values.put("uid", uid); // Uid
		values.put("msisdn", msisdn); // MSISDN
		values.put("visible", visible); // Visible
		values.put("web", web); // Web
		values.put("bio", bio); // Bio
		values.put("created_at", created_at); // Created At
		values.put("save_pass", save_pass); // Save password?
		values.put("notif", notif); // Notifications?
		values.put("public_email", public_email); // Profile Public Email
		values.put("phone_number", phone_number); // Profile Phone Number
		values.put("web_address", web_address); // Profile Web Address
		values.put("gender", gender); // Profile Gender
		values.put("birth_date", birth_date); // Profile Birth Date
		values.put("occupation", occupation); // Profile Occupation
		values.put("about_me", about_me); // Profile About Me
		values.put("image_path", image_path); // Profile image path
		values.put("vibration", vibration); // Chat vibration
		values.put("sound_file", sound_file); // Chat sound file
		values.put("chat_background_image", chat_background_image); // Chat background image

		// Inserting Row
		db.insert(TABLE_LOGIN, null, values);
	}

	/**
	 * Getting user data from database
	 * */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		String selectQuery = "SELECT  * FROM " + TABLE_LOGIN;

		SQLiteDatabase db = this.getReadableDatabase();
		// Only the first row is read. With no rows the map comes back empty, and callers can test
		// that with isEmpty or getRowCount.
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Move to first row
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// Indices follow the login CREATE TABLE column order, starting with id at 0.
			user.put("id", cursor.getString(0));
			user.put("name", cursor.getString(1));
			user.put("email", cursor.getString(2));
			user.put("password", cursor.getString(3));
			user.put("uid", cursor.getString(4));
			user.put("msisdn", cursor.getString(5));
			user.put("visible", cursor.getString(6));
			user.put("web", cursor.getString(7));
			user.put("bio", cursor.getString(8));
			user.put("created_at", cursor.getString(9));
			user.put("save_pass", cursor.getString(10));
			user.put("notif", cursor.getString(11));
			user.put("public_email", cursor.getString(12));
			user.put("phone_number", cursor.getString(13));
			user.put("web_address", cursor.getString(14));
			user.put("gender", cursor.getString(15));
			user.put("birth_date", cursor.getString(16));
			user.put("occupation", cursor.getString(17));
			user.put("about_me", cursor.getString(18));
			user.put("image_path", cursor.getString(19));
			user.put("vibration", cursor.getString(20));
			user.put("sound_file", cursor.getString(21));
			user.put("chat_background_image", cursor.getString(22));
		}
		cursor.close();
		// return user
		return user;
	}

	/**
	 * Remember user login details
	 * */
	public void rememberLoginDetails(String email, String password) {
		SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("email", email); // Email
        values.put("password", password); // Password
		// replace deletes any row whose UNIQUE email collides and then inserts a fresh one. Saving
		// the same email twice therefore leaves one row holding the newer password under a new id.
		db.replace(TABLE_SAVE_LOGIN, null, values); // Inserting Row (replace if already there)
	}

    /**
     * Forget user login details
     * */
    public void forgetLoginDetails(String email) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by exact email. String.valueOf turns a null email into the text "null", which
        // matches only a row stored with that literal text.
        db.delete(TABLE_SAVE_LOGIN, "email=?", new String[] { String.valueOf(email) });
    }

    /**
     * Get saved logins whose email contains the given text
     * */
    public ArrayList<Login> getLoginDetails(String email) {

        ArrayList<Login> Login;
        Login = new ArrayList<Login>();

        String selectQuery = " SELECT email, password ";
        selectQuery += " FROM " + TABLE_SAVE_LOGIN + " WHERE email LIKE ? ";
        selectQuery += " ORDER BY email";

        // Open the existing database
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + email + "%" });

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                // Each Login gets the email and then the password, in SELECT order. No matches
                // return an empty list.
                Login.add(new Login(cursor.getString(0), cursor
                        .getString(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return Login;
    }

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
		// All five tables are dropped before onCreate rebuilds them, so each upgrade erases every
		// stored user, saved login, message, friend and notification. The notification index is
		// dropped with its table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVE_LOGIN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND);
		// Create tables again
		onCreate(db);
	}

    /**
     * Update user
     * */
    public void updateUser(String whatToUpdate, String newValue, String uid) {

        SQLiteDatabase db = this.getWritableDatabase();
        // whatToUpdate is used as the column name, so it must be a login column or update fails.
        // Every row with the given uid receives newValue; for example, updateUser("bio", "hi",
        // "u1") sets bio to hi where uid is u1.
        String where = "uid=?";
		ContentValues values = new ContentValues();
		values.put(whatToUpdate, newValue);
        db.update(TABLE_LOGIN, values, where, new String[] { String.valueOf(uid) });
    }

    /**
     * Update My Profile data
     * */
    public void updateUserMyProfile(MyProfileData myProfileData) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Only the eight profile columns change; email, password, the settings columns and
        // image_path keep their values. Rows are matched by the object's uid.
        String where = "uid=?";
        ContentValues values = new ContentValues();
        values.put("name", myProfileData.getName()); // Name
        values.put("public_email", myProfileData.getPublicEmail()); // Public Email
        values.put("phone_number", myProfileData.getPhoneNumber()); // Phone Number
        values.put("web_address", myProfileData.getWebAddress()); // Web Address
        values.put("gender", myProfileData.getGender()); // Gender
        values.put("birth_date", myProfileData.getBirthDate()); // Birth Date
        values.put("occupation", myProfileData.getOccupation()); // Occupation
        values.put("about_me", myProfileData.getAboutMe()); // About Me
        db.update(TABLE_LOGIN, values, where, new String[] { String.valueOf(myProfileData.getUid()) });
    }

	/**
     * Add notification
     * */
    public void addNotification(String sender, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The null id lets SQLite assign the next rowid, and datetime() stamps the current UTC
        // time as YYYY-MM-DD HH:MM:SS, so the date comes from the database and not from the
        // caller. String.valueOf turns a null sender into "null", so the NOT NULL rule on sender
        // is never triggered.
        db.execSQL("INSERT INTO " + TABLE_NOTIFICATION + " VALUES (null, ?, datetime(), ?)",
                new Object[] { String.valueOf(sender), String.valueOf(type) });
    }

	/**
	 * Getting user login status Function to get login status
	 * */
	public int getRowCount() {
		// Counts rows by walking the whole result. 0 means no user is stored; any value above 0
		// means at least one is.
		String countQuery = "SELECT  * FROM " + TABLE_LOGIN;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int rowCount = cursor.getCount();
		cursor.close();
		// return row count
		return rowCount;
	}

	/**
     * Getting notification count Function to get notification count
     * */
    public int getNotifCount(String sender) {
        // Counts notifications of any type whose sender matches exactly; the sender index supports
        // this lookup.
        String countQuery = "SELECT id FROM " + TABLE_NOTIFICATION + " WHERE sender = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(sender) });
        int rowCount = cursor.getCount();
        cursor.close();
        // return row count
        return rowCount;
    }

    /**
     * Getting last notification date of a sender from database
     * */
    public String getLastNotifMess(String email) {

        String selectQuery = " SELECT date";
        selectQuery += " FROM " + TABLE_NOTIFICATION + " WHERE (sender = ?)";
        // The highest id is the most recent insert, so this returns the date of that sender's
        // latest notification, or null if the sender has none.
        selectQuery += " ORDER BY id DESC LIMIT 1";

        // Open the existing database
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(email) });

        // Move to first row
        if (cursor.moveToFirst()) {
            String date = cursor.getString(0);
            cursor.close();
            return date;
        }
        cursor.close();

        return null;
    }

    /**
     * Getting last notification data from database
     * */
    public HashMap<String, String> getLastNotifData() {
        HashMap<String, String> notif = new HashMap<String, String>();
        String selectQuery;

        // Any exception is printed and swallowed, which leaves the map empty, the same result as
        // an empty table.
        try {
            selectQuery = " SELECT id, sender, date, type";
            selectQuery += " FROM " + TABLE_NOTIFICATION;
            selectQuery += " ORDER BY id DESC LIMIT 1";

            // Open the existing database
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // Move to first row
            cursor.moveToFirst();
            // The keys id, sender, date and type are filled only when at least one notification
            // exists.
            if (cursor.getCount() > 0) {
                notif.put("id", cursor.getString(0));
                notif.put("sender", cursor.getString(1));
                notif.put("date", cursor.getString(2));
                notif.put("type", cursor.getString(3));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // return notif
        return notif;
    }

	/**
	 * Getting last message text from database
	 * */
	public String getLastMessageText(String user1, String user2) {

		String selectQuery = " SELECT text";
		// The two OR branches cover both directions of a conversation. The argument order user1,
		// user2, user2, user1 below must stay in step with these placeholders.
		selectQuery += " FROM " + TABLE_MESSAGE + " WHERE (fromname = ? AND toname = ?)";
		selectQuery += " OR (fromname = ? AND toname = ?)";
		selectQuery += " ORDER BY id DESC LIMIT 1";

		// Open the existing database
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(user1),
				String.valueOf(user2), String.valueOf(user2), String.valueOf(user1) });

		// Move to first row
		if (cursor.moveToFirst()) {
			String text = cursor.getString(0);
			cursor.close();
			return text;
		}
		cursor.close();

		// Callers get this literal text, not null, when the pair has never exchanged a stored
		// message.
		return "No messages";
	}

	/**
	 * Get messages notification count
	 * */
	public int getMesNotifCount() {
		// Counts rows whose type is exactly 'message'. addNotification stores whatever type the
		// caller passes, so other spellings are not counted here.
		String countQuery = "SELECT id FROM " + TABLE_NOTIFICATION + " WHERE type = 'message'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int rowCount = cursor.getCount();
		cursor.close();
		// return row count
		return rowCount;
	}

    /**
     * Get manage friends notification count
     * */
    public int getFrNotifCount() {
        // Same as getMesNotifCount, but for rows whose type is exactly 'addfriend'.
        String countQuery = "SELECT id FROM " + TABLE_NOTIFICATION + " WHERE type = 'addfriend'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        cursor.close();
        // return row count
        return rowCount;
    }

    /**
     * Get all notifications count
     * */
    public int getAllNotifCount() {
        // Counts every notification, whatever its type or sender.
        String countQuery = "SELECT id FROM " + TABLE_NOTIFICATION;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        cursor.close();
        // return row count
        return rowCount;
    }

    /**
     * Delete message notification
     * */
    public boolean delMesNotif(String sender) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Removes only that sender's 'message' rows. Returns true when at least one row was
        // deleted and false when none matched.
        return db.delete(TABLE_NOTIFICATION, "sender=? AND  type = 'message'", new String[] { String.valueOf(sender) } ) > 0;
    }

    /**
     * Delete add friend notification
     * */
    public boolean delFrNotif(String sender) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Same as delMesNotif, but removes that sender's 'addfriend' rows.
        return db.delete(TABLE_NOTIFICATION, "sender=? AND type = 'addfriend'", new String[] { String.valueOf(sender) } ) > 0;
    }

    /**
     * Delete all add friend notifications
     * */
    public boolean delAllFrNotif() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Clears every 'addfriend' row for all senders; true means at least one row was removed.
        return db.delete(TABLE_NOTIFICATION, "type = 'addfriend'", null ) > 0;
    }

    /**
     * Delete all messages notifications
     * */
    public boolean delAllMesNotif() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete(TABLE_NOTIFICATION, "type = 'message'", null ) > 0;
    }

    /**
     * Delete all notifications
     * */
    public boolean delAllNotif() {
        SQLiteDatabase db = this.getReadableDatabase();
        // A null where clause deletes all rows. The result is false when the table was already
        // empty.
        return db.delete(TABLE_NOTIFICATION, null, null ) > 0;
    }

	/**
	 * Reset tables (Function to reset tables)
	 * */
	public void resetTables() {
		// Only the login table is emptied. Saved logins, messages, friends and notifications stay
		// until their own remove methods run.
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete all login rows
		db.delete(TABLE_LOGIN, null, null);
	}

	/**
	 * Storing message details in database
	 * */

	// Add message
	public void addMessage(String fromname, String toname, String time, String text, int mid) {

		UtilityFunctions uf = new UtilityFunctions();
		// Before storage, the incoming time passes through convertServerDateTimeToLocalDateTime
		// with WintuData.SERVER_GMT_TIME_ZONE, so the stored value is whatever string that call
		// returns.
		time = uf.convertServerDateTimeToLocalDateTime(time, WintuData.SERVER_GMT_TIME_ZONE);

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("fromname", fromname); // From name
		values.put("toname", toname); // To name
		values.put("time", time); // Time
		values.put("text", text); // Text
		values.put("mid", mid); // Message id

		// sent is left out, so the column default of 1 applies; the six-argument overload stores
		// any other value. insert returns -1 and adds nothing if fromname, toname, time or text is
		// null.
		db.insert(TABLE_MESSAGE, null, values);
	}

    // Add message sent status
    public void addMessage(String fromname, String toname, String time, String text, int mid, int sent) {

        UtilityFunctions uf = new UtilityFunctions();
        time = uf.convertServerDateTimeToLocalDateTime(time, WintuData.SERVER_GMT_TIME_ZONE);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("fromname", fromname); // From name
        values.put("toname", toname); // To name
        values.put("time", time); // Time
        values.put("text", text); // Text
        values.put("mid", mid); // Message id
        // An explicit sent value, for example 0, overrides the column default of 1.
        values.put("sent", sent); // Sent status

        db.insert(TABLE_MESSAGE, null, values);
    }

    /**
     * Removing local message by message id
     * */
    public void removeMessage(Integer mid) {

        SQLiteDatabase db = this.getWritableDatabase();
        // mid is placed straight into the where clause, so a null Integer produces mid=null, which
        // matches no row in SQL. Otherwise every row sharing that mid is deleted.
        db.delete(TABLE_MESSAGE, "mid=" + mid, null);
    }

	/**
	 * Getting messages
	 * */
	public List<String[]> getMessages(String user1, String user2) {

		SQLiteDatabase db;
		List<String[]> wordList;
		wordList = new ArrayList<String[]>();

		// The newest 300 messages, shown oldest first
		String selectQuery = " SELECT fromname, time, text, mid FROM (SELECT fromname, time, text, mid, id";
		selectQuery += " FROM " + TABLE_MESSAGE;
		selectQuery += " WHERE (fromname = ? AND toname = ?)";
		selectQuery += " OR (fromname = ? AND toname = ?)";
		// The inner LIMIT keeps the 300 highest local ids and the outer ORDER BY id puts them back
		// in ascending order; with conversation ids 1 to 350 the result runs from 51 to 350.
		// Ordering uses id, not mid.
		selectQuery += " ORDER BY id DESC LIMIT 300) ORDER BY id";

		// Open the existing database
		db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(user1),
				String.valueOf(user2), String.valueOf(user2), String.valueOf(user1) });

		// Move to first row
		if (cursor.moveToFirst()) {
			do {
                String[] messageData;
                // Each array holds fromname, time, text and mid, in that order; mid comes back as
                // text, or null if none was stored.
                messageData = new String[] { cursor.getString(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3) };
				wordList.add(messageData);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return wordList;
	}


    /**
     * Remove messages from local database
     * */
    public void removeUserMessages(String user1) {

        List<String[]> usernames;
        String query;
        SQLiteDatabase db;

        try {
            usernames = new ArrayList<String[]>();

            // Deletes every message sent by or to user1, whoever the other side is.
            query = " DELETE FROM " + TABLE_MESSAGE + " WHERE fromname = ? ";
            query += " OR toname = ? ";

            // Open the existing database
            db = this.getWritableDatabase();

            db.execSQL(query, new Object[] { String.valueOf(user1), String.valueOf(user1) });
        }
        catch(Exception ex) {
            // Errors are printed and the method returns normally, so callers cannot tell whether
            // any rows were removed.
            ex.printStackTrace();
        }
    }

	/**
	 * Getting last message time that loaded to cover
	 * */
	public String getLastMessageTime(String user1, String user2) {

		String selectQuery = " SELECT time";
		selectQuery += " FROM " + TABLE_MESSAGE + " WHERE (fromname = ? AND toname = ?)";
		selectQuery += " OR (fromname = ? AND toname = ?)";
		// Unlike getLastMessageText, this orders by mid, so the chosen row has the highest
		// caller-given id and not the latest local insert. Rows with a null mid sort last in DESC
		// order. Returns null for an empty conversation.
		selectQuery += " ORDER BY mid DESC LIMIT 1";

		// Open the existing database
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(user1),
				String.valueOf(user2), String.valueOf(user2), String.valueOf(user1) });

		// Move to first row
		if (cursor.moveToFirst()) {
			String time = cursor.getString(0);
			cursor.close();
			return time;
		}
		cursor.close();

		return null;
	}

    /**
     * Getting message text
     * */
    public String getMessageText(String mid) {

        String selectQuery = " SELECT text";
        selectQuery += " FROM " + TABLE_MESSAGE + " WHERE (mid = ?)";
        // The mid string is bound as text, and SQLite applies the column's integer affinity, so
        // "42" matches a stored 42. If several rows share the mid, one of their texts is returned;
        // if none match, the result is null.
        selectQuery += " ORDER BY mid DESC LIMIT 1";

        // Open the existing database
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(mid) });

        // Move to first row
        if (cursor.moveToFirst()) {
            String text = cursor.getString(0);
            cursor.close();
            return text;
        }
        cursor.close();

        return null;
    }

	/**
	 * Getting last message id that loaded to cover
	 * */
	public Integer getLastMessageId(String user1, String user2) {

		String selectQuery = " SELECT mid";
		selectQuery += " FROM " + TABLE_MESSAGE + " WHERE (fromname = ? AND toname = ?)";
		selectQuery += " OR (fromname = ? AND toname = ?)";
		// Returns the highest mid in either direction of the conversation, or 0 when no row
		// matches.
		selectQuery += " ORDER BY mid DESC LIMIT 1";

		// Open the existing database
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(user1),
				String.valueOf(user2), String.valueOf(user2), String.valueOf(user1) });

		// Move to first row
		if (cursor.moveToFirst()) {
			int mid = cursor.getInt(0);
			cursor.close();
			return mid;
		}
		cursor.close();

		return 0;
	}

	/**
	 * Storing friend details in database
	 * */
	public void addFriend(String uid, String name, String email, String rejected,
						  String public_email, String phone_number, String web_address,
						  String gender, String birth_date, String occupation,
						  String about_me, String image_path) {

		SQLiteDatabase db = this.getWritableDatabase();
		// byuid comes from the first login row, so a user must already be stored through addUser.
		// On an empty login table, moveToFirst fails and the getString below throws.
		Cursor cursor = db.rawQuery("SELECT uid FROM login", null);
		cursor.moveToFirst();

		// rejected, uid, name and email are NOT NULL in the friend table, so a null in any of them
		// makes insert return -1 and add nothing.
		ContentValues values = new ContentValues();
		values.put("uid", uid); // Friend uid
		values.put("name", name); // Friend Name
		values.put("email", email); // Friend Email
		values.put("rejected", rejected); // Friend status
		values.put("byuid", cursor.getString(0)); // By uid
		values.put("public_email", public_email); // Public Email
		values.put("phone_number", phone_number); // Phone Number
		values.put("web_address", web_address); // Web Address
		values.put("gender", gender); // Gender
		values.put("birth_date", birth_date); // Birth Date
		values.put("occupation", occupation); // Occupation
		values.put("about_me", about_me); // About Me
		values.put("image_path", image_path); // Image path
		// The cursor is closed only after its uid has been copied into values.
		cursor.close();

		// Inserting Row
		db.insert(TABLE_FRIEND, null, values);
	}

	/**
	 * Removing friend details from the database
	 * */
	public void removeFriend(String uid) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_FRIEND, "uid=?", new String[] { String.valueOf(uid) });
		// Closing here ends the helper's shared connection; the next method call reopens it
		// through getWritableDatabase or getReadableDatabase.
		db.close(); // Closing database connection
	}

    /**
     * Removing friend details from the database by email
     * */
    public void removeFriendByEmail(String email) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every friend row with that email, the same key that updateFriend and the name
        // and uid lookups use.
        db.delete(TABLE_FRIEND, "email=?", new String[] { String.valueOf(email) });
    }

	/**
	 * Removing All friends from the database
	 * */
	public void removeAllFriends() {
		String sql = "DELETE FROM " + TABLE_FRIEND;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
		// VACUUM rebuilds the database file to return the freed pages; SQLite refuses it inside an
		// open transaction, so this method must not be called from within one.
		db.execSQL("VACUUM");
	}

    /**
     * Removing all messages from the database
     * */
    public void removeAllMessages() {
        String sql = "DELETE FROM " + TABLE_MESSAGE;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        // Same delete-then-VACUUM pattern as removeAllFriends, applied to the message table.
        db.execSQL("VACUUM");
    }

	/**
	 * Getting user friends, filtered by rejected status unless it is empty
	 * */
	public List<String[]> getFriends(String rejected_status) {

		SQLiteDatabase db;
		List<String[]> wordList;
		wordList = new ArrayList<String[]>();
		String[] selectionArgs = null;

		// COUNT(notification.id) counts only joined rows, so a friend with no notifications from
		// their email gets 0, not 1. The GROUP BY below makes the count per friend.uid.
		String selectQuery = " SELECT friend.uid, friend.name, friend.email, friend.rejected, COUNT(notification.id) AS count, friend.image_path";
		selectQuery += " FROM " + TABLE_FRIEND + " LEFT JOIN " + TABLE_NOTIFICATION + " ON (friend.email = notification.sender)";

		// An empty string skips the filter and lists every friend. A null status is not empty, so
		// it filters on the text "null" and matches only rows stored with that literal value.
		if (!"".equals(rejected_status)) {
			selectQuery += " WHERE (friend.rejected = ?)";
			selectionArgs = new String[] { String.valueOf(rejected_status) };
		}

		selectQuery += " GROUP BY friend.uid ORDER BY friend.name";

		// Open the existing database
		db = this.getReadableDatabase();
		// selectionArgs stays null when no placeholder was added, which matches a query with no ?
		// marks.
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

		// Move to first row
		if (cursor.moveToFirst()) {
			do {
				String[] friendData;
				// Array order is uid, name, email, rejected, notification count, image_path.
				friendData = new String[] { cursor.getString(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5) };
				wordList.add(friendData);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return wordList;
	}

    /**
     * Getting user chat friends
     * */
    public List<String[]> getAllowedFriends() {

        SQLiteDatabase db;
        List<String[]> wordList;
        wordList = new ArrayList<String[]>();

        String selectQuery = " SELECT friend.uid, friend.name, friend.email, friend.rejected, COUNT(notification.id) AS count, friend.image_path";
        selectQuery += " FROM " + TABLE_FRIEND + " LEFT JOIN " + TABLE_NOTIFICATION + " ON (friend.email = notification.sender)";
        // Keeps every friend whose rejected value is anything other than 'B'. Because rejected is
        // NOT NULL, no rows drop out through a null comparison.
        selectQuery += " WHERE (friend.rejected != 'B')";
        selectQuery += " GROUP BY friend.uid ORDER BY friend.name";

        // Open the existing database
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                String[] friendData;
                friendData = new String[] { cursor.getString(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4),
                        cursor.getString(5) };
                wordList.add(friendData);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return wordList;
    }

    /**
     * Getting user black list
     */
    public List<String[]> getBlockedFriends() {

        SQLiteDatabase db;
        List<String[]> wordList = new ArrayList<String[]>();

        try {
            // Selects only rows with rejected equal to 'B', the rows getAllowedFriends leaves out.
            // Each array holds uid, name, email and image_path, with no notification count.
            String selectQuery = " SELECT uid, name, email, image_path";
            selectQuery += " FROM " + TABLE_FRIEND;
            selectQuery += " WHERE rejected = 'B'";

            selectQuery += " ORDER BY name";

            // Open the existing database
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    String[] friendData;
                    friendData = new String[]{cursor.getString(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getString(3)};
                    wordList.add(friendData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch(Exception ex) {
            // Errors are printed, and whatever rows were collected before the failure are
            // returned.
            ex.printStackTrace();
        }

        return wordList;
    }

    /**
     * Getting count of friends that are not blocked
     * */
    public int getAllowedFriendsCount() {

        int count = 0;

        try {
            SQLiteDatabase db;
            List<String[]> wordList;
            wordList = new ArrayList<String[]>();

            // Counts the same rows getAllowedFriends lists, without the notification join. Returns
            // 0 on an error or an empty table.
            String selectQuery = " SELECT COUNT(*) FROM " + TABLE_FRIEND;
            selectQuery += " WHERE friend.rejected != 'B'";

            // Open the existing database
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // Move to first row
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return count;
    }

    /**
	 * Getting friend name
	 * */
	public String getFriendName(String email) {

		String selectQuery = " SELECT name";
		selectQuery += " FROM " + TABLE_FRIEND + " WHERE (email = ?)";
		// If several rows share the email, the one with the highest id is used; null is returned
		// when the email is unknown.
		selectQuery += " ORDER BY id DESC LIMIT 1";

		// Open the existing database
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(email) });

		// Move to first row
		if (cursor.moveToFirst()) {
			String name = cursor.getString(0);
			cursor.close();
			return name;
		}
		cursor.close();

		return null;
	}

	/**
	 * Getting friend uid
	 * */
	public String getFriendUid(String email) {

		String selectQuery = " SELECT uid";
		selectQuery += " FROM " + TABLE_FRIEND + " WHERE (email = ?)";
		// Same lookup as getFriendName, but returns the uid column.
		selectQuery += " ORDER BY id DESC LIMIT 1";

		// Open the existing database
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(email) });

		// Move to first row
		if (cursor.moveToFirst()) {
			String uid = cursor.getString(0);
			cursor.close();
			return uid;
		}
		cursor.close();

		return null;
	}

    /**
     * Update friend properties
     * */
    public void updateFriend(String whatToUpdate, String newValue, String email) {

        SQLiteDatabase db = this.getWritableDatabase();
        // whatToUpdate names the friend column to change; for example, updateFriend("rejected",
        // "B", email) would move that friend from getAllowedFriends into getBlockedFriends.
        String where = "email=?";
        ContentValues values = new ContentValues();
        values.put(whatToUpdate, newValue);
        db.update(TABLE_FRIEND, values, where, new String[] { String.valueOf(email) });
    }

	/**
	 * Getting friend details
	 * */
	public HashMap<String, String> getFriendDetails(String email) {

        HashMap<String, String> friend = new HashMap<String, String>();

		// SELECT * is read by position, so the indices below follow the friend CREATE TABLE order.
		// With duplicate emails the highest id is used; with no match the map stays empty.
		String selectQuery = " SELECT *  FROM " + TABLE_FRIEND + " WHERE (email = ?)";
		selectQuery += " ORDER BY id DESC LIMIT 1";

		// Open the existing database
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(email) });

        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
			friend.put("id", cursor.getString(0));
			friend.put("uid", cursor.getString(1));
			friend.put("name", cursor.getString(2));
			friend.put("email", cursor.getString(3));
			friend.put("rejected", cursor.getString(4));
			friend.put("byuid", cursor.getString(5));
			friend.put("public_email", cursor.getString(6));
			friend.put("phone_number", cursor.getString(7));
			friend.put("web_address", cursor.getString(8));
			friend.put("gender", cursor.getString(9));
			friend.put("birth_date", cursor.getString(10));
			friend.put("occupation", cursor.getString(11));
			friend.put("about_me", cursor.getString(12));
			friend.put("image_path", cursor.getString(13));
        }

		cursor.close();
        // return friend
        return friend;
	}

	/**
	 * Getting friends image paths
	 * */
	public ArrayList<String> getFriendsImages() {

		ArrayList<String> imagesList;
		imagesList = new ArrayList<String>();

		try {
			// != '' removes empty strings, and because a comparison with NULL is never true, rows
			// with a null image_path are removed as well.
			String selectQuery = "SELECT image_path FROM " + TABLE_FRIEND +
					" WHERE image_path != ''";

			// Open the existing database
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				// The loop runs getCount times and advances after each read, so every row is added
				// exactly once.
				for (int i = 0; i < cursor.getCount(); i++) {
					imagesList.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return imagesList;
	}

	/**
	 * Check if message is sent by the given user (case-insensitive)
	 * */
	public boolean isMessageSenderMe(int mid, String name) {

		SQLiteDatabase db;
		String query;

		// Open the existing database
		db = this.getReadableDatabase();

		// Only the first row with that mid is checked. Both names are lowercased in the default
		// locale before comparing, so "Ann" matches "ann". A missing mid gives false, and name
		// must not be null.
		query = " SELECT fromname FROM " + TABLE_MESSAGE + " WHERE mid = " + mid;
		query += " LIMIT 1";
		Cursor cursor = db.rawQuery(query, null);

		// Move to first row
		if (cursor.moveToFirst()) {
			if (cursor.getString(0).toLowerCase().equals(name.toLowerCase())) {
				cursor.close();
				return true;
			}
		}
		cursor.close();

		return false;
	}
}
