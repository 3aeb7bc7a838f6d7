package com.ellenor.scrapbook;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.ChatAdapterData;
import com.ellenor.scrapbook.library.ComeFrom;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.MessageDeleteAdapter;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity enables user to delete messages from conversation.
 * Users can select all messages with one click also they can select
 * multiple messages and then delete selected messages.
 */
public class DeleteMessagesActivity extends FragmentActivity {
	
	/**
	 * Stays "" when the intent has no extras; if extras exist without "email" it becomes null.
	 */
	private String email = "";
	private String name = null;
	private String avatarColor;									// Avatar color passed in from the conversation
	private String mes = "";
	private TimerTask update = null;
    private boolean running = false;
	private List<String[]> messagesList = new ArrayList<String[]>();
    private DatabaseHandler db = null;
	private UserFunctions userFunctions;
	private UtilityFunctions utilityFunctions;
	private ListView mList;												
	private ProgressDialog ProgressDialog;
	private MessageDeleteAdapter adapter;
	private HashMap<String,String> user;
	private AsyncTask<Boolean,Void,Void> run;
	private int mListViewFirstVisisblePosition;					// Position from top of first visisble list item in ListView.
	private int mListViewTopPosition;							// Space between first list item and listview border in pixels.
	private int mListViewCurrentFirstVisisblePosition;			// This is listview firstVisiblePosition value after messages are removed.  
	private int mListViewCurrentTopPosition;					// This is listview top value after messages are removed. 
	private ImageView btnSelectAll;
	private ImageView btnBack;
	private ImageView btnDelete;
	private BroadcastReceiver mReceiver;
	private boolean selectAll = false;																	// This boolean value changes when user click on select all messages button
	private RelativeLayout rlEmotions, rlInner;
	TextView selectedMsgCounter;
	private static final int NOTIF_ID = 1195;
	private static final int FRNOTIF_ID = 1196;	
	private static String KEY_ERROR = "error";
	private static String KEY_ERROR_MSG = "error_msg";


	@Override
	public void onNewIntent(Intent intent){ 
	    super.onNewIntent(intent);
	    }
	
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_messages);
		this.changeActionBarColor(false);														// Regular color for status bar
	
		
		// Get data from intent.
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			this.email 					= extras.getString("email");
			this.avatarColor 			= extras.getString("avatar_color");
			// Adapter position and pixel offset restored by setSelectionFromTop once the list is
			// filled; both default to 0 when absent.
			this.mListViewFirstVisisblePosition 	= extras.getInt("listview_first_visible_position");
			this.mListViewTopPosition				= extras.getInt("listview_top_value");
			
		}
		
		getSharedPreferences("DEBUG_PUSH_SERVICE", Context.MODE_PRIVATE).edit();
		
		
		mList = ( ListView ) findViewById( R.id.l_delete_messages );									// This is listview which contains the messages
		btnSelectAll = ( ImageView ) findViewById( R.id.delete_messages_chkbox_select_all );			// This button is used for select all messages and all messages will be deleted when user click delete button 
		selectedMsgCounter = (TextView ) findViewById( R.id.delete_messagess_counter );					// This text view item displays number of selected messages
		btnBack = ( ImageView ) findViewById( R.id.delete_messages_btn_back );							// This button enables user to go back to last activity
		btnDelete = ( ImageView ) findViewById( R.id.delete_message_btn_delete );						// This button enables user to delete selected messages
		
		userFunctions = new UserFunctions(getApplicationContext());										// UserFunction class instance will be used for creating JSON objects and I/O tasks
		utilityFunctions = new UtilityFunctions();														// This is instance of class that contains utility functions
		adapter = new MessageDeleteAdapter(this);
		this.db = new DatabaseHandler(this.getApplicationContext());									// DatabaseHandler enables communication with local SQLLite database.
		user = this.db.getUserDetails();
		this.name = this.db.getFriendName(email);	
		
		
		/** load all data from database */
        run = new RefreshInBack().execute(false);
        
		
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The toggle is applied first; changeChkboxSelectAllState then writes the same
				// value back along with the icon.
				selectAll = !selectAll; 
				
				if (selectAll){
					
					changeChkboxSelectAllState(true);
					adapter.checkAllItems();																// This set all items in list as selected (checked)
					
				} else{
					
					changeChkboxSelectAllState(false);
					adapter.uncheckAllItems();																// This set all items in list as unselected (not checked)
				}
				
				adapter.notifyDataSetChanged();
				// The counter text must be set before changeBtnDeleteOverstate, which reads it to
				// pick the delete icon.
				selectedMsgCounter.setText(String.valueOf(adapter.getCheckedItemsCount()));
				changeBtnDeleteOverstate();
				
            }
        });
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startFriendTalkActivity(true);
			}
			
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String[] messagesIds= adapter.getMsgIds();
					boolean[] messagesState = adapter.getItemsCheckedState();
					String[] messageFrom = adapter.getMessageFrom();
					// msgId and messageFromID are filled in step, so index i of one always matches
					// index i of the other when RemoveMessages reads them.
					ArrayList<String> msgId = new ArrayList<String>();
					ArrayList<String> messageFromID = new ArrayList<String>();
					
					
					if (messagesState != null) {
						
						for (int i = 0; i < messagesState.length; i++) {
								
							if (messagesState[i]) {
								
								// This check if item on position has data for empty avatar (id -1000).  
								// Empty avatars do not have legit IDs which are obtain from database  
								if (!messagesIds[i].equals(String.valueOf(utilityFunctions.SEPARATOR))){

									msgId.add(messagesIds[i]);
									// Items labelled "me" in any letter case are sent with sender
									// code "2"; all others with "3".
									if (messageFrom[i].toLowerCase().equals("me"))
										messageFromID.add("2");
									else
										messageFromID.add("3");
								}
							}
						}
						
						
						// Saved before deletion so setListViewPosition can work from the
						// pre-removal adapter positions.
						View v = mList.getChildAt(0);
						mListViewCurrentFirstVisisblePosition = mList.getFirstVisiblePosition(); 
						// Offset is measured inside the padding, e.g. child top 40 with padding 16
						// gives 24, the value setSelectionFromTop expects.
						mListViewCurrentTopPosition = (v == null) ? 0 : (v.getTop() - mList.getPaddingTop());
						RemoveMessages remMsg = new RemoveMessages();
						remMsg.execute(msgId.toArray(new String[msgId.size()]),messageFromID.toArray(new String[messageFromID.size()]));
						
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
				
			}
			
		});
	}
	
	
	/*
	 * If user tap BACK button on his device while the app on the screen,
	 * following code will handle tap BACK button action.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first BACK event is handled; auto-repeats from a held key go to the default
	    // handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	startFriendTalkActivity(true);
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Following method will switch from DeleteMessagesActivity 
	 * back to FriendTalkActivity.
	 */
	private void startFriendTalkActivity(boolean rememberListviewPosition) {
			
		int firstVisiblePosition = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);	
		int topValue = (v == null) ? 0 : (v.getTop() - mList.getPaddingTop());
		
		// switch back to Friend talk activity
		// and finish current activity
		Intent ft = new Intent(getApplicationContext(), FriendTalkActivity.class);
		// CLEAR_TOP brings an existing FriendTalkActivity forward and drops activities above it;
		// finish() then removes this one as well.
		ft.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ft.putExtra("email", this.email);
		ft.putExtra("name", this.name);
		ft.putExtra("avatar_color", this.avatarColor);
		
		// With false, the conversation reopens at the top (position 0, offset 0).
		if (rememberListviewPosition) {
			
			ft.putExtra("listview_first_visible_position", mList.getFirstVisiblePosition());
			ft.putExtra("listview_top_value", topValue);
			
		} else {
			
			ft.putExtra("listview_first_visible_position", 0);
			ft.putExtra("listview_top_value", 0);
		}
	     
	    startActivity(ft);
	    finish();
	}
	
	
	/**
	 * After messages are removed, following method will switch activity
	 * back to Friend talk activity with the given list position.
	 */
	private void startFriendTalkActivity(int position, int positionOffset) {
		
		try {
			
			Intent ft = new Intent(getApplicationContext(), FriendTalkActivity.class);
			ft.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ft.putExtra("email", this.email);
			ft.putExtra("name", this.name);
			ft.putExtra("avatar_color", this.avatarColor);
			ft.putExtra(ComeFrom.ACTIVITY, ComeFrom.DELETE_MESSAGES_ACTIVITY);								// Marks DeleteMessagesActivity as origin
			ft.putExtra("listview_first_visible_position", position);
			ft.putExtra("listview_top_value", positionOffset);
		     
			startActivity(ft);
	    	finish();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * doInBackground does nothing; all loading happens in onPreExecute on the main thread before
	 * execute returns.
	 */
	private class RefreshInBack extends AsyncTask<Boolean,Void,Void>
    {
        @Override
        protected void onPreExecute()
        {

			// Each row is read as [0] sender, [1] id, [2] HTML text, [3] time. With an empty
			// result no adapter or click listener is attached.
			messagesList = db.getMessages(email, user.get("email"));
			if (!messagesList.isEmpty()){
				
				String[] msgFrom = new String[messagesList.size()];
				Spanned[] msgText = new Spanned[messagesList.size()];
				String[] msgId = new String[messagesList.size()];
				String[] msgTime = new String[messagesList.size()];
				int counter = 0;
				
				
				// A row whose sender matches the user's name (or email when the friend name is
				// known) is labelled "Me"; others get "You" or the friend's name.
				for (Iterator itr = messagesList.iterator(); itr.hasNext();) {
					String tmpRow[] = (String[])itr.next();
					
					// In case of name is not set, we will use reference to user him self = "You"
					if (name == null || name.isEmpty())
						msgFrom[counter] = (!tmpRow[0].equals(user.get("name")))?"You":"Me"; 
					else
						msgFrom[counter] = (!tmpRow[0].equals(user.get("email")))?name:"Me";
					msgId[counter] = tmpRow[1];
					msgTime[counter]= tmpRow[3];
					msgText[counter] = Html.fromHtml(tmpRow[2], null, null);
					counter++;
				}
				
				int[] avatarRepeatingValues = utilityFunctions.getAvatarRepeatingValues(msgFrom);
				
				// This conversion is done for inserting separators into messages where message is posted as "just now", "yesterday" or something else for different days
				ChatAdapterData chData = new ChatAdapterData(msgFrom, msgId, msgText, avatarRepeatingValues, msgId, msgTime);
				chData = utilityFunctions.addSepartorsToChatAdapterData(chData);
				// Separators insert extra entries, so ids are taken back from chData to stay
				// aligned with the other arrays passed to the adapter.
				msgId = chData.getMsgId();
				adapter.setData(chData.getMsgFrom(), chData.getMsgDateTime(), chData.getMsgText(), chData.getAvatarRepeatingValues(), avatarColor, chData.getMsgTime(), chData.getSpaceBetweenTwoClouds(), msgId);
				mList.setAdapter(adapter);
				mList.setSelectionFromTop(mListViewFirstVisisblePosition, mListViewTopPosition);
				
				mList.setOnItemClickListener (new AdapterView.OnItemClickListener () {
					
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						
						// When user select multiple messages in list view, adapter data  
						// has to be updated to reflect change in list view
						if (adapter.isItemChecked(position)) {
							
							adapter.setItemCheckedState(position,false);
							// Unchecking any single item also clears the select-all box.
							changeChkboxSelectAllState(false);
							
						} else
							adapter.setItemCheckedState(position,true);
						
						adapter.notifyDataSetChanged();

						int adapterCount = adapter.getCheckedItemsCount();
						int adapterCounterWithoutSepartors = adapter.getCountWithoutSeparators();
						selectedMsgCounter.setText(String.valueOf(adapterCount));
						
						// Separators cannot be checked, so all messages are selected when the
						// checked count equals the count without separators.
						if (adapterCount == adapterCounterWithoutSepartors) {
							
							changeChkboxSelectAllState(true);
							changeBtnDeleteOverstate();
							
						} else
							changeBtnDeleteOverstate();
					}
				});
				
			}
			
		
			// Get internet availability info
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			boolean isConnected = false;
			isConnected = (networkInfo != null && networkInfo.isConnected());
		    
		    // Only a warning; the locally stored messages are still shown.
		    if (isConnected == false)
		    	Toast.makeText(getApplicationContext(), "Connection problem", Toast.LENGTH_SHORT).show();
        }
		
		
		@Override
        protected Void doInBackground(Boolean... params) {

			return null;
		}
    }
	
	
	private void changeChkboxSelectAllState(boolean checkboxState) {
		
		if (checkboxState){
			
			btnSelectAll.setImageResource(R.drawable.chk_box_white);
			selectAll = true;
			
		} else {
			
			btnSelectAll.setImageResource(R.drawable.chk_box_white_prazan);
			selectAll = false;
			
		}
	}
	
	private void changeBtnDeleteOverstate() {
		
		if (!selectedMsgCounter.getText().equals("0")){
			
			btnDelete.setImageResource(R.drawable.delete_message_recycle_bin_selectror1);
			
		} else {
			
			btnDelete.setImageResource(R.drawable.delete_message_recycle_bin_selector);
			
		}
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	private class RemoveMessages extends AsyncTask<String[],Void,Boolean>
    {
        @Override
        protected Boolean doInBackground(String[]... data) {		        	
        	boolean ret = false;
        	// data[0] holds message ids and data[1] the matching sender codes, index for index.
        	String[] dataToRemove = data[0];
        	String[] messageFrom = data[1];
            JSONObject json_user = userFunctions.removeMessages(dataToRemove,messageFrom);
            
            
            //check for remove response
            try {
              // An "error" value of 0 means the server accepted the removal; otherwise its message
              // is kept for the toast.
              if(Integer.parseInt(json_user.getString(KEY_ERROR)) == 0) {
            	  ret = true;
              } else {
            	  ret = false;
            	  mes = json_user.getString(KEY_ERROR_MSG);
              }
              
              // Local rows are removed whether or not the server reported an error; only a
              // JSONException skips this and the position update.
              for (int i = 0; i< dataToRemove.length; i++)
            	  db.removeMessage(Integer.parseInt(dataToRemove[i]));
              
              setListViewPosition();
              
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
        
        private void setListViewPosition() {
			
			boolean[] checkState = adapter.getItemsCheckedState();
			// Indexes are positions in the adapter before removal, separators included.
			boolean isFirstMsgChecked = checkState[mListViewCurrentFirstVisisblePosition];
			
			// If visible item on first position is selected for deletion (checked = true)
			// listview position and position offset has to be change because first list item will be removed
			// and the nearest unchecked item above it (or the top) becomes the first visible list item.
			if (isFirstMsgChecked) {
				
				mListViewCurrentTopPosition = 0;
				int newPosition = 0;
				// Walks upward to the nearest unchecked item, e.g. first visible 5 with 3, 4 and 5
				// checked and 2 unchecked gives position 2 and offset 0. If every item down to 0
				// is checked, position stays 0.
				for (int i = mListViewCurrentFirstVisisblePosition; i >= 0; i--){
					
					if (!checkState[i]) {
						newPosition = i;
						break;
					}					
				}
				mListViewCurrentFirstVisisblePosition = newPosition;
				
			} else {
				
				// First visible item is kept, so position
				// and top offset stay the same as before
				mListViewCurrentFirstVisisblePosition = mListViewCurrentFirstVisisblePosition;
			}			
		}

		@Override
        protected void onPostExecute(Boolean result)
        {
        	
          // On failure the activity stays open so the user can retry.
          if(result == false) {
        	  Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
          } else {
        	  Toast.makeText(getApplicationContext(), "Messages successfully deleted", Toast.LENGTH_SHORT).show();
        	  startFriendTalkActivity(mListViewCurrentFirstVisisblePosition,mListViewCurrentTopPosition);
          }
                   
        }
        
        @Override
        protected void onPreExecute()
        {
        	
        	ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo networkInfo = connec.getActiveNetworkInfo();
        	boolean connected = (networkInfo != null && networkInfo.isConnected());
            
            if(connected == false)
            {
                // Cancelled before its work starts, so no request is sent and onPostExecute, with
                // its toasts and navigation, is not reached.
                this.cancel(true);
            }
        }
        

    }
	
	/**
	 * Window status bar colouring only exists from API 21; older devices keep the default bar.
	 */
	private void changeActionBarColor(boolean dim) {
		if (dim){
			
			// Adjust status bar color (dimmed)
			if(Build.VERSION.SDK_INT >= 21){
			    Window window = this.getWindow();
			    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			    window.setStatusBarColor(this.getResources().getColor(R.color.black0_70_transparency));
			}		
		}else {
			
			// Adjust status bar color (regular)
			if(Build.VERSION.SDK_INT >= 21){
			    Window window = this.getWindow();
			    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			    window.setStatusBarColor(this.getResources().getColor(R.color.color_status_bar));
			}									
		}
	}
	

}
