/*
 * Shows a list of ten sound rows, marks exactly one as chosen with a filled icon, plays a row's
 * sample when it is tapped, and writes the chosen sound id to the local user record when the
 * confirm button is pressed. onCreate loads the saved id from DatabaseHandler into the static
 * WintuData.MY_SOUND, paints every row's icon from that id, and attaches a listener to each row
 * and button. The row listeners, the confirm button and the settings screen all work through the
 * same static fields in WintuData (MY_SOUND, MY_SOUND_TEXT, SOUND_FLAG). A tap changes MY_SOUND at
 * once, but only confirm stores it in the database. playFile keeps a single MediaPlayer in a
 * field, and onDestroy releases it.
 */
package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.WintuData;

import java.util.HashMap;

/**
 * Activity behind the sound picker screen. Its state is spread between its own fields and
 * WintuData, so a sound chosen here is visible to other screens even before it is stored.
 */
public class SoundsActivity extends Activity
{
	/**
	 * Back arrow; leaves for the settings screen without writing anything to the database.
	 */
	private ImageView imgBack;
	/**
	 * Confirm button. It is hidden until a row is tapped, and it hides itself again after saving.
	 */
	private ImageView imgConfirm;
	/**
	 * Rows of the sound list. Each row is tied to the sound id with the same number ("s1" for
	 * txws1 and so on) and to the raw sample with that number.
	 */
	private TextView  txws1,txws2,txws3,txws4,txws5,txws6,txws7,txws8,txws9,txws10,txws11,txws12;

	/**
	 * Sound id that was selected before the latest row tap; that tap's switch reads it to know
	 * which row's icon to empty.
	 */
	private String PreMySound;
	/**
	 * Local database handle, created once in onCreate and used again by the confirm listener.
	 */
	private DatabaseHandler db;
	/**
	 * User record loaded in onCreate. This screen reads only its "sound_file" key (the saved sound
	 * id) and its "uid" key (which row updateUser writes).
	 */
	private HashMap<String, String> user;
	
	/**
	 * Only MediaPlayer this screen holds. playFile replaces it on every tap, and it is null until
	 * the first tap or after a failed create.
	 */
	private MediaPlayer player;
	
	/**
	 * Builds the screen, restores the saved choice, and wires the listeners. The icon switch must
	 * run after the database read, because it paints from WintuData.MY_SOUND, which that read may
	 * overwrite.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sounds_layout);
	    
	    // Window.setStatusBarColor exists only from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has
	    // to be set and the translucent-status flag cleared, or the color set below has no effect.
	    if (Build.VERSION.SDK_INT >= 21) {
	         		 Window window = getWindow();
	        		 window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        		 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        		 window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
	      }
	  
	     
	    // Each findViewById result is cast to the widget type the layout is expected to hold; an
	    // id missing from sounds_layout would leave the field null and fail at the first call on
	    // it.
	    imgBack    = (ImageView) findViewById(R.id.sounds_form_image_back);
	  	imgConfirm = (ImageView) findViewById(R.id.sounds_button_confirm);
	  	// Confirm starts hidden, so a screen opened without any tap offers nothing to save.
	  	imgConfirm.setVisibility(View.GONE);
		     
	  	// Only these ten rows are looked up and given listeners below.
	  	txws1	   = (TextView) findViewById(R.id.sounds_texview_s1);
	    txws2 	   = (TextView) findViewById(R.id.sounds_texview_s2);
	    txws3	   = (TextView) findViewById(R.id.sounds_texview_s3);
	    txws4 	   = (TextView) findViewById(R.id.sounds_texview_s4);
	    txws5	   = (TextView) findViewById(R.id.sounds_texview_s5);
	    txws6 	   = (TextView) findViewById(R.id.sounds_texview_s6);
	    txws7	   = (TextView) findViewById(R.id.sounds_texview_s7);
	    txws8 	   = (TextView) findViewById(R.id.sounds_texview_s8);
	    txws9	   = (TextView) findViewById(R.id.sounds_texview_s9);
	    txws10	   = (TextView) findViewById(R.id.sounds_texview_s10);
	   
        /* Database object to manipulate the database */
  	    db = new DatabaseHandler(getApplicationContext());
  	 	
   	    /* Save the user details to a HashMap object to retrieve user data */
  	    user     = db.getUserDetails();
  	
  	    /** If we already have the user from the last session, retrieves his sound */
        if ((user != null) && user.containsKey("sound_file")) 
  		{	
        	// A saved empty string is ignored, so MY_SOUND keeps whatever value it already held in
        	// memory. The same happens when there is no user or no "sound_file" key.
        	if (!user.get("sound_file").equals(""))
           		WintuData.MY_SOUND = user.get("sound_file");
   	    }
        
	 	
	    // WintuData.MY_SOUND must be non-null here, since a Java switch on a null String throws
	    // NullPointerException. Each case gives the row with the matching number the filled icon
	    // rb and every other row the empty icon rb_prazan. The icon goes in the right-hand slot
	    // because the four arguments are left, top, right, bottom, and 0 leaves a slot empty.
	    switch (WintuData.MY_SOUND)
	    {
	   	// Example: a saved "sound_file" of "s1" reaches this case, so txws1 gets rb and txws2
	   	// through txws10 get rb_prazan.
	   	case "s1":
	    	txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
		    break;
	    
	    // Each of the following cases repeats the pattern with the filled icon moved to its own
	    // row; all ten rows are set in every case, so no icon from the layout survives.
	    case "s2":
	       	txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			 break;
	    
	    case "s3":
		    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    break;
	    
	    case "s4":
		    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		   
	    	 break;
	    
	    case "s5":
		  	txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    break;
	    
	    case "s6":
		    txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    break;
	    
	    case "s7":
		    txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		   
	    	break;
	     	
	    case "s8":
	     	txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	     	txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
	    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    break;
		 
	    case "s9":
	     	txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	     	txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		  	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		  	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
			txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		  	break;
	    
	    case "s10":
		    txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		   	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		   	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
		    break;
	       
	    // Any other id, for example an empty MY_SOUND, paints row one as chosen. MY_SOUND itself
	    // is not changed, so the icons and the stored value can differ until a row is tapped.
	    default:
		    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb,0);
		    txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
		   	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
			txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
		    txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
			txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
		   	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
			txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
		    txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
		    txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan, 0);
	       
	    }
	   
	    	
	    
	    // Returns to the settings screen without saving. A row tapped before this has already
	    // replaced WintuData.MY_SOUND and MY_SOUND_TEXT in memory; only the database keeps the
	    // earlier choice.
	    imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
	        	// With FLAG_ACTIVITY_CLEAR_TOP, an existing SettingsActivity in the task is
	        	// brought forward and the activities above it are removed. finish() then closes
	        	// this screen, so back from settings does not return here.
	        	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(settingsIntent);
				finish();
			}
		});
	    
	    // Saves the current selection and opens settings. Unlike the back arrow, it neither adds
	    // CLEAR_TOP nor calls finish(), so this screen stays in the back stack under the new
	    // settings screen.
	    imgConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
				// Hiding the button first means a second press is possible only after another row
				// tap.
				imgConfirm.setVisibility(View.GONE);
				// SOUND_FLAG is set to 1 before the settings activity is started, so it already
				// holds that value when the new screen runs.
				WintuData.SOUND_FLAG = 1;
				// Writes MY_SOUND into the "sound_file" column of the row whose uid came from the
				// record loaded in onCreate. This is the value onCreate reads back on the next
				// visit. The call needs the user map loaded there, because it reads "uid" from
				// that map.
				db.updateUser("sound_file", WintuData.MY_SOUND, user.get("uid"));
		        startActivity(settingsIntent);   
			}
		});
	    
	    
	    
	    // Each row listener runs the same four steps: remember the old id, store the new id and
	    // its label, fill this row's icon and show confirm, empty the old row's icon, then play
	    // the sample. The old id must be captured before MY_SOUND is overwritten, or the switch
	    // could not find the row to clear.
	    txws1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s1";
				WintuData.MY_SOUND_TEXT = "Water sound";
				// The new row is filled before the old one is emptied. For a repeated tap on the
				// same row, the matching case below does nothing, so the row stays filled.
				txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				// Example: with "s4" chosen, a tap here sets PreMySound to "s4" and MY_SOUND to
				// "s1", fills txws1, and case "s4" empties txws4. An id matching no case empties
				// no row.
				switch (PreMySound)
				{
				case "s1":
					break; 
		        case "s2":
			    	txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    	break;
			    case "s3":
	    		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    		    break;
			    case "s4":
			    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    	 break;
			    case "s5":
	    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
	    		    break;	
			    case "s6":
			    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    	break;	
			    case "s7":
			    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    	break;	
			    case "s8":
			    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    	break;	
			    case "s9":
			    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    	break;	
			    case "s10":
				 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
				 	break;	
				}
				
				// Plays the sample for this row after the icons change. A failure inside playFile
				// is caught there, so the selection stands even if no sound plays.
				playFile(R.raw.sound1);
			}
		});
	    
	    // Same steps as row one, for id "s2" with label "Clear and fast" and sample sound2.
	    txws2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s2";
				WintuData.MY_SOUND_TEXT = "Clear and fast";
				txws2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				// Only the previously chosen row is emptied; the other rows already show
				// rb_prazan, because onCreate and each earlier tap leave one filled row at most.
				switch (PreMySound)
				{
		            case "s1":
			    		txws1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s2":
				    	break;
				    case "s3":
		    		    txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	 break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
			    
				playFile(R.raw.sound2);
			}
		});
	    
	    // Same steps for id "s3", label "Disturbed surfaces" and sample sound3.
	    txws3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s3";
				WintuData.MY_SOUND_TEXT = "Disturbed surfaces";	
				txws3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        // Selecting the row that is already chosen falls here. Its icon, set just
			        // above, is left filled, but confirm still appears and the sample still
			        // replays.
			        case "s3":
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				playFile(R.raw.sound3);
			}
		});
	    
	    // Same steps for id "s4", label "Quick jump" and sample sound4.
	    txws4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s4";
				WintuData.MY_SOUND_TEXT = "Quick jump";
				txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
			        	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				playFile(R.raw.sound4);
			}
		});
	    
	    // Same steps for id "s5", label "Piano vibrations" and sample sound5.
	    txws5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s5";
				WintuData.MY_SOUND_TEXT = "Piano vibrations";
				txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
			        case "s1":
				        txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
				        break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
				    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				       	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				playFile(R.raw.sound5);
			}
		});
	    
	    
	    
	    // Same steps for id "s6", label "Sound of metal" and sample sound6.
	    txws6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s6";
				WintuData.MY_SOUND_TEXT = "Sound of metal";
				txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
				    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				playFile(R.raw.sound6);
			}
		});
	    
	    
	    // Same steps for id "s7", label "Going sound" and sample sound7.
	    txws7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s7";
				WintuData.MY_SOUND_TEXT = "Going sound";
				txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				// Example: after tapping row two and then this row, PreMySound is "s2", so case
				// "s2" empties txws2 and only txws7 stays filled.
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
				    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				
				playFile(R.raw.sound7);
			}
		});
	    
	    
	    // Same steps for id "s8", label "Long eho" as written, and sample sound8.
	    txws8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s8";
				WintuData.MY_SOUND_TEXT = "Long eho";
				txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
				    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				playFile(R.raw.sound8);
			}
		});
	    
	    
	    // Same steps for id "s9", label "Small steps" and sample sound9.
	    txws9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s9";
				WintuData.MY_SOUND_TEXT = "Small steps";
				txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
				    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	break;	
				    case "s10":
					 	txws10.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rb_prazan,0);
					 	break;	
	
				}
				playFile(R.raw.sound9);
			}
		});
	    
	    
	    // Same steps for id "s10", label "Relaxing sounds" and sample sound10.
	    txws10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreMySound = WintuData.MY_SOUND;
				WintuData.MY_SOUND = "s10";
				WintuData.MY_SOUND_TEXT = "Relaxing sounds";
				txws10.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb,0);
				imgConfirm.setVisibility(View.VISIBLE);
				
				switch (PreMySound)
				{
				    case "s1":
					    txws1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_prazan,0);
					    break;
		            case "s2":
			    		txws2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
			    		break;
			        case "s3":
				    	txws3.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s4":
				    	txws4.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;
				    case "s5":
		    		   	txws5.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
		    		    break;	
				    case "s6":
				    	txws6.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s7":
				    	txws7.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s8":
				    	txws8.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    case "s9":
				    	txws9.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.rb_prazan,0);
				    	break;	
				    // The "s10" id has two characters after the s, and String switch matches whole
				    // strings, so "s1" never matches this case or the reverse.
				    case "s10":
					 	break;	
	
				}
				playFile(R.raw.sound10);
			}
		});
	   
	    // Confirm leaves onCreate hidden whatever the listeners set up above; only a row tap made
	    // after the screen is shown makes it visible.
	    imgConfirm.setVisibility(View.GONE);      
	}

	@Override
	protected void onDestroy() {
		// The sample stops with the screen, and its player gives back its audio resources.
		if (player != null)
			player.release();
		// super.onDestroy() runs after the release, so the player is freed while this activity
		// still exists.
		super.onDestroy();
	}

	/**
	 * Plays a raw resource from the start, replacing any sample already playing. The argument is a
	 * resource id such as R.raw.sound3, and the new player is kept in the player field so later
	 * calls and onDestroy can release it.
	 */
	private void playFile(int song)
	{
		try
		{
			// Releasing first keeps at most one player holding audio resources. A fast second tap
			// therefore cuts the first sample off rather than mixing the two.
			if (player != null)
				player.release();
					
			
			// MediaPlayer.create prepares the player before returning and returns null when the
			// resource cannot be loaded. In that case start() throws NullPointerException, which
			// is caught below, and player stays null, which the null checks in onDestroy and on
			// the next call handle.
			player = MediaPlayer.create(getApplicationContext(), song);
			player.start();
				
		}
		catch(Exception e)
		{
			// Any failure is only printed. The tap's selection and icon changes were made before
			// playFile was called and are not undone.
			e.printStackTrace();
		}
		
	
	}
		
}
