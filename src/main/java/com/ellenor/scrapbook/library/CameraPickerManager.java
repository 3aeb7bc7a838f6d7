package com.ellenor.scrapbook.library;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * A concrete subclass of PickerManager to manage picking images from the Phone's Camera.
 */
public class CameraPickerManager extends PickerManager {

	/**
	 * Constructor to initialize the super's activity
	 * @param activity A reference to the calling activity.
	 */
	public CameraPickerManager(Activity activity) {
		super(activity);
	}

	/**
	 * Start a new Activity with the Phone's inbuilt Camera
	 */
	@Override
	protected void sendToExternalApp() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The URI is kept in mProcessingPhotoUri because the camera writes the photo to
		// EXTRA_OUTPUT, and the result intent may carry no image data.
		mProcessingPhotoUri = getImageFile();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mProcessingPhotoUri);
		// Request code 200 identifies the camera result when it comes back to the activity.
		activity.startActivityForResult(intent, 200);
	}
}
