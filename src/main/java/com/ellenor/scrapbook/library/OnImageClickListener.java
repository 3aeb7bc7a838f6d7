/*
 * Callback for a tapped image, given the view and the image URL.
 */
package com.ellenor.scrapbook.library;

import android.view.View;

public interface OnImageClickListener {
	public abstract void ImageClicked(View view, String imageUrl);
}
