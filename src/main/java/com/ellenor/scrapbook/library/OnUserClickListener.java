/*
 * Callback that receives the name of a tapped user.
 */
package com.ellenor.scrapbook.library;

public interface OnUserClickListener {
	public abstract void UserClicked(String userName);
}
