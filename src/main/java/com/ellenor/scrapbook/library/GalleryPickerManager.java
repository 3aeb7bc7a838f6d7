package com.ellenor.scrapbook.library;

import android.app.Activity;
import android.content.Intent;

/**
 * A concrete subclass of PickerManager to manage picking images from the Phone's Gallery.
 */
public class GalleryPickerManager extends PickerManager {

	public GalleryPickerManager(Activity activity) {
		super(activity);
	}

	/**
	 * Start the Gallery. TempActivity takes the picked image from the result's data and passes it to setUri.
	 */
	@Override
	protected void sendToExternalApp() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, 200);
	}
}
