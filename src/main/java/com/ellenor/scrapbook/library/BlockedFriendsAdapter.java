package com.ellenor.scrapbook.library;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Rows are built from parallel arrays passed to setData. setData must run before the list asks for
 * a count.
 */
public class BlockedFriendsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private String[] names;
	private String[] emails;
	private String[] images;
	private String[] initials;
	private String[] avatarColors;
	private Context context;

	static class ViewHolder {
		TextView mName;
		TextView mAvatarInitials;
		ImageView mAvatarImage;
	}

	public BlockedFriendsAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * The arrays are stored by reference, not copied. Index i in every array describes the same
	 * friend, so the arrays must stay aligned.
	 */
	public void setData(String[] names, String[] emails, String[] images, String[] initials, String[] avatarColors) {
		this.names = names;
		this.emails = emails;
		this.images = images;
		this.initials = initials;
		this.avatarColors = avatarColors;
	}

	/**
	 * The number of items in the list is determined by the number of names.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// names alone sets the row count, so every other array must be at least as long.
		return names.length;
	}

	/**
	 * Returns the email address, which is the entry's identifier.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return emails[position];
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneces
		// calls to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blocked_friends_list_item, null);

			// Creates a ViewHolder and store references to the three children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.txtName);
			holder.mAvatarInitials = (TextView) convertView.findViewById(R.id.icon_avatar_content);
			holder.mAvatarImage = (ImageView) convertView.findViewById(R.id.icon_avatar);
			// Binds the holder to the tag so we can get it back later.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		holder.mName.setText(names[position]);

		holder.mAvatarInitials.setText(initials[position]);

		Log.d("BlockedFriendAdapter", "usao sam");
		// An empty image name means there is no uploaded picture. The row then shows white
		// initials over a colored circle chosen from the avatar color.
		if (images[position].equals("")) {
			holder.mAvatarInitials.setTextColor(Color.parseColor("#FFFFFF"));

			// Colors are compared after trimming and lowercasing, so " #01BBD4" also matches. Any
			// unlisted color falls back to the greenish avatar.
			if (avatarColors[position].trim().toLowerCase().equals("#01bbd4")) {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_light_blue, holder.mAvatarImage,
						UtilityFunctions.roundedImageOptions);

			} else

			if (avatarColors[position].trim().toLowerCase().equals("#9d27b1")) {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_purple, holder.mAvatarImage,
						UtilityFunctions.roundedImageOptions);
			} else

			if (avatarColors[position].trim().toLowerCase().equals("#eb1e63")) {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_red, holder.mAvatarImage,
						UtilityFunctions.roundedImageOptions);
			} else

			if (avatarColors[position].trim().toLowerCase().equals("#f7921e")) {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_organge, holder.mAvatarImage,
						UtilityFunctions.roundedImageOptions);
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.avatar_greenish, holder.mAvatarImage,
						UtilityFunctions.roundedImageOptions);
			}
		} else {
			// With a picture, the initials stay in the layout but are made transparent so they do
			// not show over it.
			holder.mAvatarInitials.setTextColor(Color.TRANSPARENT);

			String imageUri = WintuData.SERVER_ADDRESS + WintuData.SERVER_IMAGE_DIR + images[position];


			// ImageLoader must be initialised before displayImage. This covers the case where
			// nothing has initialised it yet.
			if (!ImageLoader.getInstance().isInited()) {
				UtilityFunctions.initImageLoaderLibraryDefaultConfig(context);
			}


			ImageLoader.getInstance().displayImage(imageUri, holder.mAvatarImage, UtilityFunctions.roundedImageOptions);
		}

		return convertView;
	}

}
