/*
 * Static fields for one contact's name, phones and emails, shared across the app.
 */
package com.ellenor.scrapbook.library;

public class Contact {
	public static String name = "";
	public static String strPhones = "";
	public static String strEmails = "";
}
