/*
 * Static fields shared across the program: server endpoints are computed once at class
 * initialization from system properties, while the non-final fields hold mutable settings, audio
 * playback state and list scroll positions. Static initializers run in textual order, so each
 * derived address must stay below the field it reads.
 */
package com.ellenor.scrapbook.library;

public class WintuData {
    // The one server setting: the system property scrapbook.server, defaulting to the address the app ships with.
    public static final String SERVER_ADDRESS = System.getProperty("scrapbook.server", "http://chat.example:8080");
    public static final String SERVER_HOST = java.net.URI.create(SERVER_ADDRESS).getHost();
    // The MQTT broker and the feedback SMTP server, on the server's host unless set otherwise.
    public static final String MQTT_BROKER = System.getProperty("scrapbook.mqtt", "tcp://" + SERVER_HOST + ":1883");
    public static final String SMTP_HOST = System.getProperty("scrapbook.smtp.host", "smtp.gmail.com");
    public static final String SMTP_PORT = System.getProperty("scrapbook.smtp.port", "587");
    public static final String UPLOAD_SERVER_URL = SERVER_ADDRESS+ "/api/api.php";
    public static final String DEFAULT_PROFILE_IMAGE_NAME = "WintuProfileImage";
    public static final String DEFAULT_ATTACHMENT_IMAGE_NAME = "WintuAttachment";
    public static final String SERVER_IMAGE_DIR = "/uploads/";
    public static int SERVER_GMT_TIME_ZONE = 1;
    public static Integer SOUND_FLAG = 0;
    public static String MY_SOUND = "s8";
    public static String MY_SOUND_TEXT = "Long eho";
    public static Boolean VISIBLE = false;
    public static Boolean SAVE_PASS = false;
    public static Boolean NOTIF = false;
    public static String CHAT_BACKGROUND = "0";
    public static Integer BACKGROUND_FLAG = 0;
    public static Boolean VIBRATION = false;
    //the string contains the address of file in server
    public static String FILE_OPTIONAL_DATA = "";
    public static String AUDIO_PLAY_STATE = "STOPED";
    public static String AUDIO_PLAY_TIME = "0:00";
    /**
     * Both start at -1000, which is negative and so cannot equal any zero-based list position
     * until assigned.
     */
    public static int PREVIOUS_AUDIO_POSITION = -1000;
    public static int CURRENT_AUDIO_POSITION = -1000;
    public static int AudioPlayPosition = -10;
    public static int listview_first_visible_position_imvi = 0 ;
    public static int listview_top_position_imvi = 0;
    public static int listview_first_visible_position_cf = 0;
    public static int listview_top_position_cf = 0;
    /**
     * Both start at -100, likewise below any zero-based index.
     */
    public static int NEW_MAP = -100;
    public static int POSITION_OF_MAP_IN_CHATLIST = -100;
    /**
     * Has no initializer, so it stays null until assigned.
     */
    public static String FIREBASE_TOKEN;

}
