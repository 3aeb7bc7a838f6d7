/*
 * Shows a full-size image fetched from the server for an attachment. The relative path arrives in
 * the "image_path" extra and is prefixed with the server address. The image loader's shared
 * instance draws it into the preview view. The back arrow closes the screen. Any exception during
 * setup is printed and swallowed.
 */
package com.ellenor.scrapbook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ellenor.scrapbook.library.WintuData;
import com.ellenor.scrapbook.library.UtilityFunctions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * ImageAttachmentPreview Activity
 */
public class ImageAttachmentPreviewActivity extends Activity {

    private ImageView imagePreview;
    private ImageView btnBack;

    private String imagePath = null;
    private UtilityFunctions utilityFunctions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.image_attachment_preview);

            btnBack = (ImageView) findViewById(R.id.image_attachment_preview_back_arrow);
            imagePreview = (ImageView) findViewById(R.id.image_attachment_preview_image);

            Bundle extras = ImageAttachmentPreviewActivity.this.getIntent().getExtras();

            if(extras != null) {
                imagePath = extras.getString("image_path");

                // Returning here, or skipping this block when there are no extras, means the back
                // arrow never gets its click listener.
                if(imagePath == null) return;

                // Plain concatenation with no separator added, so the path must fit directly after
                // the server address.
                String imagePathWithURL = WintuData.SERVER_ADDRESS + imagePath;

                if(this.utilityFunctions == null)
                    this.utilityFunctions = new UtilityFunctions();

                String[] temp = imagePath.split("/");
                String imageName = temp[temp.length-1]; // image name is only the last value of the string split

                // The load is asynchronous and uses the shared default display options.
                ImageLoader.getInstance().displayImage(imagePathWithURL, imagePreview, UtilityFunctions.defaultOptions);

                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageAttachmentPreviewActivity.this.finish();
                    }
                });
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
