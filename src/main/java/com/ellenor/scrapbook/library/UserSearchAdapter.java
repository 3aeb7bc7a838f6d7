package com.ellenor.scrapbook.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Users found on the server, for adding a friend. Rows are built from parallel arrays passed to
 * setData. A tap on a row reports its email to the OnUserClickListener; a tap on the avatar
 * reports the image view and the raw server image path to the OnImageClickListener.
 */
public class UserSearchAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private String[] names;
	private String[] emails;
	private String[] imagePaths;
	private String[] initials;
	private String[] avatarColors;
	private Context context;

	private OnUserClickListener onUserClickListener;
	private OnImageClickListener onImageClickListener;

	static class ViewHolder {
		TextView mName;
		TextView mAvatarInitials;
		ImageView mAvatarImage;
	}

	public UserSearchAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * The arrays are stored by reference, not copied. Index i in every array describes the same
	 * user. An empty image path means the user has no picture.
	 */
	public void setData(String[] names, String[] emails, String[] imagePaths, String[] initials, String[] avatarColors) {
		this.names = names;
		this.emails = emails;
		this.imagePaths = imagePaths;
		this.initials = initials;
		this.avatarColors = avatarColors;
	}

	public void setOnUserClickListener(OnUserClickListener listener) {
		this.onUserClickListener = listener;
	}

	public void setListOnImageClickListener(OnImageClickListener listener) {
		this.onImageClickListener = listener;
	}

	public int getCount() {
		return names.length;
	}

	/**
	 * Returns the email address, which is the entry's identifier.
	 */
	public Object getItem(int position) {
		return emails[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_search_item, null);

			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.user_search_item_name);
			holder.mAvatarInitials = (TextView) convertView.findViewById(R.id.user_search_item_initials);
			holder.mAvatarImage = (ImageView) convertView.findViewById(R.id.user_search_item_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mName.setText(names[position]);
		holder.mAvatarInitials.setText(initials[position]);

		if (!ImageLoader.getInstance().isInited()) {
			UtilityFunctions.initImageLoaderLibraryDefaultConfig(context);
		}

		if (imagePaths[position].equals("")) {
			// No picture: white initials over the avatar colour. Any load still running for a
			// recycled row is cancelled so it cannot replace the colour.
			ImageLoader.getInstance().cancelDisplayTask(holder.mAvatarImage);
			holder.mAvatarInitials.setTextColor(Color.parseColor("#FFFFFF"));
			String color = avatarColors[position].trim().toLowerCase();
			if (color.equals("#01bbd4")) {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color1);
			} else if (color.equals("#9d27b1")) {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color2);
			} else if (color.equals("#eb1e63")) {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color3);
			} else {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color4);
			}
		} else {
			// The picture is fetched from the uploads folder by its file name; the initials are
			// made transparent so they do not show over it.
			holder.mAvatarInitials.setTextColor(Color.TRANSPARENT);
			String imageName = new UtilityFunctions().getImageNameFromPath(imagePaths[position]);
			String imageUri = WintuData.SERVER_ADDRESS + WintuData.SERVER_IMAGE_DIR + imageName;
			ImageLoader.getInstance().displayImage(imageUri, holder.mAvatarImage, UtilityFunctions.roundedImageOptions);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUserClickListener.UserClicked(emails[position]);
			}
		});

		holder.mAvatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageClickListener.ImageClicked(v, imagePaths[position]);
			}
		});

		return convertView;
	}
}
