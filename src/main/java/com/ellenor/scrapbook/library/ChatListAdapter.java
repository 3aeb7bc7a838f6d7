/*
 * Supplies the rows of a chat list to an Android list view. setData stores parallel per-position
 * arrays, getCount takes the row count from senderNames, and getView binds one recycled row from
 * them. Each row is styled as an own message, another sender's message or a date separator. Text
 * that starts with "[attachment" and has a value after its second colon is shown as an image,
 * video preview, audio control, contact text or map preview. AudioPlay holds one play flag per
 * position: SetAudioPlayState and ResetAudioPlayState write it, getView reads it, and the public
 * getters parse duration and location out of the same message text for callers.
 */
package com.ellenor.scrapbook.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellenor.scrapbook.ProfileActivity;
import com.ellenor.scrapbook.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over arrays set by setData, which must run before the list asks for getCount, since
 * that reads senderNames.length.
 */
public class ChatListAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private Context context;
    
	/**
	 * A sender name of exactly "Me" marks the user's own message, which gets the right-aligned
	 * blue bubble in getView.
	 */
	private String[] senderNames;
    private String[] extraValues;
    /**
     * Raw message text. Attachment rows are recognised and parsed by string position, so the
     * layout of this text drives every attachment branch and duration getter.
     */
    private Spanned[] messages;
    private String[] msgTime;
    /**
     * One value for the whole list: either one of four hex colours mapped to avatar drawables, or
     * a file name in app storage. Every avatar row therefore shows the same picture.
     */
    private String avatarColor;
    /**
     * Per-position code: 0 and 1 choose bubble shape and margins, 1 alone shows the avatar, and
     * utilityFunctions.SEPARATOR marks a date separator row for any sender other than "Me".
     */
    private int[] avatarRepeating;
    /**
     * Per-position gap code read by setSpaceBetweenTwoClouds: 0 none, 1 small, 2 large.
     */
    private int[] spaceBetweenTwoClouds;
    private UtilityFunctions utilityFunctions;
    private static final String audioFilePath = "";
    public String audio_duration;
    /**
     * Play flag per row position. getView reads AudioPlay.get(position) for audio rows, so it must
     * hold at least that many entries before the row is drawn.
     */
    List<Boolean> AudioPlay=new ArrayList<Boolean>();
    

    public ChatListAdapter(Context context) 
    {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        // Used throughout getView for dp-to-pixel margins, initials and the separator code.
        utilityFunctions = new UtilityFunctions();
    }
    
    /**
     * Returns the text after "location:" up to the closing bracket of message pos. A
     * negative pos returns the fixed placeholder string instead.
     */
    public String GetLatLng(int pos){
    	String message = "prazno";
    	
    	if (pos>=0){
    		

    		String Check = messages[pos].toString();
        
    		// Adding 9 skips the nine characters of "location:", and length()-1 drops the final
    		// character. For "[attachment:location:45.1,19.8]" the result is "45.1,19.8". Text
    		// without "location:" gives indexOf -1, so the cut starts at index 8.
    		message = Check.substring(Check.indexOf("location:")+9, Check.length()-1);
    	}
    	
    	return message;
    }
    
    public void SetAudioPlayState(int pos, int cnt){
    	
    	int i;
    	// The loop runs to cnt inclusive, so it inserts cnt+1 false entries at the front;
    	// List.add(index, value) shifts existing entries right rather than replacing them.
    	for(i=0;i<=cnt;i++){
    		AudioPlay.add(i, false);
        }
    	// Inserting true at pos also shifts the entry that was at pos one place to the right.
    	AudioPlay.add(pos, true);
    }
    
    public void ResetAudioPlayState(int cnt){
    	
    	int i;
    	for(i=0;i<=cnt;i++){
    		AudioPlay.add(i, false);
        }
    }
    
    /**
     * Arrays are kept by reference and must all be indexed by the same row positions, each at
     * least as long as senderNames.
     */
    public void setData(String[] senderNames, 
                        String[] extraValues, 
                        Spanned[] messages, 
                        int[] avatarRepeating, 
                        String avatarColor, 
                        String[] msgTime, 
                        int[] spaceBetweenTwoClouds){
        
        this.senderNames = senderNames;
        this.extraValues = extraValues;
        this.messages = messages;
        this.avatarColor = avatarColor;
        this.avatarRepeating = avatarRepeating;
        this.spaceBetweenTwoClouds = spaceBetweenTwoClouds;
        this.msgTime = msgTime;
        int i;
        // Because of <=, this adds msgTime.length+1 false flags, one more than there are rows.
        for(i=0;i<=msgTime.length;i++){
        	AudioPlay.add(i, false);
        }
    }
    
    public int getCount() {
        return senderNames.length;
    }

    public Object getItem(int position) {
        
        // The list item is the sender name; getItemId simply reuses the position.
        return senderNames[position];
    }

    public long getItemId(int position) {
    
        return position;
    }
    
    public Integer getAudioDurationInSec(int position)
    {
    	 String Check = messages[position].toString();
         
    	 // Reads from just after "duration:" up to two characters before the end. If the text ends
    	 // in "duration:75" plus two more characters, sDur is "75". A non-numeric cut makes
    	 // Integer.valueOf throw NumberFormatException.
    	 String sDur = ""+Check.substring(Check.indexOf("duration:")+9, Check.length()-2);
    	 return Integer.valueOf(sDur);
    }
    public String getAudioDurationLikeString(int position)
    {
    	 String Check = messages[position].toString();
         
    	 String sDur = ""+Check.substring(Check.indexOf("duration:")+9, Check.length()-2);
    	 // Minutes and zero-padded seconds: 75 gives 75/60=1 and 75%60=15, so "1:15".
    	 return String.format("%d:%02d", (Integer.valueOf(sDur) / 60), Integer.valueOf(sDur) % 60);
    }
    
    public String getAudioInfo(int position)
    {
    	 // Returns the whole raw message text; getVideoInfo does the same, and callers parse it
    	 // themselves.
    	 return messages[position].toString();
    }
    
    public String getVideoInfo(int position)
    {
    	 return messages[position].toString();
    }
    
    /**
     * Views are recycled, so every branch below sets each visibility, background, margin and
     * layout rule it depends on. It clears opposing rules with addRule(rule, 0), or a reused row
     * would keep the previous row's styling.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        Typeface.createFromAsset(this.context.getAssets(), "Roboto-Medium.ttf");
        // Only this light face is applied in the method, to the time text at the end.
        Typeface tf1 = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Light.ttf");
        Typeface.createFromAsset(this.context.getAssets(), "Roboto-Regular.ttf");
        
        // First use of a row view: inflate once and cache the child lookups in a ViewHolder stored
        // as the view's tag, so reuse skips findViewById.
        if (convertView == null) {
            convertView =  mInflater.inflate(R.layout.list_chat_redizajn, null);
            holder = new ViewHolder();
            holder.mNameText = (TextView) convertView.findViewById(R.id.t_name);
            holder.mTimeText = (TextView) convertView.findViewById(R.id.t_time);
            holder.mMessageText = (EmojiconTextView) convertView.findViewById(R.id.t_text);
            holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.list_item_msg_text);
            holder.rlAvatar = (RelativeLayout) convertView.findViewById(R.id.chat_avatar_layout);
            holder.rlListItem = (RelativeLayout) convertView.findViewById(R.id.list_item);
            
            holder.mStarterOfConversation = (TextView) convertView.findViewById(R.id.t_starter_conversation);
            holder.mAvatarColor = (ImageView) convertView.findViewById(R.id.chat_profile_img);
            holder.mAvatarInicials = (TextView) convertView.findViewById(R.id.chat_profile_img_avatar_text);
            holder.mView = convertView.findViewById(R.id.chat_bubble_separator);
            
            holder.mImagePreview = (ImageView) convertView.findViewById(R.id.t_image_preview);
            holder.mPlay = (ImageView) convertView.findViewById(R.id.t_play);
            holder.mDuration = (TextView) convertView.findViewById(R.id.t_duration);
            
            holder.aPlay = (ImageView) convertView.findViewById(R.id.audio_play);
            holder.aDuration = (TextView) convertView.findViewById(R.id.audio_duration);
            
            convertView.setTag(holder);
           
        } else { 
            holder = (ViewHolder) convertView.getTag();
        }
        
        // BUBBLE ASSOCIATED DATA
        if (senderNames[position].equals("Me")) {
            
            // The "Me" test comes first, so an own message is never drawn as a separator even when
            // its avatarRepeating equals SEPARATOR. Own bubbles are right-aligned:
            // ALIGN_PARENT_LEFT is cleared before ALIGN_PARENT_RIGHT is set.
            holder.mStarterOfConversation.setText("me");
            holder.mTimeText.setVisibility(View.VISIBLE);
            holder.mMessageText.setTextColor(Color.parseColor("#000000"));
            
            RelativeLayout.LayoutParams rpParams = 
                    (android.widget.RelativeLayout.LayoutParams) holder.rlListItem.getLayoutParams();
            
            rpParams.setMargins(Math.round(utilityFunctions.convertDpToPixel(45)), 
                                1, 
                                Math.round(utilityFunctions.convertDpToPixel(5)), 
                                1);
            
            holder.rlListItem.setLayoutParams(rpParams);
            
            RelativeLayout.LayoutParams rpParams2 = 
                    (android.widget.RelativeLayout.LayoutParams) holder.rlItem.getLayoutParams();
            
            rpParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rpParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            
            // Code 0 gets the plain blue bubble with no right margin; any other code gets blue_2
            // with a 6dp right margin.
            if (avatarRepeating[position] == 0) {
                
                holder.rlItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue));
                rpParams2.setMargins(Math.round(utilityFunctions.convertDpToPixel(5)), 1, 0, 1);
            } else {
                holder.rlItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_2));
                rpParams2.setMargins(Math.round(utilityFunctions.convertDpToPixel(5)), 
                                     1, 
                                     Math.round(utilityFunctions.convertDpToPixel(6)), 
                                     1);
            }
            
            holder.rlItem.setLayoutParams(rpParams2);
            
        } else if (avatarRepeating[position] != utilityFunctions.SEPARATOR) { //i.e. from user
            
            // Another sender's bubble, mirrored: left-aligned, with a 46dp right margin leaving
            // room on that side.
            holder.mStarterOfConversation.setText("friend");
            
            holder.mTimeText.setVisibility(View.VISIBLE);
            holder.mMessageText.setTextColor(Color.parseColor("#000000"));
            
            RelativeLayout.LayoutParams rpParams = 
                    (android.widget.RelativeLayout.LayoutParams) holder.rlListItem.getLayoutParams();
            
            rpParams.setMargins(Math.round(utilityFunctions.convertDpToPixel(45)), 
                                1, 
                                Math.round(utilityFunctions.convertDpToPixel(5)), 
                                1);
            
            holder.rlListItem.setLayoutParams(rpParams);
            
            RelativeLayout.LayoutParams rpParams2 = 
                    (android.widget.RelativeLayout.LayoutParams) holder.rlItem.getLayoutParams();
            
            rpParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rpParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            
            // Code 1, the row that also shows the avatar, gets white; any other non-separator code
            // gets white_2 with an extra 6dp left margin.
            if (avatarRepeating[position] == 1) {
                
                holder.rlItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
                rpParams2.setMargins(0, 1, Math.round(utilityFunctions.convertDpToPixel(46)), 1);
            } else {
                holder.rlItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_2));
                rpParams2.setMargins(Math.round(utilityFunctions.convertDpToPixel(6)), 
                                     1, 
                                     Math.round(utilityFunctions.convertDpToPixel(46)), 
                                     1);
            }
            
            holder.rlItem.setLayoutParams(rpParams2);
            
        } else {
            
            // Separator row: both side alignments are cleared so CENTER_HORIZONTAL takes effect,
            // the time is hidden, the text turns grey and the outer margins drop to zero.
            holder.mStarterOfConversation.setText("separator");
            
            holder.mTimeText.setVisibility(View.GONE);
            holder.rlItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.date_01));
            RelativeLayout.LayoutParams rpParams2 = (android.widget.RelativeLayout.LayoutParams) holder.rlItem.getLayoutParams();
            
            rpParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rpParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rpParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            rpParams2.addRule(RelativeLayout.RIGHT_OF);
            rpParams2.addRule(RelativeLayout.ALIGN_BASELINE);
            
            holder.rlItem.setLayoutParams(rpParams2);
            
            holder.mMessageText.setTextColor(Color.parseColor("#70706e"));
            
            
            RelativeLayout.LayoutParams rpParams = (android.widget.RelativeLayout.LayoutParams) holder.rlListItem.getLayoutParams();
            rpParams.setMargins(0, 1, 0, 1);
            holder.rlListItem.setLayoutParams(rpParams);
            
        }
        
        // Only code 1 shows the avatar with the sender's initials; 0, the separator code and any
        // other value hide it.
        if (avatarRepeating[position] == 0) {
            
            holder.rlAvatar.setVisibility(View.GONE);
            
        } else if (avatarRepeating[position] == 1) {
            
            holder.rlAvatar.setVisibility(View.VISIBLE);
            
            setAvatarColorAndInicials(holder, utilityFunctions.getFirstLetters(senderNames[position]));
            
        } else {
            
            holder.rlAvatar.setVisibility(View.GONE);
            
        }
        
        holder.mNameText.setText(senderNames[position]);
        // Set before the attachment test; attachment branches then blank it or replace it, except
        // for an unrecognised attachment type.
        holder.mMessageText.setText(messages[position]);
        
        boolean thisIsAttach = false;
        String attach_type =null;
        
        // Only messages starting exactly with "[attachment" and holding a value after the second
        // colon are treated as attachments. Anything else is plain text, and all preview and audio
        // views are hidden.
        if(messages[position].toString().indexOf("[attachment")==0 && messages[position].toString().split(":").length > 2
                && !messages[position].toString().split(":")[2].isEmpty()){
        	
        	// Marks the row for the time-placement block further down, which positions the time
        	// differently per attachment type.
        	thisIsAttach = true;
        	
        	String attachment = messages[position].toString();
        	
        	// Splits on every colon. For "[attachment:image:/a/b.jpg]", index 1 is "image" and
        	// index 2 is "/a/b.jpg]". A value containing a colon is cut at that colon.
        	String [] separated = attachment.split(":");
        	
    		String val2 = separated[2];
    		
        	attach_type = separated[1];
        	
    		// Drops the last character of the third field, the closing bracket in "/a/b.jpg]",
    		// leaving "/a/b.jpg".
    		String attach_val = val2.substring(0, val2.length() - 1);

    		if (attach_type.toLowerCase().equals("image")){
    			// Image: the path is loaded from the server address plus the value into the
    			// preview, and all video and audio controls are hidden.
    			holder.mMessageText.setText("");
    			
    			holder.mImagePreview.setVisibility(View.VISIBLE);
    			holder.mPlay.setVisibility(View.GONE);
    			holder.mDuration.setVisibility(View.GONE);
    			
    			holder.aDuration.setVisibility(View.GONE);
    			holder.aPlay.setVisibility(View.GONE);
    			
    			ImageLoader.getInstance().displayImage(WintuData.SERVER_ADDRESS + attach_val, holder.mImagePreview, UtilityFunctions.defaultOptions);
    			
    		}
    		else if (attach_type.toLowerCase().equals("video")){
    			// Video text carries its own fields: the preview path runs from after "preview:"
    			// to two characters before the end, and the duration from after "duration:" up to
    			// ";preview". So duration must come before preview in the text.
    			holder.mMessageText.setText("");
    			
    			//video
        		
        		String Check = messages[position].toString();
                
        		String sPre= Check.substring(Check.indexOf("preview:")+8, Check.length()-2);
            	String sDur = Check.substring(Check.indexOf("duration:")+9, Check.indexOf(";preview"));
            	// Same minutes:seconds format as the audio getters, for example 130 seconds gives
            	// "2:10".
            	String sec = String.format("%d:%02d", (Integer.valueOf(sDur)/60), Integer.valueOf(sDur) % 60);
        		
        		holder.mDuration.setText(sec);
            	
    			
    			holder.mImagePreview.setVisibility(View.VISIBLE);
    			
    			ImageLoader.getInstance().displayImage(WintuData.SERVER_ADDRESS + sPre, holder.mImagePreview, UtilityFunctions.defaultOptions);
    			
    			holder.mPlay.setVisibility(View.VISIBLE);
    			holder.mDuration.setVisibility(View.VISIBLE);
    			
    			holder.aDuration.setVisibility(View.GONE);
    			holder.aPlay.setVisibility(View.GONE);
    		}
    		else if (attach_type.toLowerCase().equals("audio")){
    			// Audio: the duration is cut like getAudioDurationInSec. A true flag at this
    			// position shows the stop icon and WintuData.AUDIO_PLAY_TIME instead of the
    			// length; a false flag shows the play icon and the length.
    			holder.mMessageText.setText("");
    			
    			String Check = messages[position].toString();

    			String sDur = ""+Check.substring(Check.indexOf("duration:")+9, Check.length()-2);
    			
    			String sec = String.format("%d:%02d", (Integer.valueOf(sDur) / 60), Integer.valueOf(sDur) % 60);
    			
    			if(AudioPlay.get(position)){
    				holder.aPlay.setImageResource(R.drawable.audio_stop);
    				holder.aDuration.setText(WintuData.AUDIO_PLAY_TIME);
    			}
    			else
    			{
    				holder.aPlay.setImageResource(R.drawable.audio_play);
    				holder.aDuration.setText(""+sec);
    			}
    			
    				
    			
    			holder.aPlay.setVisibility(View.VISIBLE);
    			holder.aDuration.setVisibility(View.VISIBLE);
    			
    			holder.mPlay.setVisibility(View.GONE);
    			holder.mDuration.setVisibility(View.GONE);
    			holder.mImagePreview.setVisibility(View.GONE);
    			
    			
    		}else if (attach_type.toLowerCase().equals("contact")){
    			
    			// Contact: the attachment value itself becomes the bubble text, and every media
    			// control is hidden.
    			holder.mMessageText.setText("");
        		holder.mMessageText.setText(attach_val);

    			
    			holder.mImagePreview.setVisibility(View.GONE);
    			
    			holder.mPlay.setVisibility(View.GONE);
    			holder.mDuration.setVisibility(View.GONE);
    			
    			
    			
    			holder.aDuration.setVisibility(View.GONE);
    			holder.aPlay.setVisibility(View.GONE);
    		}else if (attach_type.toLowerCase().equals("location")){
    			
    			
    			// Location value is "lat,lng". Without a comma, separateds[1] throws
    			// ArrayIndexOutOfBoundsException.
    			String[] separateds = attach_val.split(",");
    			
    			String lat = separateds[0];
        		String lng = separateds[1];
    			
        		// Builds a Google Static Maps image URL centred on the point at zoom 17 and
        		// 400x400 pixels, loaded into the same preview view as images.
        		String map_path = "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=17&size=400x400&key=YOUR_API_KEY";
        		
    			holder.mMessageText.setText("");
    			
    			holder.mImagePreview.setVisibility(View.VISIBLE);
    			holder.mPlay.setVisibility(View.GONE);
    			holder.mDuration.setVisibility(View.GONE);
    			
    			holder.aDuration.setVisibility(View.GONE);
    			holder.aPlay.setVisibility(View.GONE);
    			
    			ImageLoader.getInstance().displayImage(map_path, holder.mImagePreview, UtilityFunctions.defaultOptions);
    			
    		}
    		
    		
        	
        }else{
        	// Plain text: every media control is hidden, since a recycled row may have shown one.
        	holder.mImagePreview.setVisibility(View.GONE);
        	holder.mPlay.setVisibility(View.GONE);
        	holder.mDuration.setVisibility(View.GONE);
        	
        	holder.aDuration.setVisibility(View.GONE);
			holder.aPlay.setVisibility(View.GONE);
        }
        
        if(thisIsAttach){
        	// For media attachments the time sits below the preview, or below the audio duration,
        	// aligned to its right edge. RIGHT_OF is cleared first because the short-text layout
        	// below sets it.
        	if (attach_type.toLowerCase().equals("image"))
	        {
            
        	RelativeLayout.LayoutParams rpTimeParams = 
                    (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
            rpTimeParams.addRule(RelativeLayout.RIGHT_OF, 0);
           
            
            rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.t_image_preview);
            
            // ALIGN_END is a layout rule only from API level 17, so older devices rely on
            // ALIGN_RIGHT alone.
            if(android.os.Build.VERSION.SDK_INT >= 17){
            	rpTimeParams.addRule(RelativeLayout.ALIGN_END, R.id.t_image_preview);
            }
            
            rpTimeParams.addRule(RelativeLayout.BELOW, R.id.t_image_preview);
            
            rpTimeParams.setMargins(0, 0, 0, 0);
            holder.mTimeText.setLayoutParams(rpTimeParams);
	        }
        	else if (attach_type.toLowerCase().equals("contact")){
        		RelativeLayout.LayoutParams rpTimeParams = 
                        (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
                rpTimeParams.addRule(RelativeLayout.RIGHT_OF, 0);
               
                
                // Contact rows show text, so the time goes below the text view with a small
                // negative top margin pulling it up.
                rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.t_text);
                
                if(android.os.Build.VERSION.SDK_INT >= 17){
                	rpTimeParams.addRule(RelativeLayout.ALIGN_END, R.id.t_text);
                }
                
                rpTimeParams.addRule(RelativeLayout.BELOW, R.id.t_text);
                
                rpTimeParams.setMargins(0, Math.round(-utilityFunctions.convertDpToPixel(5)), 0, 0);
                holder.mTimeText.setLayoutParams(rpTimeParams);
        	}
        	else if (attach_type.toLowerCase().equals("audio")){
        		RelativeLayout.LayoutParams rpTimeParams = 
                        (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
                rpTimeParams.addRule(RelativeLayout.RIGHT_OF, 0);
               
                
                rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.audio_duration);
                
                if(android.os.Build.VERSION.SDK_INT >= 17){
                	rpTimeParams.addRule(RelativeLayout.ALIGN_END, R.id.audio_duration);
                }
                
                rpTimeParams.addRule(RelativeLayout.BELOW, R.id.audio_duration);
                
                // The 240 left margin is raw pixels, not converted from dp, and the top margin is
                // the negation of convertDpToPixel(-15).
                rpTimeParams.setMargins(240, Math.round(-utilityFunctions.convertDpToPixel(-15)), 0, 0);
                holder.mTimeText.setLayoutParams(rpTimeParams);
        	}
        	else if (attach_type.toLowerCase().equals("video")){
            
            	RelativeLayout.LayoutParams rpTimeParams = 
                        (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
                rpTimeParams.addRule(RelativeLayout.RIGHT_OF, 0);
               
                
                rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.t_image_preview);
                
                if(android.os.Build.VERSION.SDK_INT >= 17){
                	rpTimeParams.addRule(RelativeLayout.ALIGN_END, R.id.t_image_preview);
                }
                
                rpTimeParams.addRule(RelativeLayout.BELOW, R.id.t_image_preview);
                
                rpTimeParams.setMargins(0, 0, 0, 0);
                holder.mTimeText.setLayoutParams(rpTimeParams);
    		}
        	else if (attach_type.toLowerCase().equals("location")){
                
            	RelativeLayout.LayoutParams rpTimeParams = 
                        (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
                rpTimeParams.addRule(RelativeLayout.RIGHT_OF, 0);
               
                
                rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.t_image_preview);
                
                if(android.os.Build.VERSION.SDK_INT >= 17){
                	rpTimeParams.addRule(RelativeLayout.ALIGN_END, R.id.t_image_preview);
                }
                
                rpTimeParams.addRule(RelativeLayout.BELOW, R.id.t_image_preview);
                
                rpTimeParams.setMargins(0, 0, 0, 0);
                holder.mTimeText.setLayoutParams(rpTimeParams);
    		}
        	
        	
        }else if (holder.mMessageText.getText().toString().length() >= 25) {
        	
        	// Text of 25 or more characters, counted on the text just set, puts the time below the
        	// bubble text, right-aligned with it.
        	RelativeLayout.LayoutParams rpTimeParams = 
                    (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
            rpTimeParams.addRule(RelativeLayout.RIGHT_OF, 0);
           
            
            rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.t_text);
            
            if(android.os.Build.VERSION.SDK_INT >= 17){
            	rpTimeParams.addRule(RelativeLayout.ALIGN_END, R.id.t_text);
            }
            
            rpTimeParams.addRule(RelativeLayout.BELOW, R.id.t_text);
            
            rpTimeParams.setMargins(0, Math.round(-utilityFunctions.convertDpToPixel(5)), 0, 0);
            holder.mTimeText.setLayoutParams(rpTimeParams);
            
        } else {
            
            // Short text puts the time beside the text, so the below and right-edge rules left by
            // a recycled row are cleared first.
            RelativeLayout.LayoutParams rpTimeParams =
                    (android.widget.RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
            
            rpTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            
            if(android.os.Build.VERSION.SDK_INT >= 17){
            	rpTimeParams.addRule(RelativeLayout.ALIGN_END, 0);
            }
            
            rpTimeParams.addRule(RelativeLayout.BELOW, 0);
            rpTimeParams.addRule(RelativeLayout.RIGHT_OF, R.id.t_text);
            
            // The 7dp top margin lowers the side-placed time within the bubble.
            rpTimeParams.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(7)), 0, 0);
            
            holder.mTimeText.setLayoutParams(rpTimeParams);
        }
        
        holder.mTimeText.setText(this.msgTime[position]);
        holder.mTimeText.setTypeface(tf1);
        // Runs last, after all bubble styling, to set the gap view height for this row.
        setSpaceBetweenTwoClouds(holder, position);
        
        return convertView;
    }
    
    /**
     * Sizes the gap view above a bubble from spaceBetweenTwoClouds. Any code other than 0, 1 or 2
     * leaves the height the reused view already had.
     */
    private void setSpaceBetweenTwoClouds(ViewHolder holder, int position) {
        
        RelativeLayout.LayoutParams lParam = (android.widget.RelativeLayout.LayoutParams) holder.mView.getLayoutParams();
        
        if (spaceBetweenTwoClouds[position] == 0) {
            
            lParam.height = this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_separator_no_height);
            
        } else if (spaceBetweenTwoClouds[position] == 1) {
    
            lParam.height = this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_separator_small_height);
            
        } else if (spaceBetweenTwoClouds[position] == 2){
            
            // Code 2 at position 0 gets no gap, so the list does not open with an empty band.
            if (position == 0) // handling the first separator
            {
                lParam.height = this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_separator_no_height);
            } else {
                lParam.height = this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_separator_large_height);
            }
        }
        holder.mView.setLayoutParams(lParam);
        
    }

    /**
     * Colours are matched after trim and lowercasing, so " #01BBD4" selects the first drawable.
     * The initials text is set last in every case.
     */
    private void setAvatarColorAndInicials(ViewHolder holder, String str) {
        
        holder.mAvatarInicials.setTextColor(Color.parseColor("#FFFFFF"));
        
        if (this.avatarColor.trim().toLowerCase().equals("#01bbd4")) {
            holder.mAvatarColor.setImageResource(R.drawable.avatar_color1);
        } else if (this.avatarColor.trim().toLowerCase().equals("#9d27b1")) {
            holder.mAvatarColor.setImageResource(R.drawable.avatar_color2);
        } else if (this.avatarColor.trim().toLowerCase().equals("#eb1e63")) {
            holder.mAvatarColor.setImageResource(R.drawable.avatar_color3);
        } else if (this.avatarColor.trim().toLowerCase().equals("#f7921e")) {
            holder.mAvatarColor.setImageResource(R.drawable.avatar_color4);
        } else {
            // avatarColor holds the name of a stored avatar image file
            try
            {
                // Opens the file from the app's private storage. After decoding, the bitmap is
                // passed to ProfileActivity.getRoundBitmap with 40, and the initials are made
                // transparent so only the image shows.
                FileInputStream fis = context.openFileInput(this.avatarColor);
                Bitmap avatar = BitmapFactory.decodeStream(fis);
                fis.close();
                holder.mAvatarColor.setImageBitmap(ProfileActivity.getRoundBitmap(avatar,40));

                holder.mAvatarInicials.setTextColor(Color.TRANSPARENT);

            }
            catch (IOException e)
            {
                // On failure the avatar image is not changed and the initials stay white on
                // whatever the reused view showed.
                e.printStackTrace();
            }
        }
        
        holder.mAvatarInicials.setText(str);
        
    }
    
    /**
     * Cached child views of one row, stored as the row's tag.
     */
    static class ViewHolder {
        
        TextView mNameText;
        TextView mTimeText;
        EmojiconTextView mMessageText;
        RelativeLayout rlItem;
        RelativeLayout rlListItem;
        RelativeLayout rlAvatar;
        TextView mStarterOfConversation;
        ImageView mAvatarColor;
        TextView mAvatarInicials;
        View mView;
        
        
        ImageView mImagePreview;
        ImageView mPlay;
        TextView mDuration;
        
        ImageView aPlay;
        TextView aDuration;
    }
}
