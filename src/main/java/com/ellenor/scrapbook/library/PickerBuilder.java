package com.ellenor.scrapbook.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Picks a photo from the camera (type 1) or the gallery (type 0), crops it and hands the result,
 * a file:// Uri of a JPEG, to the onImageReceivedListener.
 */
public class PickerBuilder {
	public static final int SELECT_FROM_GALLERY = 0;
	public static final int SELECT_FROM_CAMERA = 1;

	private Activity activity;
	private PickerManager pickerManager;

	public PickerBuilder(Activity activity, int type) {
		this.activity = activity;
		if (type == SELECT_FROM_GALLERY)
			pickerManager = new GalleryPickerManager(activity);
		else
			pickerManager = new CameraPickerManager(activity);
	}

	public interface onImageReceivedListener {
		void onImageReceived(Uri imageUri);
	}

	public interface onPermissionRefusedListener {
		void onPermissionRefused();
	}

	public PickerBuilder setOnImageReceivedListener(onImageReceivedListener listener) {
		pickerManager.setOnImageReceivedListener(listener);
		return this;
	}

	public PickerBuilder setOnPermissionRefusedListener(onPermissionRefusedListener listener) {
		pickerManager.setOnPermissionRefusedListener(listener);
		return this;
	}

	public PickerBuilder setImageName(String imageName) {
		pickerManager.setImageName(imageName);
		return this;
	}

	public PickerBuilder withTimeStamp(boolean withTimeStamp) {
		pickerManager.setWithTimeStamp(withTimeStamp);
		return this;
	}

	// The platform crop screen takes no colour, so the colour is not used.
	public PickerBuilder setCropScreenColor(int cropScreenColor) {
		return this;
	}

	public void start() {
		GlobalHolder.getInstance().setPickerManager(pickerManager);
		activity.startActivity(new Intent(activity, TempActivity.class));
	}
}
