package com.ellenor.scrapbook.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.R;

/**
 * Row adapter over three parallel string arrays shown as name, email and count text.
 */
public class NewQAAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private String[] data1;
	private String[] data2;
	private String[] data3;
	
	public NewQAAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
				
	}
	
	public void setData(String[] data1, String[] data2, String[] data3) {
		this.data1 = data1;
		this.data2 = data2;
		this.data3 = data3;
	}
	/**
	 * Without a third array every count is blank, which also drops the count background.
	 */
	public void setData(String[] data1, String[] data2) {
		this.data1 = data1;
		this.data2 = data2;
		
		this.data3 = new String[data1.length];
		for(int i = 0; i < data1.length; i++) {
			this.data3[i] = "";
		}
	}
	
	/**
	 * setData must run first. data1 sets the row count, and data2 and data3 must be at least as
	 * long.
	 */
	@Override
	public int getCount()
    {
        return data1.length;
    }
	
	@Override
    public Object getItem(int position)
    {
        return data1[position];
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
				
		holder.mNameText.setText(this.data1[position]);
		holder.mEmailText.setText(this.data2[position]);
		holder.mCountText.setText(this.data3[position]);
		// Decided at each bind, so a recycled row shows the badge for this item's count.
		if("".equals(this.data3[position])) {
			holder.mCountText.setBackgroundDrawable(null);
		} else {
			holder.mCountText.setBackgroundResource(R.drawable.bg_badge);
		}

		
		return convertView;
	}
}
