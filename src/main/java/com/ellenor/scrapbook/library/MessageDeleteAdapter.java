/*
 * Backs a list of chat messages from which the user picks ones to delete. setData stores parallel
 * arrays that share a row index, and getView styles each row as an own message, a friend's message
 * or a date separator from senderNames and avatarRepeating. Text of the form
 * [attachment:type:value] is replaced by an image preview, a video thumbnail with duration, an
 * audio duration, contact text or a map image. Ticks live in isChecked, which setData resets and
 * the check methods change. getView reads a tick only when it binds a row, so a change shows once
 * the list redraws.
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

public class MessageDeleteAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private UtilityFunctions utilityFunctions;

	/**
	 * Per-row style code. For "Me" rows, 0 picks the blue bubble and anything else picks blue_2.
	 * For other rows, UtilityFunctions.SEPARATOR marks a date separator, 1 picks the white bubble
	 * and shows the avatar, and anything else picks white_2. The count methods also use it to skip
	 * separators.
	 */
	private int[] avatarRepeating;
	/**
	 * Shared by every row with an avatar. One of four hex colours picks a built-in drawable. Any
	 * other value is used as the name of an app-private file that holds the avatar image.
	 */
	private String avatarColor;
	private String[] senderNames;
	private String[] msgDateTime;
	private Spanned[] messages;
	private String[] msgId;
	private String[] msgTime;
	/**
	 * Per-row gap code above the bubble: 0 gives no gap, 1 a small gap and 2 a large one.
	 */
	private int[] spaceBetweenTwoClouds;
	/**
	 * One tick per row, same length as senderNames. Separator rows can hold true, so the counters
	 * filter them out.
	 */
	private boolean[] isChecked;
	private Context context;

	public MessageDeleteAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		utilityFunctions = new UtilityFunctions();
	}

	/**
	 * Must run before the adapter is attached, since getCount reads senderNames.length. Every array must
	 * be at least as long as senderNames. Each call starts a fresh selection with every row unchecked.
	 */
	public void setData(String[] senderNames, String[] msgDateTime, Spanned[] messages,
			int[] avatarRepeating, String avatarColor, String[] msgTime,
			int[] spaceBetweenTwoClouds, String[] messageId) {
		this.senderNames = senderNames;
		this.msgDateTime = msgDateTime;
		this.messages = messages;
		this.avatarColor = avatarColor;
		this.avatarRepeating = avatarRepeating;
		this.spaceBetweenTwoClouds = spaceBetweenTwoClouds;
		this.msgId = messageId;
		this.msgTime = msgTime;
		this.isChecked = new boolean[senderNames.length];

		for (int i = 0; i < isChecked.length; i++) {
			isChecked[i] = false;
		}
	}

	@Override
	public int getCount() {
		// Throws if setData has not run yet, because senderNames is still null.
		return senderNames.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the sender name, not the message.
		return senderNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the child views of an inflated row in its tag, so a recycled row skips findViewById.
	 * Every property set in getView must be set again on each bind, or a recycled row keeps the
	 * previous row's value.
	 */
	static class ViewHolder {
		TextView mNameText;
		TextView mTimeText;
		EmojiconTextView mMessageText;
		TextView mStarterOfConversation;
		RelativeLayout rlAvatar;
		RelativeLayout rlListItem;
		RelativeLayout rlItem;
		ImageView mAvatarColor;
		TextView mAvatarInicials;
		View mView;
		ImageView mImagePreview;
		ImageView mPlay;
		TextView mDuration;
		ImageView aPlay;
		TextView aDuration;

		ImageView mCheckBoxDeleted;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// All three typefaces are loaded from assets on every bind.
		Typeface robotoMedium = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Medium.ttf");
		Typeface robotoLight = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Light.ttf");
		Typeface robotoRegular = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Regular.ttf");

		final ViewHolder holder;
		View view = convertView;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.listitem_delete_messages, null);
			holder = new ViewHolder();
			holder.mNameText = (TextView) view.findViewById(R.id.t_name);
			holder.mTimeText = (TextView) view.findViewById(R.id.t_time);
			holder.mMessageText = (EmojiconTextView) view
					.findViewById(R.id.t_text);
			holder.rlItem = (RelativeLayout) view
					.findViewById(R.id.list_item_msg_text);
			holder.rlAvatar = (RelativeLayout) view
					.findViewById(R.id.chat_avatar_layout);
			holder.rlListItem = (RelativeLayout) view
					.findViewById(R.id.list_item);
			holder.mStarterOfConversation = (TextView) view
					.findViewById(R.id.t_starter_conversation);
			holder.mAvatarColor = (ImageView) view
					.findViewById(R.id.chat_profile_img);
			holder.mAvatarInicials = (TextView) view
					.findViewById(R.id.chat_profile_img_avatar_text);
			holder.mView = view.findViewById(R.id.chat_bubble_separator);
			holder.mCheckBoxDeleted = (ImageView) view
					.findViewById(R.id.chkbox_del_message);
			
			holder.mImagePreview = (ImageView) view.findViewById(R.id.t_image_preview);
			holder.mPlay = (ImageView) view.findViewById(R.id.t_play);
			holder.mDuration = (TextView) view.findViewById(R.id.t_duration);
			holder.aPlay = (ImageView) view.findViewById(R.id.audio_play);
			holder.aDuration = (TextView) view
					.findViewById(R.id.audio_duration);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Setting receive style
		if (senderNames[position].equals("Me")) {

			// The match against "Me" is exact and case-sensitive, so "me" is styled as a friend's
			// row.
			holder.mStarterOfConversation.setText("me");
			// Display time & checkbox
			holder.mTimeText.setVisibility(View.VISIBLE);
			holder.mCheckBoxDeleted.setVisibility(View.VISIBLE);
			// Style message text
			holder.mMessageText.setTextColor(Color.parseColor("#000000"));

			RelativeLayout.LayoutParams mainRlParams = (RelativeLayout.LayoutParams) holder.rlListItem
					.getLayoutParams();
			// Indents the whole row by 35dp on the left; the top and bottom margins are 1 raw
			// pixel.
			mainRlParams.setMargins(
					Math.round(utilityFunctions.convertDpToPixel(35)), 1, 0, 1);
			holder.rlListItem.setLayoutParams(mainRlParams);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rlItem
					.getLayoutParams();
			// Passing 0 removes the left alignment a recycled friend row may have set. Without
			// that, left and right alignment would both hold and stretch the bubble.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// Setting receive style according to the
			// time the message was send
			if (this.avatarRepeating[position] == 0) {

				holder.rlItem.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.blue));
				layoutParams.setMargins(
						Math.round(utilityFunctions.convertDpToPixel(5)), 1,
						Math.round(utilityFunctions.convertDpToPixel(43)), 1);

			} else {

				holder.rlItem.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.blue_2));
				layoutParams.setMargins(
						Math.round(utilityFunctions.convertDpToPixel(5)), 1,
						Math.round(utilityFunctions.convertDpToPixel(46)), 1);
			}

			holder.rlItem.setLayoutParams(layoutParams);

		} else {

			// See there was the same receive in previous messages
			if (this.avatarRepeating[position] != utilityFunctions.SEPARATOR) {

				holder.mStarterOfConversation.setText("friend");
				// Display time & checkbox
				holder.mTimeText.setVisibility(View.VISIBLE);
				holder.mCheckBoxDeleted.setVisibility(View.VISIBLE);
				// Style message text
				holder.mMessageText.setTextColor(Color.parseColor("#000000"));

				RelativeLayout.LayoutParams mainRlParams = (RelativeLayout.LayoutParams) holder.rlListItem
						.getLayoutParams();
				mainRlParams.setMargins(
						Math.round(utilityFunctions.convertDpToPixel(35)), 1, 0,
						1);
				holder.rlListItem.setLayoutParams(mainRlParams);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rlItem
						.getLayoutParams();
				// Mirror of the "Me" branch: the right alignment left by a recycled own row is
				// cleared, then the bubble is pinned left.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				// Setting style for sent details
				if (this.avatarRepeating[position] == 1) {

					holder.rlItem.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.white));
					layoutParams
							.setMargins(0, 1, Math.round(utilityFunctions
									.convertDpToPixel(46)), 1);
				} else {

					holder.rlItem.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.white_2));
					layoutParams.setMargins(Math.round(utilityFunctions
							.convertDpToPixel(6)), 1, Math
							.round(utilityFunctions.convertDpToPixel(46)), 1);
				}

				holder.rlItem.setLayoutParams(layoutParams);

			} else { // Style for separator

				// Separators hide their time and checkbox, so they cannot be ticked from the row.
				holder.mStarterOfConversation.setText("separator");
				holder.mTimeText.setVisibility(View.GONE);
				holder.mCheckBoxDeleted.setVisibility(View.GONE);
				holder.rlItem.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.date_01));

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rlItem
						.getLayoutParams();
				// Both side alignments are cleared before centring, because a recycled message row
				// may still hold one of them.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.RIGHT_OF);
				layoutParams.addRule(RelativeLayout.ALIGN_BASELINE);

				holder.rlItem.setLayoutParams(layoutParams);
				holder.mMessageText.setTextColor(Color.parseColor("#70706e"));

				RelativeLayout.LayoutParams mainRlParams = (RelativeLayout.LayoutParams) holder.rlListItem
						.getLayoutParams();
				// The separator drops the 35dp indent so it can centre across the full width.
				mainRlParams.setMargins(0, 1, 0, 1);
				holder.rlListItem.setLayoutParams(mainRlParams);
			}
		}

		// Display avatar
		if (avatarRepeating[position] == 0) {

			holder.rlAvatar.setVisibility(View.GONE);

		} else if (avatarRepeating[position] == 1) {

			holder.rlAvatar.setVisibility(View.VISIBLE);
			setAvatarColorAndInicials(holder,
					utilityFunctions.getFirstLetters(senderNames[position]));

		} else {

			holder.rlAvatar.setVisibility(View.GONE);
		}

		// The name is set on every row, separators included.
		holder.mNameText.setText(senderNames[position]);
		holder.mMessageText.setText(messages[position]);
		
		boolean hasAttachment = false;
		String type = null;
		// Attachments are recognised only when the text starts with "[attachment" and holds a value
		// after the second colon. They take the form [attachment:type:value].
		if(messages[position].toString().indexOf("[attachment") == 0 && messages[position].toString().split(":").length > 2
				&& !messages[position].toString().split(":")[2].isEmpty()){

			hasAttachment = true;
			//[attachment:type:value]
			String[] pieces = messages[position].toString().split(":");
			// Example: "[attachment:image:/u/a.jpg]" splits into "[attachment", "image" and
			// "/u/a.jpg]". The type is "image", and the next line drops the trailing "]" to give
			// "/u/a.jpg". A value that itself holds a colon is cut at that colon.
			type = pieces[1];
			String value = pieces[2].substring(0, pieces[2].length() - 1);
			// The type match ignores case, so "Image" and "IMAGE" also show a preview.
			if(type.toLowerCase().equals("image")){
				holder.mMessageText.setText("");

				holder.mImagePreview.setVisibility(View.VISIBLE);
				holder.mPlay.setVisibility(View.GONE);
				holder.mDuration.setVisibility(View.GONE);
				holder.aDuration.setVisibility(View.GONE);
				holder.aPlay.setVisibility(View.GONE);
				// The relative path from the message is appended to WintuData.SERVER_ADDRESS.
				String imageUrl = WintuData.SERVER_ADDRESS + value;
				ImageLoader.getInstance().displayImage(
						imageUrl, holder.mImagePreview, UtilityFunctions.defaultOptions);
			}else if(type.toLowerCase().equals("video")){
				holder.mMessageText.setText("");
				String attachmentTextCode = messages[position].toString();
				// The preview path runs from just after "preview:" to two characters before the
				// end of the text.
				String preview = attachmentTextCode.substring(attachmentTextCode.indexOf("preview:") + 8, attachmentTextCode.length() - 2);
				// The duration is the text between "duration:" and ";preview", in seconds. For 125
				// it shows "2:05". Text that is not a number makes Integer.valueOf throw
				// NumberFormatException, which nothing here catches.
				int duration = Integer.valueOf(attachmentTextCode.substring(attachmentTextCode.indexOf("duration:") + 9, attachmentTextCode.indexOf(";preview")));
				int minutes = duration / 60;
				int seconds = duration % 60;
				String durationText = String.format("%d:%02d", minutes, seconds);
				holder.mDuration.setText(durationText);
				holder.mImagePreview.setVisibility(View.VISIBLE);
				String videoPreview = WintuData.SERVER_ADDRESS + preview;
				ImageLoader.getInstance().displayImage(
						videoPreview, holder.mImagePreview, UtilityFunctions.defaultOptions);
				holder.mPlay.setVisibility(View.VISIBLE);
				holder.mDuration.setVisibility(View.VISIBLE);
				holder.aPlay.setVisibility(View.GONE);
				holder.aDuration.setVisibility(View.GONE);
			}else if(type.toLowerCase().equals("audio")){
				holder.mMessageText.setText("");
				String attachmentTextCode = messages[position].toString();
				// For audio the duration runs to two characters before the end. For example, 65
				// seconds gives 1 minute and 5 seconds, shown as "1:05".
				int duration = Integer.valueOf(attachmentTextCode.substring(attachmentTextCode.indexOf("duration:") + 9, attachmentTextCode.length() - 2));
				int minutes = duration / 60;
				int seconds = duration % 60;
				String durationText = String.format("%d:%02d", minutes, seconds);
				holder.aDuration.setText(durationText);
				holder.aPlay.setVisibility(View.VISIBLE);
				holder.aDuration.setVisibility(View.VISIBLE);
				holder.mPlay.setVisibility(View.GONE);
				holder.mDuration.setVisibility(View.GONE);
				holder.mImagePreview.setVisibility(View.GONE);
			}else if(type.toLowerCase().equals("contact")){
				holder.mMessageText.setText("");
				// The contact value is shown as plain text in place of the bracketed code.
				holder.mMessageText.setText(value);
				holder.mImagePreview.setVisibility(View.GONE);
				holder.mPlay.setVisibility(View.GONE);
				holder.mDuration.setVisibility(View.GONE);
				holder.aPlay.setVisibility(View.GONE);
				holder.aDuration.setVisibility(View.GONE);
			}else if(type.toLowerCase().equals("location")){
				// The value is split at the comma into latitude and longitude, for example
				// "45.1,19.8". A value without a comma makes latlng[1] throw.
				String[] latlng = value.split(",");
				String mapsUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + latlng[0] + "," + latlng[1] + "&zoom=17&size=400x400&key=YOUR_API_KEY";
				holder.mMessageText.setText("");
				holder.mImagePreview.setVisibility(View.VISIBLE);
				holder.mPlay.setVisibility(View.GONE);
				holder.mDuration.setVisibility(View.GONE);
				holder.aDuration.setVisibility(View.GONE);
				holder.aPlay.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(
						mapsUrl, holder.mImagePreview, UtilityFunctions.defaultOptions);
			}
			
		}else{
			// Plain text rows hide every media view, since a recycled attachment row may have
			// shown them.
			holder.mImagePreview.setVisibility(View.GONE);
			holder.mPlay.setVisibility(View.GONE);
			holder.mDuration.setVisibility(View.GONE);
			holder.aPlay.setVisibility(View.GONE);
			holder.aDuration.setVisibility(View.GONE);
			
		}
		
		
		// The time label is placed after the content is chosen, because its anchor depends on
		// which view is visible.
		if(hasAttachment){
			if(type.toLowerCase().equals("image")){
				RelativeLayout.LayoutParams timetextLayoutParams = (RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
				timetextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				timetextLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,  R.id.t_image_preview);
				
				// ALIGN_END only exists from API 17, so older devices rely on ALIGN_RIGHT alone.
				if(Build.VERSION.SDK_INT >= 17){
					timetextLayoutParams.addRule(RelativeLayout.ALIGN_END,  R.id.t_image_preview);
				}
				
				timetextLayoutParams
						.addRule(RelativeLayout.BELOW,
								R.id.t_image_preview);
				timetextLayoutParams.setMargins(0,
						0, 0, 0);

				holder.mTimeText.setLayoutParams(timetextLayoutParams);
			}else if(type.toLowerCase().equals("contact")){
				RelativeLayout.LayoutParams timetextLayoutParams = (RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
				timetextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				timetextLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,  R.id.t_text);
				
				if(Build.VERSION.SDK_INT >= 17){
					timetextLayoutParams.addRule(RelativeLayout.ALIGN_END,  R.id.t_text);
				}
				
				timetextLayoutParams
						.addRule(RelativeLayout.BELOW,
								R.id.t_text);
				// Pulls the time 5dp up under the contact text.
				timetextLayoutParams.setMargins(0,
						Math.round(-utilityFunctions
								.convertDpToPixel(5)), 0, 0);

				holder.mTimeText.setLayoutParams(timetextLayoutParams);
			}else if(type.toLowerCase().equals("video")){
				RelativeLayout.LayoutParams timetextLayoutParams = (RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
				timetextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				timetextLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,  R.id.t_image_preview);
				
				if(Build.VERSION.SDK_INT >= 17){
					timetextLayoutParams.addRule(RelativeLayout.ALIGN_END,  R.id.t_image_preview);
				}
				
				timetextLayoutParams
						.addRule(RelativeLayout.BELOW,
								R.id.t_image_preview);
				timetextLayoutParams.setMargins(0,
						0, 0, 0);

				holder.mTimeText.setLayoutParams(timetextLayoutParams);
			}else if(type.toLowerCase().equals("audio")){
				RelativeLayout.LayoutParams timetextLayoutParams = (RelativeLayout.LayoutParams) holder.mTimeText.getLayoutParams();
				timetextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				timetextLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,  R.id.audio_duration);
				
				if(Build.VERSION.SDK_INT >= 17){
					timetextLayoutParams.addRule(RelativeLayout.ALIGN_END,  R.id.audio_duration);
				}
				
				timetextLayoutParams
						.addRule(RelativeLayout.BELOW,
								R.id.audio_duration);
				// The 240 left margin is in raw pixels, not dp. The double negative gives a top
				// margin of plus 15dp in pixels.
				timetextLayoutParams.setMargins(240,
						Math.round(-utilityFunctions
								.convertDpToPixel(-15)), 0, 0);

				holder.mTimeText.setLayoutParams(timetextLayoutParams);
			}
		}else{
			// Positioning time under text if the text is long
			if (holder.mMessageText.getText().toString().length() >= 25) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mTimeText
						.getLayoutParams();
				layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
						R.id.t_text);
				if (Build.VERSION.SDK_INT >= 17) {
					layoutParams.addRule(RelativeLayout.ALIGN_END,
							R.id.t_text);
				}
				layoutParams
						.addRule(RelativeLayout.BELOW,
								R.id.t_text);
				layoutParams.setMargins(0,
						Math.round(-utilityFunctions
								.convertDpToPixel(5)), 0, 0);

				holder.mTimeText.setLayoutParams(layoutParams);

			} else {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mTimeText
						.getLayoutParams();
				// The three rules the long-text layout adds are removed here, because a recycled
				// row may still hold them alongside RIGHT_OF.
				layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				if (Build.VERSION.SDK_INT >= 17) {
					layoutParams.addRule(RelativeLayout.ALIGN_END, 0);
				}
				layoutParams.addRule(RelativeLayout.BELOW, 0);
				layoutParams.addRule(RelativeLayout.RIGHT_OF,
						R.id.t_text);
				layoutParams.setMargins(0,
						Math.round(utilityFunctions.convertDpToPixel(7)),
						0, 0);

				holder.mTimeText.setLayoutParams(layoutParams);
			}
		}
		holder.mTimeText.setText(msgTime[position]);
		holder.mTimeText.setTypeface(robotoLight);

		setSpaceBetweenTwoClouds(holder, position);
		setCheckBoxState(holder, position);

		return view;
	}

	/**
	 * The two drawables stand for ticked and unticked. Only isChecked decides which one shows.
	 */
	private void setCheckBoxState(ViewHolder holder, int position) {

		if (isChecked[position]) {

			holder.mCheckBoxDeleted.setImageResource(R.drawable.chk_box);

		} else {
			holder.mCheckBoxDeleted.setImageResource(R.drawable.chk_box_prazan);
		}
	}

	/**
	 * Sets the separator view's height from the row's gap code. A code other than 0, 1 or 2 leaves
	 * the height the recycled view already had.
	 */
	private void setSpaceBetweenTwoClouds(final ViewHolder holder, int position) {

		// Changing layout params
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mView
				.getLayoutParams();

		// Setting no space between two messages
		if (spaceBetweenTwoClouds[position] == 0) {
			layoutParams
					.height = context
					.getResources()
					.getDimensionPixelSize(
							R.dimen.chat_bubble_separator_no_height);
			// Setting small space between two messages
		} else if (spaceBetweenTwoClouds[position] == 1) {
			layoutParams.height = context.getResources()
					.getDimensionPixelSize(
							R.dimen.chat_bubble_separator_small_height);
			// Setting large space between two messages
		} else if (spaceBetweenTwoClouds[position] == 2) {
			// If it is first message there is no space
			// between two messages
			if (position == 0) {
				layoutParams
						.height = context
						.getResources()
						.getDimensionPixelSize(
								R.dimen.chat_bubble_separator_no_height);
				// Setting large space between two messages
			} else {
				layoutParams.height = context.getResources()
						.getDimensionPixelSize(
								R.dimen.chat_bubble_separator_large_height);
			}
		}

		holder.mView.setLayoutParams(layoutParams);
	}

	private void setAvatarColorAndInicials(ViewHolder holder,
			String avatarInicials) {

		holder.mAvatarInicials.setTextColor(Color.parseColor("#FFFFFF"));

		// The colour is trimmed and lower-cased before comparing, so " #01BBD4" still picks
		// avatar_color1.
		if (avatarColor.trim().toLowerCase().equals("#01bbd4")) {

			holder.mAvatarColor.setImageResource(R.drawable.avatar_color1);

		} else if (avatarColor.trim().toLowerCase().equals("#9d27b1")) {

			holder.mAvatarColor.setImageResource(R.drawable.avatar_color2);

		} else if (avatarColor.trim().toLowerCase().equals("#eb1e63")) {

			holder.mAvatarColor.setImageResource(R.drawable.avatar_color3);

		} else if (avatarColor.trim().toLowerCase().equals("#f7921e")) {

			holder.mAvatarColor.setImageResource(R.drawable.avatar_color4);

		} else {

			try {

				// Reads from the app's private files directory. A missing file throws
				// FileNotFoundException, an IOException, which is caught below.
				FileInputStream fis = this.context.openFileInput(this.avatarColor);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				fis.close();

				// The bitmap is rounded with radius 40 by ProfileActivity.getRoundBitmap. The
				// initials turn transparent so the photo shows through.
				holder.mAvatarColor.setImageBitmap(ProfileActivity.getRoundBitmap(bitmap, 40));
				holder.mAvatarInicials.setTextColor(Color.TRANSPARENT);

			} catch (IOException e) {

				// When reading fails, the image view keeps whatever it showed before and the
				// initials stay white.
				e.printStackTrace();
			}
		}

		// The initials text is always set, even when a photo hides it.
		holder.mAvatarInicials.setText(avatarInicials);
	}

	public void checkAllItems() {

		try {
			// A call before setData does nothing, since isChecked is still null.
			if (isChecked != null) {

				for (int i = 0; i < isChecked.length; i++) {
					isChecked[i] = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void uncheckAllItems() {
		try {
			if (isChecked != null) {

				for (int i = 0; i < isChecked.length; i++) {
					isChecked[i] = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same order as isChecked, so a caller can pair each tick with its message id by index.
	 */
	public String[] getMsgIds() {
		return msgId;
	}

	public String[] getMessageFrom() {
		return senderNames;
	}

	/**
	 * Returns the adapter's own array, not a copy, so writes to it change what getView draws.
	 */
	public boolean[] getItemsCheckedState() {
		return isChecked;
	}

	public boolean isItemChecked(int position) {
		// Throws if setData has not run or the position is out of range.
		return isChecked[position];
	}

	/**
	 * Has no bounds check, so a position past the row count throws ArrayIndexOutOfBoundsException.
	 */
	public void setItemCheckedState(int postition, boolean isChecked) {
		this.isChecked[postition] = isChecked;
	}

	public int getCheckedItemsCount() {
		int count = 0;
		try {
			if (isChecked != null) {

				for (int i = 0; i < isChecked.length; i++) {
					// Separator rows are skipped even when ticked. Example: ticks [true, true,
					// false] with codes [1, SEPARATOR, 0] give 1.
					if (isChecked[i] && avatarRepeating[i] != utilityFunctions.SEPARATOR) {
						count++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public int getCountWithoutSeparators() {

		int count = 0;
		try {
			// Uses the length of isChecked as the row count, so it returns 0 before setData.
			if (isChecked != null) {

				for (int i = 0; i < isChecked.length; i++) {

					if (avatarRepeating[i] != utilityFunctions.SEPARATOR) {
						count++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}
}
