package com.ellenor.scrapbook.library;

/**
 * An enum source for possible attachment types that a message can have
 */
public class AttachmentType {
	/**
	 * Constant value representing an image.
	 */
	public final static int IMAGE = 1;

	/**
	 * Constant value representing an audio.
	 */
	public final static int AUDIO = 2;

	/**
	 * Constant value representing a video.
	 */
	public final static int VIDEO = 3;

	/**
	 * Constant value representing a contact.
	 */
	public final static int CONTACT = 4;

	/**
	 * Constant value representing a location.
	 */
	public final static int LOCATION = 5;
}
