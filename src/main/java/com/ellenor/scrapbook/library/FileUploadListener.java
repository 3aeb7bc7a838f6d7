package com.ellenor.scrapbook.library;

/**
 * Told by FileUploader when its upload has finished. Called on the uploader's own thread.
 */
public interface FileUploadListener {
	public abstract void onUploadComplete();
}
