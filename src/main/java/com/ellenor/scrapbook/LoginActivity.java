/*
 * Runs the login screen. It wires the email and password fields, their helper buttons and the two
 * links, and on a login tap it checks connectivity and blank input before passing the credentials
 * to a background task. The task calls UserFunctions.loginUser off the UI thread and hands the
 * JSON reply to ElaborateResult on the UI thread. On success ElaborateResult stores the user
 * locally, remembers the credentials, fetches a missing profile picture, saves push settings,
 * starts the push service and opens the friend list. The activity's email and password fields
 * carry the submitted credentials from the click handler to ElaborateResult.
 */
package com.ellenor.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.AutoCompleteLoginAdapter;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.Login;
import com.ellenor.scrapbook.library.PushService;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.ellenor.scrapbook.library.WintuData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Created in onCreate and used in two places: on the UI thread for logout, and inside the
	 * background task for the login request.
	 */
	private UserFunctions userFunction;
	
	private AlertDialog alertDialog;
    private AutoCompleteTextView inputEmail;    
    private EditText inputPassword;
    private ProgressBar progressBar;  
    private TextView linkToRegister;
    private TextView linkToPassword;
    private Button btnLogin; 
    private Button btnClear; 
    private Button btnDelete; 
    
    /**
     * Last submitted credentials, set by the login click handler and read by ElaborateResult to
     * remember the login after success; empty until the first attempt.
     */
    private String email = "";
    private String password = "";
    
    private ListView mList;
    
    /**
     * Welcome sound prepared in onCreate and played only when a successful login opens the friend
     * list.
     */
    private MediaPlayer player;
    
    /**
     * Keys read from the login reply. KEY_SUCCESS, KEY_ERROR, KEY_ERROR_MSG, KEY_UID and
     * KEY_SERVER_GMT_OFFSET are read at the top level; the rest come from its nested "user"
     * object.
     */
    private static String KEY_SUCCESS = "success";
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    private static String KEY_UID = "uid";
    private static String KEY_NAME = "name";
    private static String KEY_EMAIL = "email";
    private static String KEY_PASSWORD = "password";
    private static String KEY_VISIBLE = "visible";
    private static String KEY_WEB = "web";
    private static String KEY_BIO = "bio";
    private static String KEY_CREATED_AT = "created_at";
    private static String KEY_UPDATED_AT = "updated_at";
    private static String KEY_SAVE_PASS = "save_pass";
    private static String KEY_NOTIF = "notif";
    private static String KEY_MSISDN = "msisdn";
    private static String KEY_SERVER_GMT_OFFSET = "server_gmt_offset";
    
    private static String KEY_PUBLIC_EMAIL = "public_email";
    private static String KEY_PHONE = "phone_number";
    private static String KEY_WEB_ADDRESS ="web_address";
    private static String KEY_GENDER = "gender";
    private static String KEY_BIRTH_DATE = "birth_date";
    private static String KEY_OCCUPATION = "occupation";
    private static String KEY_ABOUT_ME = "about_me";
    private static String KEY_IMAGE_PATH = "image_path";
    private static String KEY_VIBRATION = "vibration";
    private static String KEY_SOUND = "sound_file";
    private static String KEY_BACKGROUND = "chat_background_image";
    
    /**
     * Each field has two underline views: the focus listeners show the *_1 view while the field is
     * focused and the *_0 view otherwise.
     */
    private View edittext_email_underline0;
    private View edittext_email_underline1;
    
    private View edittext_password_underline0;
    private View edittext_password_underline1;
	
	/**
	 * Set by the first back press and read by onKeyDown to decide whether a later press closes the
	 * screen.
	 */
	private boolean backPressed = false;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_login_layout_redizajn);

        // Created from the application context here so it is ready when ElaborateResult starts it
        // after a successful login.
        player = MediaPlayer.create(this.getApplicationContext(), R.raw.welcome_sound);
        
        // On Lollipop and later the status bar takes its color from a resource; older versions
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }
        		
		// add dropDown history list w/ login
        AutoCompleteLoginAdapter adapter = new AutoCompleteLoginAdapter(getApplicationContext(), R.layout.autocomplete_dropdown_item_1line_2, android.R.id.text1);   

        inputEmail = (AutoCompleteTextView) findViewById(R.id.login_email_new);
        inputEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.emaili, 0, 0, 0);

        inputEmail.setAdapter(adapter);        
        // Picking a remembered login from the dropdown fills in its saved password and moves focus
        // to the password field, so the user can log in straight away.
        inputEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                  Login e = (Login)adapterView.getItemAtPosition(position);
                  inputPassword.setText(e.getPassword());
                  
                  inputPassword.setFocusableInTouchMode(true);
	    		  inputPassword.requestFocus();
              }
        });
        
        edittext_email_underline0 = findViewById(R.id.login_edittext_email_underline_0);
        edittext_email_underline1 = findViewById(R.id.login_edittext_email_underline_1);

        inputPassword = (EditText) findViewById(R.id.login_password_new);
        inputPassword.setCompoundDrawablesWithIntrinsicBounds(R.drawable.passwordi, 0, 0, 0);
        
        edittext_password_underline0 = findViewById(R.id.login_edittext_password_underline_0);
        edittext_password_underline1 = findViewById(R.id.login_edittext_password_underline_1);
        
        
        btnLogin = (Button) findViewById(R.id.btn_login);
        // Must run after inputPassword and btnLogin are found, because it reads the password
        // length to pick the button background; the still-empty field gives the transparent
        // variant.
        setLoginBtnTransaprency();
        
        btnClear = (Button) findViewById(R.id.btnClear);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        linkToRegister = (TextView) findViewById(R.id.login_link_to_register);
        linkToPassword = (TextView) findViewById(R.id.login_forgot_pass);      
        progressBar = (ProgressBar) findViewById(R.id.phonebok_progress_bar);
        
        alertDialog = new AlertDialog.Builder(this).create();
                        
        userFunction = new UserFunctions(getApplicationContext());
        // Runs logoutUser as the screen opens; the click handler runs it again before each
        // attempt.
        userFunction.logoutUser(getApplicationContext());
        
        setFontForControls();
        
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
    	
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
       boolean isConnected = activeNetwork != null && activeNetwork.isConnected();


      // Reads a boolean stored under the key "false" in the DEBUG_PUSH_SERVICE preferences,
      // defaulting to false when absent. The push service is stopped here only when that value is
      // true. The same preferences file later receives noDeviceID and PREF_ICON on login.
      SharedPreferences settings = getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
      boolean restart = settings.getBoolean("false", false);

      if (restart) {
          PushService.actionStop(getApplicationContext());
      }
      

        
        // Sets the clear button's starting visibility from the email text, since the text watcher
        // only fires on later changes.
        ShowX();
        
		// check if connected to network
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				

		    	// Connectivity is checked again on every tap because it may have changed since
		    	// onCreate. With no active connected network only a toast is shown and no request
		    	// is made.
		    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
			    	
		        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		            
	           boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
	           
			   if (!isConnected) {
	
					Toast.makeText(getApplicationContext(), "Please check your connection to network!",Toast.LENGTH_SHORT).show();
			   }
			   else
			   {				
					email = inputEmail.getText().toString();
                    password = inputPassword.getText().toString();
                    
                    // Delete user in table for double login
                    userFunction.logoutUser(getApplicationContext());

					// The blank checks strip all whitespace before comparing to empty, so "  "
					// counts as missing while " a b " does not; the unstripped text is what gets
					// sent. Example: email "user" with password "   " gives "You must enter
					// password".
					if(email.replaceAll("\\s","").compareTo("") == 0 && password.replaceAll("\\s","").compareTo("") == 0)
					{		
				    	Toast.makeText(getApplicationContext(), "You must enter username and password", Toast.LENGTH_SHORT).show();
					}
					else if(email.replaceAll("\\s","").compareTo("") == 0)
					{
						Toast.makeText(getApplicationContext(), "You must enter email", Toast.LENGTH_SHORT).show();
					}
					else if(password.replaceAll("\\s","").compareTo("") == 0)
					{
						Toast.makeText(getApplicationContext(), "You must enter password", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The progress bar stays visible until the task's onPostExecute hides it
						// after ElaborateResult has run.
						progressBar.setVisibility(View.VISIBLE);
			            String[] params = {email,password};
			            
			            // A new task is built on each tap because an AsyncTask instance can
			            // execute only once; taps made while a request is running start further
			            // requests.
			            new LoginAsyncTask().execute(params);              
					}
			   }				
			}});
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// Clearing the text triggers the email text watcher, which then hides this button
				// through ShowX.
				inputEmail.setText("");
			}});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
	            // Compares by identity against the shared PasswordTransformationMethod instance. A
	            // masked password is switched to plain single-line text with the closed-eye icon;
	            // otherwise it is masked again with the open-eye icon.
	            if (inputPassword.getTransformationMethod() == PasswordTransformationMethod.getInstance()){
	            	
	            	btnDelete.setBackgroundDrawable( getResources().getDrawable(R.drawable.zatvoreno_oko));
	               	inputPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());	               	
	            }else{
	            	btnDelete.setBackgroundDrawable( getResources().getDrawable(R.drawable.btn_eye_full));
	            	inputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	            }
			}});
				
		// text listeners; the email one shows/hides the clear button, the password one updates the login button and shows/hides the Eye button
		inputEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ShowX();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		inputPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both run on every edit, so the login button turns transparent and the eye button
				// disappears as soon as the field is emptied.
				setLoginBtnTransaprency();
				ShowEye();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		inputEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
            	
            	if(!hasFocus)
            	{
            		edittext_email_underline0.setVisibility(View.VISIBLE);
            		edittext_email_underline1.setVisibility(View.GONE);
            	}
            	else
                {
            		edittext_email_underline0.setVisibility(View.GONE);
            		edittext_email_underline1.setVisibility(View.VISIBLE);
                }
            }
        });
		
		inputPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
            	
            	if(!hasFocus)
            	{
            		edittext_password_underline0.setVisibility(View.VISIBLE);
            		edittext_password_underline1.setVisibility(View.GONE);
            	}
            	else
                {
            		edittext_password_underline0.setVisibility(View.GONE);
            		edittext_password_underline1.setVisibility(View.VISIBLE);
                }
            }
        });
		
		linkToRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				
				
				Intent regIntent = new Intent(getApplicationContext(), RegisterActivity.class);
				startActivity(regIntent);
			}});
		
		// Touch feedback only. ACTION_DOWN dims the link text to white at alpha 0x80 (about half
		// opacity), and ACTION_UP restores opaque white. Returning false lets the click listener
		// still receive the tap; other actions leave the color as it is.
		linkToRegister.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_UP: {
	                	
	                		linkToRegister.setTextColor(0xFFFFFFFF);
	                		return false;
	                   
	                }
	                case MotionEvent.ACTION_DOWN: {
	                	
	                	linkToRegister.setTextColor(0x80FFFFFF);                	
		                  return false; 
	                }
	            }
	            return false;
	        }
	    });

		linkToPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				

				Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
				startActivity(intent);
			}});
		
		// Same press feedback as the register link, applied to the forgot-password link.
		linkToPassword.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_UP: {
	                	
	                		linkToPassword.setTextColor(0xFFFFFFFF);
	                		return false;
	                   
	                }
	                case MotionEvent.ACTION_DOWN: {
	                	
	                	linkToPassword.setTextColor(0x80FFFFFF);                	
		                  return false; 
	                }
	            }
	            return false;
	        }
	    });
    }
	
	/**
	 * Can be called from any thread; downloadFileInBackground calls it from its worker thread to
	 * report errors.
	 */
	public void showToast(final String msg) {
        // Toasts must be shown on the UI thread; other threads post to it
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    /**
     * Starts a worker thread and returns at once. Failures inside the thread are caught there and
     * reported through showToast rather than thrown to the caller.
     */
    private void downloadFileInBackground(final String url_from, final String fname_to) throws IOException
    {        
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    // download the file into app private storage
                	URL geturl = new URL(url_from);
                    HttpURLConnection conn = (HttpURLConnection) geturl.openConnection();
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    
                    // Writes into the app's private files directory under fname_to, replacing any
                    // existing file of that name; isImageFileExist looks for the picture in the
                    // same place.
                    FileOutputStream fos = LoginActivity.this.openFileOutput( fname_to, Context.MODE_PRIVATE );
                            
                    byte[] buffer = new byte[1024];
                    int b;
                    // Copies the response in chunks of up to 1024 bytes until read signals the end
                    // of the stream with -1.
                    while ((b = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, b);
                    }
                    fos.close();
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                    showToast("Download error! " + e.getClass().getName() + " " + e.getMessage());
                } 
            }
        }).start();
    }
	
	/**
	 * Reads image_path back from the local database rather than from the reply, so it gives a
	 * result only after the user row has been stored.
	 */
	public void loadProfilePicture(String uid) throws Exception
	{    		    	
	    DatabaseHandler db = new DatabaseHandler(getApplicationContext());
	    UtilityFunctions funcs = new UtilityFunctions();

	    // Get user details from SQLite DB
	    HashMap<String, String> user = db.getUserDetails();  	    
	    
	    String profPicturePath = user.get("image_path");	    	    
	    
	    // An empty path means there is no picture. Otherwise the file name is derived from the
	    // path and the file is downloaded only when it is absent. Example: for path p,
	    // getImageNameFromPath(p) gives name n; if n is missing, the picture is fetched from
	    // WintuData.SERVER_ADDRESS + p and saved as n.
	    if(!profPicturePath.equals(""))
	    {	    
		    String profPictureName = funcs.getImageNameFromPath(profPicturePath);
		    
		    if (isImageFileExist(profPictureName) == false)
		    {
	            downloadFileInBackground(WintuData.SERVER_ADDRESS+profPicturePath, profPictureName);
		    }
	    }
	 }
	
	/**
	 * Tests existence by opening the file. openFileInput throws FileNotFoundException, an
	 * IOException, when the private file is absent, which gives false; a stream that does open is
	 * closed right away.
	 */
	private boolean isImageFileExist(String path) 
	{
	    try 
	    {
	    	openFileInput (path).close();
	    	return true;
	    } 
	    catch (IOException e) 
	    {
	    	return false;
	    }
	}
	
	
	/**
	 * An empty email hides the clear button with INVISIBLE, so it keeps its space and the layout
	 * does not shift.
	 */
	private void ShowX(){
		
		if(inputEmail.getText().length() == 0){
			
			btnClear.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnClear.setVisibility(View.VISIBLE);
		}
	}
	
/**
 * An empty password removes the eye button entirely (GONE) and resets its icon to the open eye, so
 * the next time it appears it starts from that icon.
 */
private void ShowEye(){
		
		if(inputPassword.getText().length() == 0){
			
			btnDelete.setVisibility(View.GONE);
			btnDelete.setBackgroundDrawable( getResources().getDrawable(R.drawable.btn_eye_full));
		}
		else
		{
			btnDelete.setVisibility(View.VISIBLE);
		}
	}
	
		
	/**
	 * Picks the transparent selector while the password is empty and the normal one otherwise; it
	 * runs once in onCreate and again on each password edit.
	 */
	private void setLoginBtnTransaprency(){
		
		if(inputPassword.getText().length() == 0){
			
			btnLogin.setBackgroundResource(R.drawable.drawable_selectror_login_register_tr);
		}
		else
		{
			btnLogin.setBackgroundResource(R.drawable.drawable_selector_login_register);
		}
	}
	
	/**
	 * Loads Roboto-Regular.ttf from the app assets and applies it to both fields, the login button
	 * and both links; the clear and eye buttons are left with their own font.
	 */
	private void setFontForControls()
	{
		Typeface font = Typeface.createFromAsset( getAssets(), "Roboto-Regular.ttf" );
		inputEmail.setTypeface(font);
		inputPassword.setTypeface(font);
		btnLogin.setTypeface(font);
		linkToRegister.setTypeface(font);
		linkToPassword.setTypeface(font);
	}
    
    // Exit application
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {

      	// The back key is always consumed. The first press only sets backPressed; a later press
      	// finishes the activity and moves the task to the background. backPressed is not cleared
      	// anywhere, so every press after the first closes the screen.
      	if (keyCode == KeyEvent.KEYCODE_BACK) 
      	{        
      		if(backPressed)
      		{
      			finish();
      			moveTaskToBack(true); 
      		}
      		else
      		{
      			backPressed = true;
      		}
      		return true;
      	}
      	// Keys other than back get the default handling.
      	return super.onKeyDown(keyCode, event);
  	}
	
	/**
	 * Called on the UI thread by onPostExecute with the reply from loginUser. An error field of 0
	 * moves on to the success check, and any other number shows the reply's error_msg. A success
	 * value other than 1 shows "Incorrect username/password".
	 */
	public void ElaborateResult(JSONObject json)
	{
        try {  		                
            if (Integer.parseInt(json.getString(KEY_ERROR)) == 0) {               
            	
                String res = json.getString(KEY_SUCCESS); 
                
                if(res!=null) {
                	
                	if(Integer.parseInt(res) == 1){                 		            		
                		
                		// Copies the reply's GMT offset into the shared static
                		// WintuData.SERVER_GMT_TIME_ZONE whenever it differs, so later code sees
                		// this value.
                		if(json.getInt(KEY_SERVER_GMT_OFFSET) != WintuData.SERVER_GMT_TIME_ZONE)
                			WintuData.SERVER_GMT_TIME_ZONE = json.getInt(KEY_SERVER_GMT_OFFSET);

                		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                	
                        // user successfully logged in            
                        // Store user details in SQLite Database
                        try {
                        JSONObject json_user = json.getJSONObject("user");
                        
                        String countTime = null;
                        
                        // Uses updated_at unless it holds the text "null", which org.json returns
                        // for a JSON null; in that case created_at is used. Example: updated_at
                        // null with created_at c gives countTime c.
                        if(json_user.getString(KEY_UPDATED_AT) != null && !json_user.getString(KEY_UPDATED_AT).equals("null"))
                        	countTime = json_user.getString(KEY_UPDATED_AT);
	        			else
	        				countTime = json_user.getString(KEY_CREATED_AT);     		 
	        			
                        // Every optional profile field below follows the same rule: the text
                        // "null" becomes an empty string and any other value is kept. Example:
                        // public_email null gives "", while a web_address of "w" stays "w".
                        String public_email = "";
                        if(json_user.getString(KEY_PUBLIC_EMAIL).equals("null"))
                        	public_email = "";
                        else
                        	public_email = json_user.getString(KEY_PUBLIC_EMAIL);
                        
                        String phone = "";
                        if(json_user.getString(KEY_PHONE).equals("null"))
                        	phone = "";
                        else
                        	phone = json_user.getString(KEY_PHONE);
                        
                        String web_address = "";
                        if(json_user.getString(KEY_WEB_ADDRESS).equals("null"))
                        	web_address = "";
                        else
                        	web_address = json_user.getString(KEY_WEB_ADDRESS);
                        
                        String gender = "";
                        if(json_user.getString(KEY_GENDER).equals("null"))
                        	gender = "";
                        else
                        	gender = json_user.getString(KEY_GENDER);
                        
                        String birth_date = "";
                        if(json_user.getString(KEY_BIRTH_DATE).equals("null"))
                        	birth_date = "";
                        else
                        	birth_date = json_user.getString(KEY_BIRTH_DATE);
                        
                        String occupation = "";
                        if(json_user.getString(KEY_OCCUPATION).equals("null"))
                        	occupation = "";
                        else
                        	occupation = json_user.getString(KEY_OCCUPATION);
                        
                        String about_me = "";
                        if(json_user.getString(KEY_ABOUT_ME).equals("null"))
                        	about_me = "";
                        else
                        	about_me = json_user.getString(KEY_ABOUT_ME);
                        
                        String image_path = "";
                        if(json_user.getString(KEY_IMAGE_PATH).equals("null"))
                        	image_path = "";
                        else
                    	    image_path = json_user.getString(KEY_IMAGE_PATH);
                        
                        String vibration = "";
                        if(json_user.getString(KEY_VIBRATION).equals("null"))
                        	vibration = "";
                        else
                        	vibration = json_user.getString(KEY_VIBRATION);
                        
                        String sound_file = "";
                        if(json_user.getString(KEY_SOUND).equals("null"))
                        	sound_file = "";
                        else
                        	sound_file = json_user.getString(KEY_SOUND);
                        
                        // The chosen sound file is kept in the shared static WintuData.MY_SOUND as
                        // well as in the user row.
                        WintuData.MY_SOUND = sound_file;
                        
                        String chat_background_image = "";
                        if(json_user.getString(KEY_BACKGROUND).equals("null"))
                        	chat_background_image = "";
                        else
                        	chat_background_image = json_user.getString(KEY_BACKGROUND);
                                                      
                        // The uid comes from the top-level reply, not from the user object; the
                        // other values are passed exactly as received. A missing key throws
                        // JSONException, which ends in the catch below.
                        db.addUser(json_user.getString(KEY_NAME), json_user.getString(KEY_EMAIL),json_user.getString(KEY_PASSWORD),
                        		   json.getString(KEY_UID),  json_user.getString(KEY_MSISDN), json_user.getString(KEY_VISIBLE),
                                   json_user.getString(KEY_WEB), json_user.getString(KEY_BIO), countTime, json_user.getString(KEY_SAVE_PASS),
                                   json_user.getString(KEY_NOTIF), public_email, phone, web_address, gender, birth_date, occupation, about_me,
                                   image_path, vibration, sound_file, chat_background_image);

                        // Saves the credentials typed for this attempt, not the ones in the reply.
                        db.rememberLoginDetails(email, password);
                        
                        // Runs after addUser because it reads image_path back from the stored row.
                        // Any download it starts continues in the background while the dashboard
                        // opens.
                        loadProfilePicture(json.getString(KEY_UID));
                        
                        String noDeviceID  = json.getString(KEY_UID); 
                               
                        // Uses the same preferences file that onCreate reads for the push stop
                        // flag. It stores the uid under noDeviceID and picks the notification icon
                        // from the notif field: "1" gives ic_notification and anything else gives
                        // ic_notification_1.
                        SharedPreferences settings = getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE);
                    	SharedPreferences.Editor editor = settings.edit();
                    	editor.putString("noDeviceID", noDeviceID);
                    	
                    	if(json_user.getString(KEY_NOTIF).equals("1"))                    		
                            editor.putInt("PREF_ICON", R.drawable.ic_notification);
                        else
                        	editor.putInt("PREF_ICON", R.drawable.ic_notification_1);
                    	
                        // commit writes synchronously, so these values are stored before the push
                        // service is started.
                        editor.commit();
				        	
						PushService.actionStart(getApplicationContext());
											
                    	
                    } catch (Exception e) {                     
                        e.printStackTrace();
                        return; // the login was not fully stored: the dashboard is not opened
                    }                           
                       
                    // Launch Dashboard Screen
                	Intent dashboard = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                    dashboard.putExtra("previous_activity", "login");
                    // CLEAR_TOP removes any activities above an existing ChooseFriendActivity in
                    // the task, and the previous_activity extra is set to "login".
                    dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    startActivity(dashboard);
                    
                    // The welcome sound starts as the friend list opens; this screen then
                    // finishes, so back does not return to it.
                    player.start();
                    //Close LoginActivity
                    finish();                
                }
                else
                	Toast.makeText(getApplicationContext(), "Incorrect username/password", Toast.LENGTH_SHORT).show();
                }
            } else {
            	Toast.makeText(getApplicationContext(), json.getString(KEY_ERROR_MSG), Toast.LENGTH_SHORT).show();
            	
            }
        } catch (Exception e) { // also no reply (null) or a non-numeric error field
            e.printStackTrace();
        }             
	}

	/**
	 * Runs the network login off the UI thread; onPreExecute and onProgressUpdate only call their
	 * super versions.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Void, JSONObject>
    {
    	
    	protected void onPreExecute() 
    	{
            super.onPreExecute();
         }
    	
    	protected void onProgressUpdate(Void ...values)
		{
        	super.onProgressUpdate(values);
		}
    	
    	@Override
        protected void onPostExecute(JSONObject json) 
    	{
            super.onPostExecute(json);
            
    	    // ElaborateResult runs first, so the progress bar is hidden only after the reply has
    	    // been handled, including a null reply that the handler just logs.
    	    ElaborateResult(json);
    	    
    	    progressBar.setVisibility(View.GONE);
    	    
    	 }
    	
		@Override
		protected JSONObject doInBackground(String... params) 
    	{			
	        // params holds the email and then the password, in the order the click handler built
	        // them.
	        return userFunction.loginUser(params[0], params[1]);
		}
    	
    }
}
