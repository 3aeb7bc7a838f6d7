package com.ellenor.scrapbook;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * VideoAttachmentPreview Activity. Plays the extra "video_path" (the full address of the video on
 * the server) with a VideoView and its MediaController.
 */
public class VideoAttachmentPreviewActivity extends Activity {

    private VideoView videoPreview;
    private Button btnBack;

    private String videoPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video_attachment_preview);

            btnBack = (Button) findViewById(R.id.video_attachment_preview_back);
            videoPreview = (VideoView) findViewById(R.id.video_attachment_preview_video);

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoAttachmentPreviewActivity.this.finish();
                }
            });

            videoPath = getIntent().getStringExtra("video_path");
            if (videoPath == null) return;

            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoPreview);
            videoPreview.setMediaController(mediaController);
            videoPreview.setVideoURI(Uri.parse(videoPath));
            videoPreview.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
