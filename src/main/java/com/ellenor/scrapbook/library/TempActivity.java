/*
 * Hosts photo picking and cropping through the shared PickerManager, which launches the picker,
 * crop screen and permission request against this activity. Results come back here and are routed
 * by request code: a pick result feeds the crop step, and a crop result goes to the manager.
 */
package com.ellenor.scrapbook.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// this is a temporary activity to pick and crop photos
public class TempActivity extends AppCompatActivity
{
	private static final int CROP_REQUEST = 69;
	private static final int PICK_PHOTO_REQUEST = 200;
	private static final int PERMISSION_REQUEST_CAMERA = 201;

	PickerManager pickerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager comes from GlobalHolder and is bound to this activity, so the requests it
		// launches report back here.
		this.pickerManager = GlobalHolder.getInstance().getPickerManager();
		pickerManager.setActivity(this);
		pickerManager.pickPhotoWithPermission();
	}

	@Override
	public void onActivityResult(int code, int resCode, Intent data)
	{
		super.onActivityResult(code, resCode, data);

		// Any cancelled or failed result closes the activity, whatever the request code.
		if(resCode != RESULT_OK)
		{
			this.finish();
		}

		else
		{
			switch (code)
			{
				case PICK_PHOTO_REQUEST:

					Uri imageUrl = null;
					// With no returned data, it falls back to the image file the manager holds.
					if(data != null)
						imageUrl = data.getData();
					else
						imageUrl = pickerManager.getImageFile();

					pickerManager.setUri(imageUrl);
					pickerManager.startCropActivity();
					break;

				case CROP_REQUEST:

					if (data != null)
						pickerManager.handleCropResult(data);
					else
						finish();

					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int rc, String[] permissions, int[] grantResult)
	{
		// Only the camera permission code is forwarded; any other code closes the activity.
		if(rc == PERMISSION_REQUEST_CAMERA)
			pickerManager.handlePermissionResult(grantResult);
		else
			finish();
	}
}
