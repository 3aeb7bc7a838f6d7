/*
 * Feeds a list of people, each with a name, an e-mail and an optional count shown as a badge.
 * setData stores three parallel arrays, and getView binds them by position, reusing rows through a
 * ViewHolder.
 */
package com.ellenor.scrapbook.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.R;

public class NewQAAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private String[] names;
	private String[] emails;
	private String[] counts;
	
	public NewQAAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
				
	}
	
	/**
	 * An empty string in counts means that row shows no badge.
	 */
	public void setData(String[] names, String[] emails, String[] counts) {
		this.names = names;
		this.emails = emails;
		this.counts = counts;
	}
	/**
	 * Fills counts with empty strings, so no row gets a badge.
	 */
	public void setData(String[] names, String[] emails) {
		this.names = names;
		this.emails = emails;
		
		this.counts = new String[names.length];
		for(int i = 0; i < names.length; i++) {
			this.counts[i] = "";
		}
	}
	
	/**
	 * setData must run first. names sets the row count, and emails and counts must be at least as
	 * long.
	 */
	@Override
	public int getCount()
    {
        return names.length;
    }
	
	@Override
    public Object getItem(int position)
    {
        // Returns the name, not the e-mail.
        return names[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    static class ViewHolder
	{
		TextView mNameText;
		TextView mEmailText;
		TextView mCountText;
		ImageView mInfoImage;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list, null);
			holder = new ViewHolder();
			holder.mNameText = (TextView) convertView.findViewById(R.id.t_name);
			holder.mEmailText = (TextView) convertView.findViewById(R.id.t_email);
			holder.mCountText = (TextView) convertView.findViewById(R.id.t_count);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
				
		holder.mNameText.setText(this.names[position]);
		holder.mEmailText.setText(this.emails[position]);
		holder.mCountText.setText(this.counts[position]);
		// Decided at each bind, so a recycled row shows the badge for this item's count.
		if("".equals(this.counts[position])) {
			// Clearing the background removes the badge a recycled row may still carry.
			holder.mCountText.setBackgroundDrawable(null);
		} else {
			holder.mCountText.setBackgroundResource(R.drawable.bg_badge);
		}

		
		return convertView;
	}
}
