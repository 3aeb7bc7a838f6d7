/*
 * Lets a logged-in user browse and search other users and add one as a friend. onCreate checks the
 * login, wires up the search field, then starts GetRandomUsers to fill the list; the search button
 * starts GetUsersByName once the field holds three or more characters. Each search task fills its
 * own parallel lists in the background, then on the UI thread builds a fresh UserSearchAdapter and
 * installs the user-tap and image-tap handlers. Tapping a user starts AddFriend, which is guarded
 * by addingFriendInProgress; it registers the friend on the server, stores the friend and their
 * messages in the local database, and opens the chat screen when the static mes is still null.
 * Avatar previews use two popups, a full-screen background and the image, which are always shown
 * and dismissed together with a status bar color change.
 */
package com.ellenor.scrapbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.WintuData;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.OnImageClickListener;
import com.ellenor.scrapbook.library.OnUserClickListener;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UserSearchAdapter;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends Activity {
	/**
	 * JSON keys read from server replies in AddFriend: the value under KEY_ERROR is parsed as an
	 * int, and 0 means success; otherwise the text under KEY_ERROR_MSG is shown to the user.
	 */
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";
	/**
	 * Status message for the add-friend flow, where null means no error. AddFriend.doInBackground
	 * and addMessages write it, and AddFriend.onPostExecute reads it and resets it to null.
	 * Because it is static, every instance of this activity shares it.
	 */
	private static String mes;

	private ArrayAdapter<String> adapter;
	/**
	 * Replaced by the onPostExecute of every search task, so the list shows the results of
	 * whichever task finished last.
	 */
	private UserSearchAdapter adapter_new;
	
	private Button btnAddFriend, btnSearch, btnCancel, btnInviteSMS, btnIks;
	private View btnInviteEmail;
	private ImageView btnBack;
	private ProgressBar progressbar;
	private TextView tvName, tvEmail, errorMsg, listviewShadow;
	private AutoCompleteTextView friendsEmail;	
	private ListView mList;
	protected String selFriendMail;
	private int friendPosition = -1;
	protected String exactEmail = "";
	/**
	 * Set in AddFriend.onPreExecute and cleared in its onPostExecute; the user-tap handlers check
	 * it so that a second tap cannot start a second AddFriend while one is running.
	 */
	private boolean addingFriendInProgress = false;
	private int keyboard_visibility = 0;
	/**
	 * Created in onCreate; addMessages creates it again if it is null because it runs on the
	 * background thread.
	 */
	DatabaseHandler db = null;
	/**
	 * Local profile of the logged-in user; the keys read here are "email", "uid" and "name".
	 */
	private HashMap<String, String> user;
	private MenuItem this_action_btn;
	private UserFunctions userFunctions;
	private UtilityFunctions utilityFunctions;
	
	////// IMAGE VIEWER //////
	LinearLayout imagePreviewBackgroundLayout;
	RelativeLayout imagePreviewLayout;
	/**
	 * Holds the enlarged avatar and is sized to its content, so it sits centered above the
	 * full-screen background popup.
	 */
	private PopupWindow imagePreviewPopup;
	/**
	 * Full-screen (MATCH_PARENT) layer shown behind the preview; tapping it dismisses both popups.
	 */
	private PopupWindow imagePreviewBackgroundPopup;
	//////////////////////////
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * The status bar calls that need newer APIs run only behind the SDK_INT >= 21 checks in
	 * setActionBarColor and changeActionBarColor.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarColor();
		
		db = new DatabaseHandler(getApplicationContext());
		userFunctions = new UserFunctions(getApplicationContext());
		setTitle("Add friend");
		
		// Users who are not logged in go to the else branch, which returns before any view is
		// looked up or any task started.
		if (userFunctions.isUserLoggedIn(getApplicationContext())) {			
			setContentView(R.layout.addfriend_new);

			btnSearch = (Button) findViewById(R.id.btn_search);
			btnIks = (Button) findViewById(R.id.add_friend_iks);
			friendsEmail = (AutoCompleteTextView) findViewById(R.id.friends_email);
			// The cursor stays hidden until the first touch turns it on, in the touch listener
			// below.
			friendsEmail.setCursorVisible(false);			
			progressbar = (ProgressBar) findViewById(R.id.add_friend__progressbar);
			
			btnBack = (ImageView) findViewById(R.id.add_friend_back);	
			listviewShadow = (TextView) findViewById(R.id.add_friend_listview_senka);	
			mList = (ListView) findViewById(R.id.l_list);	
			
			imagePreviewLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.image_preview_popup, null);
			imagePreviewPopup = new PopupWindow(imagePreviewLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ); 
			imagePreviewBackgroundLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.selected_user_popup_tr_back, null);
			imagePreviewBackgroundPopup = new PopupWindow(imagePreviewBackgroundLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
			
			////////////
			mList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			/////////////
			
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId()==friendsEmail.getId()){
                    	friendsEmail.setCursorVisible(true);
                    }
                }
            };		
			// Returns false so the field still handles the touch itself (focus, keyboard, text
			// selection); the listener only makes the cursor visible on ACTION_DOWN.
			friendsEmail.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            if (event.getAction() == MotionEvent.ACTION_DOWN)
		            	friendsEmail.setCursorVisible(true);
		            return false;
		        }
		    });
			
			friendsEmail.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// min 3 chars
					if (s.length() > 0) {
						if (s.length() > 2) {
							btnSearch.setBackgroundResource(R.drawable.drawable_selector_lupa);
						} else {
							btnSearch.setBackgroundResource(R.drawable.lupa_t);
						}
						btnIks.setVisibility(View.VISIBLE);
					} else {
						btnSearch.setBackgroundResource(R.drawable.lupa_t);
						btnIks.setVisibility(View.GONE);
					}
					
					String curr_text = friendsEmail.getText().toString();

					// The text is forced to white unless it equals the placeholder phrase,
					// compared case-insensitively.
					if (!curr_text.toLowerCase().equals("wintu search")) {
						friendsEmail.setTextColor(Color.parseColor("#ffffff"));
					}
				}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});

			// Clearing the adapter means the field offers no autocomplete suggestions; results
			// appear only in mList.
			friendsEmail.setAdapter(null);
			utilityFunctions = new UtilityFunctions();
			// Loaded once here, before any task can run; the background tasks read it later
			// without reloading.
			user = new DatabaseHandler(getApplicationContext()).getUserDetails();
				
            btnIks.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		friendsEmail.setText("");
            		btnIks.setVisibility(View.GONE);
            	}
            });
    			
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A query runs only with 3 or more characters; the icon is then set again so
					// it matches the current length.
					if (friendsEmail.getText().length() > 2)						
						new GetUsersByName().execute(friendsEmail.getText().toString());
					if (friendsEmail.getText().length() < 3) {
						btnSearch.setBackgroundResource(R.drawable.lupa_t);
					} else {
						btnSearch.setBackgroundResource(R.drawable.drawable_selector_lupa);
					}
				}
			});
				
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
				
			// Tapping the enlarged image or the dimmed background closes both popups and restores
			// the normal status bar color, the same steps onBackPressed takes.
			imagePreviewLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					imagePreviewPopup.dismiss();
					imagePreviewBackgroundPopup.dismiss();
					changeActionBarColor(false);
				}
			}); 
			
			imagePreviewBackgroundLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					imagePreviewPopup.dismiss();
					imagePreviewBackgroundPopup.dismiss();
					changeActionBarColor(false);
				}
			}); 
			
    	} else {
			// CLEAR_TOP with finish() removes this screen from the back stack; the return skips
			// GetRandomUsers, whose callbacks would touch views that were never looked up.
			Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
			finish();
			return;
    	}
		
		// The count of random users to request is passed as the string "15" and forwarded to
		// getRandomUsers.
		GetRandomUsers gru = new GetRandomUsers();
		gru.execute("15");
	}
	
	/**
	 * Only on API 21 or later is the status bar set to the app color; earlier versions keep the
	 * system default.
	 */
	private void setActionBarColor() {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    		getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}
	}
	
	/**
	 * true dims the status bar to match the preview background while an avatar is shown; false
	 * restores the app color.
	 */
	private void changeActionBarColor(boolean transparent) {
		if (transparent) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
	    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    		getWindow().setStatusBarColor(getResources().getColor(R.color.black0_70_transparency));
			}
		} else {
	    	if (android.os.Build.VERSION.SDK_INT >= 21) {
	    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    		getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
	    	}
    	}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open avatar preview; only when none is showing does it go to
		// ChooseFriendActivity, clearing the activities above it, and finish this one.
		if (imagePreviewPopup.isShowing()) {
			imagePreviewPopup.dismiss();
			imagePreviewBackgroundPopup.dismiss();
			changeActionBarColor(false);
		} else {
	    	Intent in = new Intent(getApplicationContext(), ChooseFriendActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
		}
	}
	
	public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
	}
	
	/**
	 * Fills the list with a server-chosen set of users when the screen opens.
	 */
	private class GetRandomUsers extends AsyncTask<String, Void, String> {
		/**
		 * Parallel lists: index i in each one describes the same user. Each search task has its
		 * own, filled in doInBackground, so a task started meanwhile cannot change them before
		 * onPostExecute reads them.
		 */
		private ArrayList<String> mailData, nameData, imagePathData;

        @Override
        protected String doInBackground(String... params) {
            String num = params[0];
            mailData = new ArrayList<String>();
            nameData = new ArrayList<String>();
            imagePathData = new ArrayList<String>();
            
            try {
				JSONObject json = userFunctions.getRandomUsers(num);
				
				// The reply holds parallel "email", "name" and "image_path" arrays read by the
				// same index; the literal string "null" for a path is stored as "" so the image
				// handler treats it as "no picture". Any exception is caught, so entries added
				// before a failure are kept and the list may be short or empty.
				if(json.has("email") && json.has("name")){
					JSONArray jMail = json.getJSONArray("email");
					JSONArray jName = json.getJSONArray("name");
					JSONArray jImagePath = json.getJSONArray("image_path");
                    for (int i = 0; i < jMail.length(); i++) {
                    	mailData.add(jMail.getString(i));
                    	nameData.add(jName.getString(i));
                    	if (jImagePath.getString(i).equals("null"))
                    		imagePathData.add("");
                    	else
                    		imagePathData.add(jImagePath.getString(i));
                    }
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            // The result is not used; onPostExecute reads this task's own lists.
            return null;
        }
        
        @Override
        protected void onPostExecute(String s) {	
			adapter_new = new UserSearchAdapter(getApplicationContext());	
			// One avatar color is generated per name, so the color array has the same length as
			// the data arrays.
			String[] user_sel_avatar_colors = utilityFunctions.getAvatarColors(nameData.size());
			adapter_new.setData(nameData.toArray(new String[0]), mailData.toArray(new String[0]), 
					imagePathData.toArray(new String[0]), 
    				utilityFunctions.getFirstLetters(nameData.toArray(new String[0])),
    				user_sel_avatar_colors);
			// The image library is initialized before the adapter can start loading avatars.
			if (!ImageLoader.getInstance().isInited()) {
				UtilityFunctions.initImageLoaderLibraryDefaultConfig(getApplicationContext());
			}
			// A tap on a row passes that user's email to a new AddFriend, unless one is still
			// running.
			adapter_new.setOnUserClickListener(new OnUserClickListener() {
        		@Override
        		public void UserClicked(String email) {
        			if (!addingFriendInProgress) {
        				AddFriend addFriend = new AddFriend();
        				addFriend.execute(email);
        			}
        		}
        	});
			
			adapter_new.setListOnImageClickListener(new OnImageClickListener() {	
				@Override
				public void ImageClicked(View parentView, String imageURL) {	
					// An empty path means the user has no picture, so no preview opens; otherwise
					// the relative path is appended to WintuData.SERVER_ADDRESS to form the full
					// URL.
					if (!imageURL.equals("")) {
						imagePreviewBackgroundPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
						imagePreviewPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
						changeActionBarColor(true);
						ImageView iv = (ImageView) imagePreviewLayout.getChildAt(0);
						String imageURLfull = WintuData.SERVER_ADDRESS + imageURL;
						if (!ImageLoader.getInstance().isInited()) {
							UtilityFunctions.initImageLoaderLibraryDefaultConfig(getApplicationContext());
						}
						
						ImageLoader.getInstance().displayImage(imageURLfull, iv, UtilityFunctions.defaultOptions); 
					}
				}
			});
			
			// Replaces whatever list was shown before; the progress bar is hidden and the search
			// button shown again.
			mList.setAdapter(adapter_new);
			btnSearch.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
        	// Hides the search button while loading so it cannot be tapped again.
        	progressbar.setVisibility(View.VISIBLE);
        	btnSearch.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * Searches users by the typed name; it is started only from the search button.
	 */
	private class GetUsersByName extends AsyncTask<String, Void, String> {
		private ArrayList<String> mailData, nameData, imagePathData;

        @Override
        protected String doInBackground(String... params) {
            String name = params[0];
            mailData = new ArrayList<String>();
            nameData = new ArrayList<String>();
            imagePathData = new ArrayList<String>();
            
        	// The length is checked again here; a shorter query leaves the lists empty, so
        	// onPostExecute shows an empty list.
        	if (name.length() > 2) {
            	try {
                	JSONObject json = userFunctions.searchUsersByName(name);

                	// Parses the same parallel-array reply format as GetRandomUsers, with the same
                	// "null" to "" mapping and the same catch-all handling.
                	if(json.has("email") && json.has("name")){
                		JSONArray jMail = json.getJSONArray("email");
                		JSONArray jName = json.getJSONArray("name");
                		JSONArray jImagePath = json.getJSONArray("image_path");
                        for (int i = 0; i < jMail.length(); i++) {
                        	mailData.add(jMail.getString(i));
                        	nameData.add(jName.getString(i));
                        	if (jImagePath.getString(i).equals("null"))
                        		imagePathData.add("");
                        	else
                        		imagePathData.add(jImagePath.getString(i));
                        }
                	}				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
            
            return null;
        }
        
        @Override
        protected void onPostExecute(String s) {	
			adapter_new = new UserSearchAdapter(getApplicationContext());
			String[] user_sel_avatar_colors = utilityFunctions.getAvatarColors(nameData.size());
			adapter_new.setData(nameData.toArray(new String[0]), mailData.toArray(new String[0]), 
					imagePathData.toArray(new String[0]), 
    				utilityFunctions.getFirstLetters(nameData.toArray(new String[0])),
    				user_sel_avatar_colors);
			adapter_new.setOnUserClickListener(new OnUserClickListener() {
        		@Override
        		public void UserClicked(String email) {
        			if (!addingFriendInProgress) {
        				AddFriend addFriend = new AddFriend();
        				addFriend.execute(email);
        			}
        		}
        	});
			
			// Same preview behavior as in GetRandomUsers: nothing happens for an empty path, and
			// the image library is initialized before loading if needed.
			adapter_new.setListOnImageClickListener(new OnImageClickListener() {	
				@Override
				public void ImageClicked(View parentView, String imageURL) {	
					if (!imageURL.equals("")) {
						imagePreviewBackgroundPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
						imagePreviewPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
						changeActionBarColor(true);
						ImageView iv = (ImageView) imagePreviewLayout.getChildAt(0);
						String imageURLfull = WintuData.SERVER_ADDRESS + imageURL;
						if (!ImageLoader.getInstance().isInited()) {
							UtilityFunctions.initImageLoaderLibraryDefaultConfig(getApplicationContext());
						}
						
						ImageLoader.getInstance().displayImage(imageURLfull, iv, UtilityFunctions.defaultOptions); 
					}
				}
			});
			
			mList.setAdapter(adapter_new);
			btnSearch.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
        	// Uses the field's current text rather than the task parameter to decide whether to
        	// show the progress bar.
        	if (friendsEmail.getText().toString().length() > 2) {
            	progressbar.setVisibility(View.VISIBLE);
            	btnSearch.setVisibility(View.INVISIBLE);
        	}
        }
	}
	
	/**
	 * Looks users up by the part of the field before "@" and reads a "user"/"name" reply rather
	 * than the "email"/"name" format.
	 */
	private class GetUsers extends AsyncTask<String, Void, String> {
		private ArrayList<String> mailData, nameData;

        @Override
        protected String doInBackground(String... params) {

            mailData = new ArrayList<String>();
            nameData = new ArrayList<String>();
            
            if (exactEmail == "" && friendsEmail.getText().toString().length() > 2) {
            	try {
                	JSONObject json = userFunctions.searchUsers(friendsEmail.getText().toString().split("@")[0]);
                	String name, mail;
                	
                	if(json.has("user")){
                		JSONArray jMail = json.getJSONArray("user");
                		JSONArray jName = json.getJSONArray("name");
                		if (jMail != null) {
                            for (int i = 0; i < jMail.length(); i++) {
                            	name = jName.getString(i);
                            	mail = jMail.getString(i);
                            	if (!name.equals("Name") && !mail.equals(user.get("email"))) {
                                	mailData.add(mail);
                                	nameData.add(name);
                            	} else {
                                	mailData.add(mail);
                                	nameData.add(mail.split("@")[0]);
                            	}
                            }
                		}
                	}				
    			} catch (Exception e) {
    				
    			}
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(String s) {	
			adapter_new = new UserSearchAdapter(getApplicationContext());	
			String[] user_sel_avatar_colors = utilityFunctions.getAvatarColors(nameData.size());
			adapter_new.setData(nameData.toArray(new String[0]), mailData.toArray(new String[0]), 
					nameData.toArray(new String[0]), 
    				utilityFunctions.getFirstLetters(nameData.toArray(new String[0])),
    				user_sel_avatar_colors);
			adapter_new.setOnUserClickListener(new OnUserClickListener() {
        		@Override
        		public void UserClicked(String email) {
        			if (!addingFriendInProgress) {
        				AddFriend addFriend = new AddFriend();
        				addFriend.execute(email);
        			}
        		}
        	});
			
			adapter_new.setListOnImageClickListener(new OnImageClickListener() {	
				@Override
				public void ImageClicked(View parentView, String imageURL) {	
					// In this list a tapped avatar only shows a short toast; no preview opens.
					Toast.makeText(getApplicationContext(), "Image clicked", Toast.LENGTH_SHORT).show();
				}
			});
			
			mList.setAdapter(adapter_new);
			btnSearch.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
        	if (friendsEmail.getText().toString().length() > 2) {
            	progressbar.setVisibility(View.VISIBLE);
            	btnSearch.setVisibility(View.INVISIBLE);
        	}
        }
	}
	
	/**
	 * Adds the tapped user as a friend, stores them locally and, on success, opens the chat with
	 * them.
	 */
	private class AddFriend extends AsyncTask<String, Void, String> {
		private String friend_email = "";
		private String friend_name = "";
		
        @Override
        protected String doInBackground(String... params) {
            String email = params[0];

			// Checks run in order: an empty email, then the user's own email, and only then the
			// server call; the first two set mes and skip the network.
			if (email.compareTo("") == 0) {
				mes = "You must enter friends email";
			} else if (user.containsKey("email") && user.get("email").equals(email)) {
				mes = "You cant add yourself";
			} else {
		        if (user.containsKey("uid")) {
		        	String uid = user.get("uid");
			    	
					// The friendship is created first, and only if its error code is 0 is the
					// friend's record fetched; only the first element of the "friend" array is
					// used.
					JSONObject json = userFunctions.addFriendWithoutWelcomeMessage(uid, email);
					
					try {
				    	if (Integer.parseInt(json.getString(KEY_ERROR)) == 0) {
					    	json = userFunctions.getFriend(uid, email);
					    	if(json.has("friend")){	
					    		JSONArray jFriend = json.getJSONArray("friend");
						    	JSONObject jFriendData = jFriend.getJSONObject(0);
					    		
						        if (jFriendData != null) {
						            // Store friend details in SQLite Database
						            String 	fr_uid = jFriendData.getString("uid"); 
						            
						            friend_name = jFriendData.getString("name");
						            friend_email = jFriendData.getString("email");
						            
						            String	fr_rejected = jFriendData.getString("rejected");
						            // The literal string "null" in an optional profile field is
						            // stored as "".
						            String 	fr_public_email = (jFriendData.getString("public_email").equals("null") ? "" : jFriendData.getString("public_email"));
						            String 	fr_phone_number = (jFriendData.getString("phone_number").equals("null") ? "" : jFriendData.getString("phone_number"));
						            String 	fr_web_address = (jFriendData.getString("web_address").equals("null") ? "" : jFriendData.getString("web_address"));
						            String 	fr_gender = (jFriendData.getString("gender").equals("null") ? "" : jFriendData.getString("gender"));
						            String 	fr_birth_date = (jFriendData.getString("birth_date").equals("null") ? "" : jFriendData.getString("birth_date"));
						            String 	fr_occupation = (jFriendData.getString("occupation").equals("null") ? "" : jFriendData.getString("occupation"));
						            String 	fr_about_me = (jFriendData.getString("about_me").equals("null") ? "" : jFriendData.getString("about_me"));
						            String 	fr_image_path = (jFriendData.getString("image_path").equals("null") ? "" : jFriendData.getString("image_path"));
						            
									// The insert, message sync and avatar download run only when
									// no local record exists for this email; an existing friend is
									// not an error, so the chat still opens.
									if (db.getFriendUid(friend_email) == null) {
				            			db.addFriend(fr_uid, friend_name, friend_email, fr_rejected, fr_public_email,
				            				fr_phone_number, fr_web_address, fr_gender, fr_birth_date, fr_occupation,
				            				fr_about_me, fr_image_path);
				            			addMessages(friend_email);
				            			// The avatar is downloaded only when the user has one and
				            			// no file with that name is already stored locally.
				            			if (!fr_image_path.equals("")) {
				            				String fileOnly = utilityFunctions.getImageNameFromPath(fr_image_path);
				            				if (!utilityFunctions.isImageFileExist(getApplicationContext(), fileOnly))
				            					utilityFunctions.downloadFile(getApplicationContext(), fileOnly);
				            			}
									}
						        } 
					    	} else {
					    		mes = json.getString(KEY_ERROR_MSG);
					    	}
					    } else {
				    		mes = json.getString(KEY_ERROR_MSG);
					    }							
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        } 
	        
			}

            return null;
        }
        
        @Override
        protected void onPostExecute(String s) {	
			try {		
	            // mes still null means every step succeeded: the chat opens with the friend's
	            // email, name and one new avatar color, and this screen finishes. Otherwise the
	            // message is shown as a toast and the user stays here.
	            if (mes == null) {
					Intent start = new Intent(getApplicationContext(), FriendTalkActivity.class);
					start.putExtra("email", friend_email);
					start.putExtra("name", friend_name);
					start.putExtra("avatar_color", utilityFunctions.getAvatarColors(1)[0]);
					startActivity(start);
					finish();
	            } else {
	            	Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
	            }
	        	// mes is reset so the next attempt starts clean, and the flag is cleared so
	        	// another row tap can start AddFriend.
	        	mes = null;
	        	progressbar.setVisibility(View.GONE);
	        	addingFriendInProgress = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        @Override
        protected void onPreExecute() {
        	progressbar.setVisibility(View.VISIBLE);
        	addingFriendInProgress = true;
        }
        
    	/**
    	 * Copies the conversation with friend sf from the server into the local database,
    	 * continuing from the newest message already stored.
    	 */
    	private void addMessages(String sf) {
    		Integer mes_id = 0, old_id = 0;
    		String uid = user.get("uid");  
    		JSONObject json;

    		if (db == null)
    			db = new DatabaseHandler(getApplicationContext());
    		
    		// 0 means no local messages, so the history is requested without an id; otherwise that
    		// id is passed to getMessages.
    		mes_id = db.getLastMessageId(sf, user.get("email"));
    		
    		Log.e("DEBUG", "mes_id: " + mes_id); 
    		String namedata = db.getFriendName(sf);
    		
    		if (mes_id != 0)
    			json = userFunctions.getMessages(uid, sf, mes_id);
    		else
    			json = userFunctions.getMessages(uid, sf);
    		
			try {
				// A server error here sets mes, so onPostExecute shows a toast instead of opening
				// the chat, even though the friend was already stored.
				if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
					mes = json.getString(KEY_ERROR_MSG);
	    		} else {
			    	if(json.has("message")){	
			    		JSONArray jMessage = json.getJSONArray("message");
			    		if (jMessage != null) {
			    			// Walks the array from the last index to the first, so messages are
			    			// stored in the reverse of the order the server sent them.
			    			for (int i = jMessage.length() - 1; i >= 0; i--) {
			    				JSONObject jMessageData = jMessage.getJSONObject(i);
			    				String from_name = jMessageData.getString("from_name");
			    				String created_at = jMessageData.getString("time");
			    				String text = jMessageData.getString("text");
			    				mes_id = jMessageData.getInt("mes_id");				            				
			    				if (namedata == null)
			    					namedata = from_name;

                                // Direction is decided by comparing the sender's display name with
                                // the user's own name: a match is stored as user to friend,
                                // anything else as friend to user.
                                if (from_name.equals(user.get("name"))) {
                                	db.addMessage(user.get("email"), sf, created_at, text, mes_id);
                                } else {
                                	db.addMessage(sf, user.get("email"), created_at, text, mes_id);
                                }
			    			}
			    		}
			    	} 
	    		}                            
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}
    

}
