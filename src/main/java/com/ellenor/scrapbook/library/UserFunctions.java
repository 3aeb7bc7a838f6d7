/*
 * Builds name/value parameter lists for a server API and posts them through JSONParser to a single
 * "/api/" URL under WintuData.SERVER_ADDRESS, returning the parsed JSON reply. Every remote method
 * puts a "tag" pair first to name the operation, then adds that operation's own fields. Network
 * calls sit inside try blocks, so a thrown exception is printed and the method returns null. Local
 * state comes from DatabaseHandler: its row count decides whether a user is logged in, resetTables
 * clears it, and its user details supply the image path and the uid for error reports. The Context
 * given to the constructor is shared by the parser and by the error-log connectivity check.
 */
package com.ellenor.scrapbook.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserFunctions {

    // Both URLs point to the same endpoint.
    private static String registerURL = WintuData.SERVER_ADDRESS + "/api/";
    /**
     * Holds the same string as registerURL, so login, logout and token requests reach the same
     * endpoint as the rest; editing only one of the two URLs would split those three requests off
     * from the others.
     */
    private static String loginURL = WintuData.SERVER_ADDRESS + "/api/";

	/**
	 * Each tag string is sent as the value of the "tag" parameter. Because every request goes to
	 * the same URL, this value is the only thing that tells one operation from another.
	 */
	private static String login_tag 					= "login";
	private static String logout_tag 					= "logout";
	private static String register_tag 					= "register_new";
	private static String update_wintu_my_profile_tag 	= "update_wintu_my_profile";
	private static String get_friends_tag 				= "get_friends";
    private static String get_friend_tag				= "get_friend";
	private static String get_messages_tag				= "get_messages";
	private static String update_tag		 			= "update";
	private static String update_friend_tag 			= "update_friend";
	private static String send_message_tag 				= "send_message";
	private static String send_file_tag 				= "send_file";
	private static String add_friend_tag 				= "add_friend";
	private static String add_friend_without_welcome_message_tag = "add_friend_without_welcome_message";
	private static String remove_friend_tag 			= "remove_friend";
	private static String remove_messages_tag 			= "remove_messages";
	private static String remove_message_tag 			= "remove_message";
	private static String send_contact_tag 				= "send_contact";
	private static String get_server_date_time_tag 		= "get_server_date_time";
	private static String token_tag 					= "token";
	private static String invite_sms_tag 				= "invite_sms";
	private static String invite_email_tag 				= "invite_email";
	private static String search_users_by_name_tag		= "search_users_by_name";
	private static String search_users_tag				= "search_users";
	private static String get_random_users_tag			= "get_random_users";
	private static String get_friend_status_tag 		= "get_friend_status";

	/**
	 * Used only by addToWintuErrorLog.
	 */
	private static String wintu_error_log_tag 	= "wintu_error_log";
	
	/**
	 * Built from the constructor's Context; every remote method in this class sends its request
	 * through this one parser.
	 */
	private JSONParser jsonParser;
	/**
	 * Kept for addToWituErrorLog, which needs it for the connectivity service and the database.
	 * isUserLoggedIn and logoutUser(Context) take their own Context argument instead of using this
	 * field.
	 */
	private Context context;
	
	// constructor
	public UserFunctions(Context c){
		jsonParser = new JSONParser(c);
		context = c;
	}
	
	/**
	 * Sends the user's credentials together with the uid and the new token. If getJSONFromUrl
	 * throws, the exception is printed and null is returned, so callers must check for null before
	 * reading the reply.
	 */
	public JSONObject updateToken(String email, String password, String uid, String token){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", token_tag));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("token", token));
		// loginUser and inviteByEmail send the same "op" value of "2".
		params.add(new BasicNameValuePair("op", "2"));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(loginURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * function make Login Request
	 * @param email
	 * @param password
	 * */
	public JSONObject loginUser(String email, String password){
		// Posts to loginURL, which equals registerURL. The reply is returned as parsed, so the
		// caller has to inspect it for success or failure.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", login_tag));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("op", "2"));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(loginURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * function make Register Request
	 * @param name
	 * @param email
	 * @param password
     * @param msisdn
	 * */
	public JSONObject registerUser(String name, String email, String password, String msisdn) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", register_tag));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("msisdn", msisdn));
		// "type_of_service" is always "WA"; callers have no argument to change it.
		params.add(new BasicNameValuePair("type_of_service", "WA"));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Update Request
     * @param field
     * @param value
     * @param uid
     * @param password
     * */
    public JSONObject updateUser(String field, String value, String uid, String password){
        // Updates one field per call, named by field and set to value. Changing several fields
        // therefore takes several requests, each carrying uid and password.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", update_tag));
        params.add(new BasicNameValuePair("field", field));
        params.add(new BasicNameValuePair("value", value));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("password", password));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Has the same field/value shape as updateUser but names the friend by email under
     * "friend_email", and sends no password.
     */
    public JSONObject updateFriend(String field, String value, String uid, String friend_email){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", update_friend_tag));
        params.add(new BasicNameValuePair("field", field));
        params.add(new BasicNameValuePair("value", value));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("friend_email", friend_email));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
	
	/**
	 * function make Profile Update Request
     * @param myProfileData
	 * */
    public JSONObject updateUserMyProfile(MyProfileData myProfileData){
        // Sends every profile field in one request. myProfileData must be non-null because its
        // getters are called directly, and that happens before the try block, so a null argument
        // throws to the caller.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", update_wintu_my_profile_tag));
        params.add(new BasicNameValuePair("uid", myProfileData.getUid()));
        params.add(new BasicNameValuePair("password", myProfileData.getPassword()));
        params.add(new BasicNameValuePair("name", myProfileData.getName()));
        params.add(new BasicNameValuePair("public_email", myProfileData.getPublicEmail()));
        params.add(new BasicNameValuePair("phone_number", myProfileData.getPhoneNumber()));
        params.add(new BasicNameValuePair("web_address", myProfileData.getWebAddress()));
        params.add(new BasicNameValuePair("gender", myProfileData.getGender()));
        params.add(new BasicNameValuePair("birth_date", myProfileData.getBirthDate()));
        params.add(new BasicNameValuePair("occupation", myProfileData.getOccupation()));
        params.add(new BasicNameValuePair("about_me", myProfileData.getAboutMe()));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

	/**
	 * Function get Login status
	 * */
	public boolean isUserLoggedIn(Context context){
		// Makes no server call. The user counts as logged in when DatabaseHandler reports at least
		// one row, so an empty database returns false.
		int count = 0;
		DatabaseHandler db = new DatabaseHandler(context);
		count = db.getRowCount();
		return count > 0;
	}
	
	/**
	 * Function to logout user
	 * Resets the temporary data stored in SQLite Database
	 * */
	public boolean logoutUser(Context context){
		// Clears only the local tables and always returns true. It does not tell the server
		// anything; the logoutUser(String) overload does that, so a full logout needs both calls.
		DatabaseHandler db = new DatabaseHandler(context);
		db.resetTables();
		return true;
	}
	
	/**
	 * Tells the server about the logout, naming the user only by email.
	 */
	public JSONObject logoutUser(String email){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", logout_tag));
		params.add(new BasicNameValuePair("email", email));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(loginURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * function make Send Request
     * @param from_uid
     * @param to_uid
	 * */
	public JSONObject addFriend(String from_uid, String to_uid){
		// The to_uid argument is sent under the key "to_email". Whatever the caller passes is what
		// the server receives under that key.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", add_friend_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * function make Send Request
     * @param from_uid
     * @param to_uid
	 * */
	public JSONObject addFriendWithoutWelcomeMessage(String from_uid, String to_uid){
		// Builds the same request as addFriend; only the tag differs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", add_friend_without_welcome_message_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param uid
     * @param offset
	 * */
	public JSONObject getFriends(String uid, String offset){
		// The user's uid goes under "from_uid", and offset is passed through as a string for the
		// server's paging.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", get_friends_tag));
		params.add(new BasicNameValuePair("from_uid", uid));
        params.add(new BasicNameValuePair("offset", offset));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

    /**
     * function make Send Request
     * @param from_uid
     * @param to_uid
     * */
    public JSONObject getFriend(String from_uid, String to_uid){
        // Unlike addFriend, this request sends the second user under "to_uid" rather than
        // "to_email".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", get_friend_tag));
        params.add(new BasicNameValuePair("from_uid", from_uid));
        params.add(new BasicNameValuePair("to_uid", to_uid));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

	/**
	 * function make Send Request
     * @param from_uid
	 * */
	public JSONObject getMessages(String from_uid, String to_uid, String last_time){
		// Three getMessages overloads build the same request and differ only in the extra filter:
		// this one sends "last_time", the next sends "last_id", and the third sends neither.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", get_messages_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		params.add(new BasicNameValuePair("last_time", last_time));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

    /**
     * function make Send Request
     * @param from_uid
     * @param to_uid
     * */
    public JSONObject getMessages(String from_uid, String to_uid, Integer last_id){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", get_messages_tag));
        params.add(new BasicNameValuePair("from_uid", from_uid));
        params.add(new BasicNameValuePair("to_email", to_uid));
        // last_id.toString() runs before the try block, so a null last_id throws
        // NullPointerException to the caller instead of returning null.
        params.add(new BasicNameValuePair("last_id", last_id.toString()));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * function make Send Request
     * @param from_uid
     * @param to_uid
     * */
    public JSONObject getMessages(String from_uid, String to_uid){
        // Sends no time or id filter, only the two users.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", get_messages_tag));
        params.add(new BasicNameValuePair("from_uid", from_uid));
        params.add(new BasicNameValuePair("to_email", to_uid));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

	/**
	 * function remove Messages
     * @param msg_ids
     * @param uids
	 * */
	public JSONObject removeMessages(String[] msg_ids, String[] uids){
		// Joins the two arrays into strings separated by ";", with no separator at the end. For
		// example, msg_ids {"5","9"} and uids {"a","b"} give "5;9" and "a;b". uids is read at
		// msg_ids' indexes, so it must be at least as long as msg_ids, and any extra entries are
		// ignored. Empty arrays give two empty strings, and a null array throws before the try
		// block.
		StringBuilder mesidsbuff = new StringBuilder();
		StringBuilder whoremovsbuff = new StringBuilder();
		for(int i=0;i<msg_ids.length;i++){
			// Checking for the last element is what stops a separator being added after the final
			// id.
			if(i+1!=msg_ids.length){
				mesidsbuff.append(msg_ids[i] + ";");
				whoremovsbuff.append(uids[i]+";");
			}else{
				mesidsbuff.append(msg_ids[i]);
				whoremovsbuff.append(uids[i]);
			}
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", remove_messages_tag));
		params.add(new BasicNameValuePair("mes_id", mesidsbuff.toString()));
		params.add(new BasicNameValuePair("who_removes", whoremovsbuff.toString()));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

    /**
     * function remove Message
     * @param msg_id
     * @param uid
     * */
    public JSONObject removeMessage(String msg_id, String uid){
        // Single-message form of removeMessages: it uses the same keys, and the two values are
        // sent without any joining.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", remove_message_tag));
        params.add(new BasicNameValuePair("mes_id", msg_id));
        params.add(new BasicNameValuePair("who_removes", uid));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

	/**
	 * function make Send Request
     * @param from_uid
     * @param to_uid
	 * */
	public JSONObject removeFriend(String from_uid, String to_uid){
		// Sends the second user under "to_email", the same key addFriend uses.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", remove_friend_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param from_uid
     * @param to_uid
     * @param message
	 * */
	public JSONObject sendMessage(String from_uid, String to_uid, String message){
		// Sends the message text exactly as given; this method does no encoding or length check.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", send_message_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		params.add(new BasicNameValuePair("message", message));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param from_uid
     * @param to_uid
     * @param contact_info
	 * */
	public JSONObject sendContact(String from_uid, String to_uid, String contact_info){
		// contact_info is passed through unchanged as one string.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", send_contact_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		params.add(new BasicNameValuePair("contact_info", contact_info));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param from_uid
     * @param to_uid
     * @param file_info
	 * */
	public JSONObject sendFile(String from_uid, String to_uid, String file_info){
		// Sends only the file_info string; this method attaches no file content to the request.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", send_file_tag));
		params.add(new BasicNameValuePair("from_uid", from_uid));
		params.add(new BasicNameValuePair("to_email", to_uid));
		params.add(new BasicNameValuePair("file_info", file_info));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
	 * */
	public JSONObject getServerDateTime(){
		// Sends just the tag; any date/time data comes back in the returned JSON.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", get_server_date_time_tag));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * function make Send Request
     * @param uid
     * @param to_num
     * @param message
     * @param msisdn
	 * */
	public JSONObject inviteBySMS(String uid, String to_num, String message, String msisdn){
		// Sends the recipient number under "to_num" and the sender's own msisdn under "msisdn",
		// along with the message text.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", invite_sms_tag));
		params.add(new BasicNameValuePair("from_uid", uid));
		params.add(new BasicNameValuePair("to_num", to_num));
		params.add(new BasicNameValuePair("message", message));
        params.add(new BasicNameValuePair("msisdn", msisdn));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * function make Send Request
     * @param uid
     * @param to_uid
	 * */
	public JSONObject inviteByEmail(String uid, String to_uid){
		// Sends the same "op" value of "2" that loginUser uses, and puts the invited address under
		// "to_email".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", invite_email_tag));
		params.add(new BasicNameValuePair("from_uid", uid));
        params.add(new BasicNameValuePair("op", "2"));
		params.add(new BasicNameValuePair("to_email", to_uid));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param email
	 * */
	public JSONObject searchUsers(String email){
		// Sends only "email". The overload below adds an "exact" parameter to the same tag.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", search_users_tag));
		params.add(new BasicNameValuePair("email", email));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param name
	 * */
	public JSONObject searchUsersByName(String name){
		// Searches by "name" instead of "email", under its own tag.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", search_users_by_name_tag));
		params.add(new BasicNameValuePair("name", name));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param number
	 * */
	public JSONObject getRandomUsers(String number){
		// The number argument is sent as the "limit" string without any check.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", get_random_users_tag));
		params.add(new BasicNameValuePair("limit", number));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param email
     * @param exact
	 * */
	public JSONObject searchUsers(String email, String exact){
		// Sends the same request as searchUsers(String) plus the "exact" value as given.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", search_users_tag));
		params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("exact", exact));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * function make Send Request
     * @param email
	 * */
	public JSONObject getFriendStatus(String email){
		// Identifies the user only by email.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", get_friend_status_tag));
		params.add(new BasicNameValuePair("email", email));
		JSONObject json = null;
		try {
			json = jsonParser.getJSONFromUrl(registerURL, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

    /**
     * Writes the tag as a literal instead of using a field like the other methods do.
     */
    public JSONObject getUserImage(String uid){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "get_user_profile_image"));
        params.add(new BasicNameValuePair("uid", uid));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * function make Send Request
     */
    public JSONObject resetUserImage(String uid) {
        // Sends the same single uid parameter as getUserImage, under its own literal tag.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "reset_user_profile_image"));
        params.add(new BasicNameValuePair("uid", uid));
        JSONObject json = null;
        try {
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Checks whether the stored user details contain a non-empty image path
     */
    public boolean hasUserProfileImage(DatabaseHandler db) {
        // Uses the DatabaseHandler the caller passes in. Returns true only when "image_path" is
        // present and not the empty string. If the key is present with a null value, the equals
        // call throws NullPointerException.
        HashMap<String, String> userDetails = db.getUserDetails();
        return userDetails.containsKey("image_path") && !userDetails.get("image_path").equals("");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // WinTu Error logs
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void addToWituErrorLog(String message){
        // Sends the report only when there is an active connected network; otherwise the message
        // is dropped without being stored or retried. Any exception, including one from the
        // database, is caught and printed, so calling this method never throws.
        try {

            boolean isConnected;
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, and that case
            // counts as disconnected.
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (isConnected) {
                DatabaseHandler db = new DatabaseHandler(context);
                HashMap<String, String> user = db.getUserDetails();
                String uid = user.get("uid");
                // When the stored details have no uid, the report is still sent, with "nn" as the
                // uid.
                if (uid != null) {
                    addToWintuErrorLog(uid, message);
                } else {
                    addToWintuErrorLog("nn", message);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits the error text to 2000 characters before sending. For example, a 2500-character
     * message is cut to its first 2000 characters (indexes 0 to 1999). A null error throws on
     * length(), and that exception is caught here. The returned JSON is ignored by
     * addToWituErrorLog.
     */
    private JSONObject addToWintuErrorLog(String uid, String error){
        JSONObject json = null;
        try{
            if(error.length()>2000){
                error = error.substring(0, 2000);
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("tag", wintu_error_log_tag));
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("error", error));
            json = jsonParser.getJSONFromUrl(registerURL, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
