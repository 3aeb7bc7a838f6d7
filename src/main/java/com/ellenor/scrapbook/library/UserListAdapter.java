package com.ellenor.scrapbook.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.ProfileActivity;
import com.ellenor.scrapbook.R;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The friends list. Rows are built from parallel arrays passed to setData; index i in every array
 * describes the same friend. The name filter keeps a list of the matching indexes, so every
 * getter reads the arrays at the visible (filtered) position.
 */
public class UserListAdapter extends BaseAdapter implements Filterable {
	private LayoutInflater mInflater;
	private Context context;

	private String[] email;
	private String[] name;
	private Spanned[] lastMsg;
	private String[] rejected;
	private String[] count;
	private String[] initials;
	private String[] msgDate;
	private String[] avatarColor;
	private String[] profileImageFile;

	/**
	 * Indexes into the arrays of the rows currently shown, in order.
	 */
	private int[] visible;

	static class ViewHolder {
		ImageView mAvatarImage;
		TextView mAvatarInitials;
		TextView mAvatarColor;
		TextView mName;
		TextView mLastMsg;
		TextView mDate;
		TextView mCount;
	}

	public UserListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * The arrays are stored by reference, not copied, and must stay aligned. All rows are shown
	 * until the filter runs.
	 */
	public void setData(String[] email, String[] name, Spanned[] lastMsg, String[] rejected, String[] count,
						String[] initials, String[] msgDate, String[] avatarColor, String[] profileImageFile) {
		this.email = email;
		this.name = name;
		this.lastMsg = lastMsg;
		this.rejected = rejected;
		this.count = count;
		this.initials = initials;
		this.msgDate = msgDate;
		this.avatarColor = avatarColor;
		this.profileImageFile = profileImageFile;

		visible = new int[name.length];
		for (int i = 0; i < name.length; i++) {
			visible[i] = i;
		}
	}

	public int getCount() {
		return visible.length;
	}

	/**
	 * Returns the email address, which is the entry's identifier.
	 */
	public Object getItem(int position) {
		return email[visible[position]];
	}

	public long getItemId(int position) {
		return position;
	}

	public String getEmail(int position) {
		return email[visible[position]];
	}

	public String getName(int position) {
		return name[visible[position]];
	}

	public String getAvatarColor(int position) {
		return avatarColor[visible[position]];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_list_item, null);

			holder = new ViewHolder();
			holder.mAvatarImage = (ImageView) convertView.findViewById(R.id.user_list_item_avatar);
			holder.mAvatarInitials = (TextView) convertView.findViewById(R.id.user_list_item_initials);
			holder.mAvatarColor = (TextView) convertView.findViewById(R.id.txtAvatarColor);
			holder.mName = (TextView) convertView.findViewById(R.id.txtName);
			holder.mLastMsg = (TextView) convertView.findViewById(R.id.user_list_item_last_msg);
			holder.mDate = (TextView) convertView.findViewById(R.id.user_list_item_date);
			holder.mCount = (TextView) convertView.findViewById(R.id.user_list_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int i = visible[position];

		holder.mName.setText(name[i]);
		holder.mLastMsg.setText(lastMsg[i]);
		holder.mDate.setText(msgDate[i]);
		holder.mAvatarColor.setText(avatarColor[i]);
		holder.mAvatarInitials.setText(initials[i]);

		// The unread count comes from the notification table; "0" hides the badge.
		if (count[i].equals("0")) {
			holder.mCount.setVisibility(View.GONE);
		} else {
			holder.mCount.setText(count[i]);
			holder.mCount.setVisibility(View.VISIBLE);
		}

		// A stored profile picture (a file in app-private storage) is shown rounded with the
		// initials hidden. Without one, or when the file is missing, white initials show over the
		// avatar colour.
		boolean imageShown = false;
		if (!profileImageFile[i].equals("")) {
			try {
				FileInputStream fis = context.openFileInput(profileImageFile[i]);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				holder.mAvatarImage.setImageBitmap(ProfileActivity.getRoundBitmap(bitmap, 40));
				imageShown = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (imageShown) {
			holder.mAvatarInitials.setTextColor(Color.TRANSPARENT);
		} else {
			holder.mAvatarInitials.setTextColor(Color.parseColor("#FFFFFF"));
			String color = avatarColor[i].trim().toLowerCase();
			if (color.equals("#01bbd4")) {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color1);
			} else if (color.equals("#9d27b1")) {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color2);
			} else if (color.equals("#eb1e63")) {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color3);
			} else {
				holder.mAvatarImage.setImageResource(R.drawable.avatar_color4);
			}
		}

		return convertView;
	}

	/**
	 * Keeps the rows whose name contains the typed text, ignoring case. Empty text shows all.
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				String text = constraint == null ? "" : constraint.toString().toLowerCase();

				int[] found = new int[name.length];
				int n = 0;
				for (int i = 0; i < name.length; i++) {
					if (name[i].toLowerCase().contains(text)) {
						found[n++] = i;
					}
				}
				int[] result = new int[n];
				System.arraycopy(found, 0, result, 0, n);

				filterResults.values = result;
				filterResults.count = n;
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				visible = (int[]) results.values;
				notifyDataSetChanged();
			}
		};
		return filter;
	}
}
