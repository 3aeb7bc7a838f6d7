/*
 * Holds the data for a chat list as parallel arrays that share a message index: sender, date-time,
 * styled text, time, id, avatar values and spacing. Nothing checks that the arrays are the same
 * length. Every getter returns the stored array itself, so a caller's changes to its elements show
 * up here.
 */
package com.ellenor.scrapbook.library;

import android.text.Spanned;

public class ChatAdapterData {

	private String[] msg_from=null;
	private String[] msg_date_time=null;
	private Spanned[] msg_text=null;
	private String[] msg_time_only=null;
	private String[] msg_id=null;
	private int[] spaceBetweenTwoClouds=null;
	private int[] avatar_repeating_values;
	
	/**
	 * Sets every array except spaceBetweenTwoClouds, which stays null until its setter runs, so
	 * readers must handle null there.
	 */
	public ChatAdapterData(String[] msg_from, String[] msg_date_time, Spanned[] msg_text, 
			int[] avatar_repeating_values, String[] msg_time_only, String[] msg_id)
	{
		setMsgFrom(msg_from);
		setMsgDateTime(msg_date_time);
		setMsgText(msg_text);
		setMsgTime(msg_time_only);
		setAvatarRepeatingValues(avatar_repeating_values);
		setMsgId(msg_id);
	}
	
	public String[] getMsgDateTime()
	{
		return this.msg_date_time;
	}
	
	public void setMsgDateTime(String[] msg_date_time)
	{
		this.msg_date_time=msg_date_time;
	}
	
	public Spanned[] getMsgText()
	{
		return this.msg_text;
	}
	
	public void setMsgText(Spanned[] msg_text)
	{
		this.msg_text=msg_text;
	}
	
	public String[] getMsgFrom()
	{
		return this.msg_from;
	}
	
	public void setMsgFrom(String[] msg_from)
	{
		this.msg_from=msg_from;
	}
	
	public int[] getAvatarRepeatingValues()
	{
		return this.avatar_repeating_values;
	}
	
	public void setAvatarRepeatingValues(int[] avatar_repeating_values)
	{
		this.avatar_repeating_values=avatar_repeating_values;
	}

	public String[] getMsgTime()
	{
		return this.msg_time_only;
	}
	
	public void setMsgTime(String[] msg_time_only)
	{
		this.msg_time_only=msg_time_only;
	}

	public String[] getMsgId()
	{
		return this.msg_id;
	}
	
	public void setMsgId(String[] msg_id)
	{
		this.msg_id=msg_id;
	}		
	
	/**
	 * Returns null unless setSpaceBetweenTwoClouds has stored an array, because the constructor
	 * never sets it.
	 */
	public int[] getSpaceBetweenTwoClouds()
	{
		return this.spaceBetweenTwoClouds;
	}
	
	public void setSpaceBetweenTwoClouds(int[] spaceBetweenTwoClouds)
	{
		this.spaceBetweenTwoClouds=spaceBetweenTwoClouds;
	}	
}
