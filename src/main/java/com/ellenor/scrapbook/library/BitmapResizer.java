package com.ellenor.scrapbook.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapResizer {
    /**
     * This crops rather than scales. newWidth and newHeight must not exceed the decoded size. For
     * example, a source 1080 wide with newWidth 720 crops from x=180.
     */
    public static Bitmap ResizeBitmap (int ResourceId, int newWidth, int newHeight, Context c) {
        Bitmap BitmapOrg = BitmapFactory.decodeResource(c.getResources(), ResourceId);

        int width = BitmapOrg.getWidth();

        // Crop a horizontally centered region of the requested size from the top
        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg,width/2 - newWidth/2,0, newWidth, newHeight, null,false);

        // The source is recycled only after the crop has been made from it, and only when the crop
        // is a new bitmap: a crop of the whole source is the source itself.
        if (resizedBitmap != BitmapOrg)
            BitmapOrg.recycle();
        return resizedBitmap;
    }
}
