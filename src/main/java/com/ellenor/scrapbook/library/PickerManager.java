package com.ellenor.scrapbook.library;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Runs one pick for TempActivity: permission (request 201), the external app (request 200, in
 * the subclass), the crop (request 69), then the listener with a file:// Uri of the cropped JPEG.
 * The files are shared with the camera and crop apps through the FileProvider
 * "<package>.fileprovider" (res/xml/file_paths.xml).
 */
public abstract class PickerManager {
	private static final int PERMISSION_REQUEST_CAMERA = 201;
	private static final int CROP_REQUEST = 69;

	protected Activity activity;
	protected Uri mProcessingPhotoUri;

	private PickerBuilder.onImageReceivedListener imageReceivedListener;
	private PickerBuilder.onPermissionRefusedListener permissionRefusedListener;
	private String imageName = "image";
	private boolean withTimeStamp = true;
	private File imageFile;

	public PickerManager(Activity activity) {
		this.activity = activity;
	}

	protected abstract void sendToExternalApp();

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setOnImageReceivedListener(PickerBuilder.onImageReceivedListener listener) {
		this.imageReceivedListener = listener;
	}

	public void setOnPermissionRefusedListener(PickerBuilder.onPermissionRefusedListener listener) {
		this.permissionRefusedListener = listener;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setWithTimeStamp(boolean withTimeStamp) {
		this.withTimeStamp = withTimeStamp;
	}

	public void pickPhotoWithPermission() {
		// The camera needs CAMERA. The gallery reads storage below Android 13; from 13 on the
		// picked image comes with its own read grant.
		String permission = null;
		if (this instanceof CameraPickerManager)
			permission = Manifest.permission.CAMERA;
		else if (Build.VERSION.SDK_INT < 33)
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;

		if (permission == null || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
			sendToExternalApp();
		else
			ActivityCompat.requestPermissions(activity, new String[] { permission }, PERMISSION_REQUEST_CAMERA);
	}

	public void handlePermissionResult(int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			sendToExternalApp();
		} else {
			if (permissionRefusedListener != null)
				permissionRefusedListener.onPermissionRefused();
			activity.finish();
		}
	}

	/**
	 * The photo file of this pick (content Uri), named from the image name and, if asked, a time
	 * stamp. It stays the same for every call during one pick.
	 */
	public Uri getImageFile() {
		if (imageFile == null) {
			String name = imageName;
			if (withTimeStamp)
				name += "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			imageFile = new File(getFolder(), name + ".jpg");
		}
		return getUri(imageFile);
	}

	public void setUri(Uri uri) {
		// A camera may return an empty intent. The photo Uri set before the camera then stays.
		if (uri != null)
			mProcessingPhotoUri = uri;
	}

	/**
	 * Crops mProcessingPhotoUri into the crop file, the way ProfileActivity.crop() asks for it.
	 */
	public void startCropActivity() {
		File cropFile = getCropFile();
		cropFile.delete();
		Uri output = getUri(cropFile);

		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setData(mProcessingPhotoUri);
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("outputX", 1080);
		cropIntent.putExtra("outputY", 1080);
		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// The grant flags cover the data Uri and the clip, so the crop app may read the photo
		// and write the output.
		cropIntent.setClipData(ClipData.newRawUri("", output));
		cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			activity.startActivityForResult(cropIntent, CROP_REQUEST);
		} catch (ActivityNotFoundException e) {
			// No crop app on this device: the picture goes on uncropped.
			copy(mProcessingPhotoUri, cropFile);
			deliver(cropFile);
		}
	}

	public void handleCropResult(Intent data) {
		File cropFile = getCropFile();
		// A crop app that ignored EXTRA_OUTPUT returns its own image, which is copied into the crop file.
		if (cropFile.length() == 0 && data.getData() != null)
			copy(data.getData(), cropFile);
		deliver(cropFile);
	}

	private void deliver(File cropFile) {
		if (cropFile.length() > 0 && imageReceivedListener != null)
			imageReceivedListener.onImageReceived(Uri.fromFile(cropFile));
		activity.finish();
	}

	private File getCropFile() {
		getImageFile();
		return new File(imageFile.getParentFile(), imageFile.getName().replace(".jpg", "_crop.jpg"));
	}

	private File getFolder() {
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null)
			dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return dir;
	}

	private Uri getUri(File file) {
		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
	}

	private void copy(Uri from, File to) {
		try {
			InputStream in = activity.getContentResolver().openInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
