/*
 * Shows a friend's profile, looked up in the local SQLite store by the email passed in the
 * starting intent, but only when a user session exists. onCreate fills in the name and starts
 * ProcessImageInBack. On a worker thread, that task makes sure the friend's profile image is
 * cached in app-private storage and downloads it from the server's upload folder if it is missing.
 * Its onPostExecute then draws the avatar and reveals the optional profile rows. The flags
 * userHasProfileImage and downloadImageError carry the image state from onCreate through the task
 * to initFriendAvatar, while the back arrow and back key return to ChooseFriendActivity and the
 * message link opens FriendTalkActivity.
 */
package com.ellenor.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.ellenor.scrapbook.library.WintuData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class FriendDetailsActivity extends Activity {
	/**
	 * avatar_color starts as the first of the four colors initFriendAvatar recognises and is
	 * replaced only when the intent carries one.
	 */
	private String email = null, name, myuid = null, avatar_color = "#01bbd4"; // avatar_color if user doesn't upload image
	private boolean userHasProfileImage = false;
	private TextView tbxName, tvLastUpdate, tvEmail, tbxSendMessage; // tbxName = Display name of contact view_friend_name
	private ImageView imgAvatar, buttonDelete, buttonBack; // ImageView for avatar image view_friend_avatar
	private TextView tvAvatarText;
	private Button btnBack, btnActionBack;
	private UserFunctions userFunctions;
    private UtilityFunctions utilityFunctions;
	private DatabaseHandler db; 
	/**
	 * Maps read from DatabaseHandler; friend is keyed by the column names below (image_path,
	 * phone_number and so on) and is read both in onCreate and on the UI thread after the image
	 * task.
	 */
	private HashMap<String, String> friend, user; // Store friend and user details from sqlite db
	private String uid = "";
	private ProgressBar progressBar;
    private AlertDialog alertDialog;
    /**
     * Set by the background task only when the image file was missing; when a cached file already
     * exists, it keeps its initial false.
     */
    private boolean downloadImageError = false;
    
    private static String KEY_IMAGE_PATH = "image_path";
    private static String KEY_PUBLIC_EMAIL = "public_email";
    private static String KEY_PHONE = "phone_number";
    private static String KEY_WEB_ADDRESS = "web_address";
    private static String KEY_GENDER = "gender";
    private static String KEY_BIRTH_DATE = "birth_date";
    private static String KEY_OCCUPATION = "occupation";
    private static String KEY_ABOUT_ME = "about_me";
    
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    
    private TextView tbxNonSystemEmail,tbxPhone,tbxWebAddress,tbxGender,tbxBirthDate,tbxOccupation,tbxAboutMe;
    private TextView tbxNonSystemEmailLabel,tbxPhoneLabel,tbxWebAddressLabel,tbxGenderLabel,tbxBirthDateLabel,tbxOccupationLabel,tbxAboutMeLabel;
    View nonSystemEmailSeparator, phoneSeparator, webAddressSeparator, genderSeparator, birthDateSeparator, occupationSeparator, aboutMeSeparator;
    
    private final String SERVER_ADDRESS = WintuData.SERVER_ADDRESS;
    private final String SERVER_UPLOAD_DIR = "/uploads/";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frienddetails_redizajn);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Input area is hidden

		if (Build.VERSION.SDK_INT >= 21) {
			// Turn off the translucent status bar flag
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// Let the system draw all backgrounds
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// Set the system bar colors
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		userFunctions = new UserFunctions(getApplicationContext()); //Class with functions for user's db
        utilityFunctions = new UtilityFunctions(); // Create UtilityFunctions object
        
        db = new DatabaseHandler(getApplicationContext()); //Sqlite class for manipulation
        // With no active session, none of the views are bound and no listeners are set, so the
        // screen shows the bare layout.
        if (userFunctions.isUserLoggedIn(getApplicationContext())) { // Check is a active session and get user data
            // The intent must carry extras with an email; getExtras() returns null when it carries
            // none.
            Bundle extras = getIntent().getExtras(); //Get user email (friend email) data from intent
            email = extras.getString("email");
            name = extras.getString("name");
            
            if(extras.getString("avatar_color")!=null) avatar_color = extras.getString("avatar_color");
            
            user = db.getUserDetails();
            if (user.containsKey("uid"))
            	uid = user.get("uid");
            
            friend = db.getFriendDetails(email);
            // The image counts as present only when the key exists and its path is non-empty; an
            // empty path leads to the initials avatar.
            if(friend.containsKey(KEY_IMAGE_PATH)) if(!friend.get(KEY_IMAGE_PATH).equals("")) {
            	userHasProfileImage = true;
            }
                    
            tbxName = (TextView) findViewById(R.id.friend_details_name);                 

            imgAvatar = (ImageView) findViewById(R.id.friend_profile_avatar);
            tvAvatarText = (TextView) findViewById(R.id.friend_profile_text_in_avatar);

            buttonBack = (ImageView) findViewById(R.id.friend_details_arrow_back);   
            progressBar = (ProgressBar) findViewById(R.id.friend_details_progress_bar);
                               
            tbxSendMessage = (TextView) findViewById(R.id.tbx_send_message);
            
            tbxName.setText(name);
            // Removing the key listener stops keyboard input into the name field.
            tbxName.setKeyListener(null);                   
            
            // Started after friend, imgAvatar and progressBar are set, because the task's UI steps
            // use all three. The listeners set below are in place before onPostExecute runs, since
            // that callback is queued on this same UI thread.
            new ProcessImageInBack().execute();                    
            
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent friendsActivity = new Intent(getApplicationContext(),
                            ChooseFriendActivity.class);
					// Clear all previous Activities from the stack.
					friendsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(friendsActivity);
				}
			});
			
			tbxSendMessage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent friendTalkActivity = new Intent(getApplicationContext(),
							FriendTalkActivity.class);
					friendTalkActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					friendTalkActivity.putExtra("email", email);
					friendTalkActivity.putExtra("name", name);
					friendTalkActivity.putExtra("avatar_color", avatar_color);
					
                    // Resets the audio playback state shared through WintuData's static fields, so
                    // FriendTalkActivity opens with these starting values.
                    WintuData.AUDIO_PLAY_STATE  = "STOPED";
                    
					WintuData.PREVIOUS_AUDIO_POSITION = -1000;
					
					WintuData.CURRENT_AUDIO_POSITION = -1000;
					WintuData.AudioPlayPosition = -10;
					
					startActivity(friendTalkActivity);
					finish();
				}
			});	
        }
    }
	
	/**
	 * Runs on the UI thread after ProcessImageInBack. With a cached image, it decodes the file
	 * named after the last part of the stored path, rounds it and makes a tap open
	 * ImagePreviewActivity. Otherwise it shows the name's initials over a colored circle chosen by
	 * avatar_color.
	 */
	private void initFriendAvatar(){
		if(userHasProfileImage && !downloadImageError) {
			try {

				String imagePath = friend.get(KEY_IMAGE_PATH); // Get image path
				final String imageName = utilityFunctions.getImageNameFromPath(imagePath);
				FileInputStream fileInputStream = openFileInput(imageName); //open file from given file(path)
				Bitmap avatar = BitmapFactory.decodeStream(fileInputStream); // Create bitmap from file input stream
				fileInputStream.close();
				imgAvatar.setImageBitmap(ProfileActivity.getRoundBitmap(avatar, 40));
				
	            imgAvatar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent imagePreviewActivity = new Intent(getApplicationContext(),
								ImagePreviewActivity.class);
						imagePreviewActivity.putExtra("image_name", imageName);
						imagePreviewActivity.putExtra("activity_from", "FriendDetailsActivity");
						imagePreviewActivity.putExtra("email", email);
                        imagePreviewActivity.putExtra("name", name);
						startActivity(imagePreviewActivity);					
						finish();
					}
				});
								
			} catch (IOException e) {
				// If the file can't be read, the avatar keeps the layout's image and no initials
				// are shown, because this branch never falls through to the else path.
				e.printStackTrace();
                Log.d("FriendDetailsActivity",e.getMessage());
			}		
		} else {
			String firstLetters = utilityFunctions.getFirstLetters(name); // Get first and last letters from full name
			
			tvAvatarText.setText(firstLetters);
            tvAvatarText.setVisibility(View.VISIBLE);

            // Colored avatar background matching avatar_color
            if (avatar_color.equals("#01bbd4")) {
                imgAvatar.setImageResource(R.drawable.avatar_color1_with_white_border);
            } else if (avatar_color.equals("#9d27b1")) {
                imgAvatar.setImageResource(R.drawable.avatar_color2_with_white_border);
            } else if (avatar_color.equals("#eb1e63")) {
                imgAvatar.setImageResource(R.drawable.avatar_color3_with_white_border);
            } else if (avatar_color.equals("#f7921e")) {
                imgAvatar.setImageResource(R.drawable.avatar_color4_with_white_border);
            } 
		}
	}
	
	private class ProcessImageInBack extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);}

		@Override
		protected Void doInBackground(Void... args0) {
			// Runs off the UI thread, so it only touches files and the two flags; the views are
			// updated in onPostExecute.
			if(userHasProfileImage) {
				String imagePath = friend.get(KEY_IMAGE_PATH);		
				final String imageName = utilityFunctions.getImageNameFromPath(imagePath);
				
				// A file already in private storage is reused without contacting the server, so
				// each image name is downloaded at most once unless its file is deleted.
				if (!isImageFileExist(imageName)){ // If image not exist in file, download it from server
	                if (!downloadFile(imageName)) {
	                	downloadImageError = true;
	                }else
	                	downloadImageError = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressBar.setVisibility(View.GONE);
			// Called whether or not the download worked; downloadImageError steers it to the
			// initials avatar after a failure.
			initFriendAvatar(); //if image exist in file (on resume) also use initFriendAvatar()
			setLayoutLook();
		}
	}
	
	
	 /**
	  * Probes private storage by opening and closing the file. FileNotFoundException means the
	  * file is absent, while an IOException from close is ignored and the file counts as present.
	  */
	 private boolean isImageFileExist(String imageName) {
		   try {
		    openFileInput(imageName).close();
		   } catch (FileNotFoundException e) {
			   return false;
		   } catch (IOException e) {
		   }
		   return true;
	 }	 
	 
	 /**
	  * Fetches the image with HTTP GET and streams it into app-private storage under the same name
	  * that isImageFileExist and initFriendAvatar later open. Returns true only when the whole
	  * body was copied without an exception.
	  */
	 private boolean downloadFile(final String imageName) { // Download image from server
	        int count;
	        
	        // For example, an image name of "a1.jpg" gives SERVER_ADDRESS + "/uploads/a1.jpg".
	        final String FILE_URL = SERVER_ADDRESS + SERVER_UPLOAD_DIR + imageName;
	        try {
	            URL url = new URL(FILE_URL);
	            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	            urlConnection.setDoInput(true);
	            urlConnection.setUseCaches(false);
	            urlConnection.setRequestMethod("GET");
	            urlConnection.connect();
	            InputStream in = urlConnection.getInputStream();
	            FileOutputStream outPut = openFileOutput(imageName, Context.MODE_PRIVATE);

	            byte data[] = new byte[1024];
	            // Copies in chunks of up to 1024 bytes; read() returns -1 at the end of the
	            // stream, which ends the loop.
	            while((count = in.read(data))>0){
	                outPut.write(data, 0, count);
	            }
	            outPut.close();
	            in.close();
	            urlConnection.disconnect();
	        } catch (Exception e) {
	            // A partial file would pass isImageFileExist on the next visit.
	            deleteFile(imageName);
	            Log.d("Download_error", "" + e.getMessage());
	            return false;
	        }
	        return true;
	    }	 
	
	/**
	 * Binds each optional profile row (value, label and separator) and makes a row visible only
	 * when its stored value is non-empty. It only ever sets rows VISIBLE and never hides one.
	 */
	private void setLayoutLook() {
		try{
	        tbxNonSystemEmail = (TextView) findViewById(R.id.tbx_nonsystem_email);
	        tbxPhone = (TextView) findViewById(R.id.tbx_phone);
	        tbxWebAddress = (TextView) findViewById(R.id.tbx_webaddress);
	        tbxGender = (TextView) findViewById(R.id.tbx_gender);
	        tbxBirthDate = (TextView) findViewById(R.id.tbx_birthdate);
	        tbxOccupation = (TextView) findViewById(R.id.tbx_occupation);            
	        tbxAboutMe = (TextView) findViewById(R.id.tbx_aboutme);
	        
	        tbxNonSystemEmailLabel= (TextView) findViewById(R.id.tbx_nonsystem_email_label);
	        tbxPhoneLabel = (TextView) findViewById(R.id.tbx_phone_label);
	        tbxWebAddressLabel = (TextView) findViewById(R.id.tbx_webaddress_label);
	        tbxGenderLabel = (TextView) findViewById(R.id.tbx_gender_label);
	        tbxBirthDateLabel= (TextView) findViewById(R.id.tbx_birthdate_label);
	        tbxOccupationLabel= (TextView) findViewById(R.id.tbx_occupation_label);
	        tbxAboutMeLabel = (TextView) findViewById(R.id.tbx_aboutme_label);
	    	
	    	nonSystemEmailSeparator = findViewById(R.id.nonsystem_email_separator);
	    	phoneSeparator = findViewById(R.id.phone_separator);
	    	webAddressSeparator = findViewById(R.id.webaddress_separator);
	    	genderSeparator = findViewById(R.id.gender_separator);
	    	birthDateSeparator = findViewById(R.id.birthdate_separator);
	    	occupationSeparator = findViewById(R.id.occupation_separator);
	    	aboutMeSeparator = findViewById(R.id.aboutme_separator);
	        
			if (friend != null) {            	        	
	        	// get friend details stored in the local db
	            String public_email = friend.get(KEY_PUBLIC_EMAIL);
	            String phone = friend.get(KEY_PHONE);
	            String web_address = friend.get(KEY_WEB_ADDRESS);
	            String gender = friend.get(KEY_GENDER);
	            String birth_date = friend.get(KEY_BIRTH_DATE);
	            String occupation = friend.get(KEY_OCCUPATION);
	            String about_me = friend.get(KEY_ABOUT_ME);
	
	            // Each value must be non-null. A missing key makes get() return null, the equals
	            // call throws, and the outer catch ends the method there, so that row and every
	            // row after it stay as the layout left them.
	            if (!public_email.equals("")){
	            	tbxNonSystemEmailLabel.setVisibility(View.VISIBLE);
	            	tbxNonSystemEmail.setVisibility(View.VISIBLE);      
	            	nonSystemEmailSeparator.setVisibility(View.VISIBLE);
	            	tbxNonSystemEmail.setText(public_email);
	            }

	            if (!phone.equals("")){
	            	tbxPhoneLabel.setVisibility(View.VISIBLE);
	            	tbxPhone.setVisibility(View.VISIBLE);    
	            	phoneSeparator.setVisibility(View.VISIBLE);
	            	tbxPhone.setText(phone);
	            }

	            if (!web_address.equals("")){
	            	tbxWebAddressLabel.setVisibility(View.VISIBLE);
	            	tbxWebAddress.setVisibility(View.VISIBLE);     
	            	webAddressSeparator.setVisibility(View.VISIBLE);
	            	tbxWebAddress.setText(web_address);
	            }

	            if (!gender.equals("")){
	            	tbxGenderLabel.setVisibility(View.VISIBLE);
	            	tbxGender.setVisibility(View.VISIBLE);  
	            	genderSeparator.setVisibility(View.VISIBLE);
	            	tbxGender.setText(gender);
	            }

	            if (!birth_date.equals("")){
	            	tbxBirthDateLabel.setVisibility(View.VISIBLE);
	            	tbxBirthDate.setVisibility(View.VISIBLE);         
	            	birthDateSeparator.setVisibility(View.VISIBLE);
	            	tbxBirthDate.setText(birth_date);
	            }

	            if (!occupation.equals("")){
	            	tbxOccupationLabel.setVisibility(View.VISIBLE);
	            	tbxOccupation.setVisibility(View.VISIBLE);   
	            	occupationSeparator.setVisibility(View.VISIBLE);
	            	tbxOccupation.setText(occupation);
	            }
	            
	            if (!about_me.equals("")){
	            	tbxAboutMeLabel.setVisibility(View.VISIBLE);
	            	tbxAboutMe.setVisibility(View.VISIBLE); 
	            	aboutMeSeparator.setVisibility(View.VISIBLE);
	            	tbxAboutMe.setText(about_me);
	            }
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to ChooseFriendActivity instead of just closing this screen, and CLEAR_TOP
		// removes any activities above an existing instance of it. Only the first, non-repeated
		// key-down is handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent friendsActivity = new Intent(getApplicationContext(),
                    ChooseFriendActivity.class);
			// Clear all previous Activities from the stack.
			friendsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(friendsActivity);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
