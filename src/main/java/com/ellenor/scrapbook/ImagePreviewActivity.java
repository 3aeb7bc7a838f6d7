/*
 * Displays an image stored in the app's private internal files, named by the "image_name" extra.
 * The "activity_from" extra sets both whether the delete button shows and where the on-screen or
 * hardware back leads. Only "profileactivity" and "frienddetailsactivity" are matched, ignoring
 * case. For the friend screen, "email" and "name" are forwarded. Delete runs a background task
 * that blanks the stored user's image path locally, asks the server to reset it, then toasts the
 * result and reopens the profile screen.
 */
package com.ellenor.scrapbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UserFunctions;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * ImagePreview Activity
 */
public class ImagePreviewActivity extends Activity {

    /**
     * ImagePreview Activity variables
     */
    private ImageView profileImage;
    private ImageView backBtn;
    private ImageView deleteBtn;

    /**
     * ResetProfileActivity variables
     */
    private UserFunctions userFunctions;
    /**
     * Keys read from the server's JSON reply in onPostExecute.
     */
    private static String KEY_SUCCESS = "success";
    private static String KEY_ERROR = "error";
    private String imgName = "";
    private DatabaseHandler db;
    /**
     * Compared lowercased against the two known origins. If no extras arrive it stays empty: the
     * delete button keeps its layout visibility, and neither back path matches.
     */
    String cameFromActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);

        // The status bar colour API exists only from Lollipop on, so older devices keep the
        // theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        db = new DatabaseHandler(getApplicationContext());
        userFunctions = new UserFunctions(getApplicationContext());

        profileImage = (ImageView) findViewById(R.id.image_preview);
        backBtn = (ImageView) findViewById(R.id.image_preview_exit_button);
        deleteBtn = (ImageView) findViewById(R.id.image_preview_delete_button);

        // Getting the bundle passed from the calling activity
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            // Get the image name passed and load it
            imgName = extras.getString("image_name");
            cameFromActivity = extras.getString("activity_from");
            // If you didn't come from the context of a viewing one's profile do not show the "delete picture" button
            if(!cameFromActivity.toLowerCase().equals("profileactivity"))
                deleteBtn.setVisibility(View.GONE);

            loadImage(imgName);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cameFromActivity.toLowerCase().equals("frienddetailsactivity")) {
                    //Getting email from the FriendDetailsActivity bundle
                    Bundle extras = getIntent().getExtras();
                    // The friend screen is rebuilt from the email and name originally handed to
                    // this preview, so both must be in this activity's extras.
                    Intent upd = new Intent(getApplicationContext(), FriendDetailsActivity.class);
                    upd.putExtra("email", extras.getString("email"));
                    upd.putExtra("name", extras.getString("name"));
                    startActivity(upd);
                    // Finishing keeps this preview off the back stack once the target screen is
                    // started.
                    finish();
                }else if(cameFromActivity.toLowerCase().equals("profileactivity")) {
                    Intent upd = new Intent(getApplicationContext(), ProfileActivity.class);
                    startActivity(upd);
                    finish();
                }
            }
        });


        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResetImageInBack bm = new ResetImageInBack();
                bm.execute();
            }
        });
    }

    private void loadImage(String imageName) {
        Bitmap bitmap;
        // The stream is closed automatically. A missing file raises FileNotFoundException, which
        // is caught, leaving the view empty. Undecodable data makes decodeStream return null,
        // which clears the view.
        try (FileInputStream in = openFileInput(imageName)) {
            bitmap = BitmapFactory.decodeStream(in);
            profileImage.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check for the back press of the Hardware/Software button and return to the calling screen
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(cameFromActivity.toLowerCase().equals("frienddetailsactivity")) {
                //Getting email from the FriendDetailsActivity bundle
                Bundle extras = getIntent().getExtras();
                Intent upd = new Intent(getApplicationContext(), FriendDetailsActivity.class);
                upd.putExtra("email", extras.getString("email"));
                upd.putExtra("name", extras.getString("name"));
                startActivity(upd);
                finish();
                return  true;
            }else if(cameFromActivity.toLowerCase().equals("profileactivity")) {
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other keys, and back from an unrecognised origin, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the current user's profile image locally and on the server off the UI thread, then
     * reports the result on the UI thread.
     */
    private class ResetImageInBack extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... param) {
            HashMap<String, String> user = db.getUserDetails();
            String uid = null;
            JSONObject json = null;
            if (user != null) {
                uid = user.get("uid");
                // The local row is blanked before the server call, so it stays blank even if the
                // server reset fails.
                db.updateUser("image_path", "", uid);   // updating the database with a blank value, the server value will be updated in resetUserImage from UserFunctions
                // getting JSON
                json = userFunctions.resetUserImage(uid);
            }
            // Null when no user is stored locally.
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // check for update response
            try {
                // A "success" value of "1" counts as deleted. A null reply or a non-numeric value
                // throws, and the catch below skips both the toast and the navigation.
                if (Integer.parseInt(json.getString(KEY_SUCCESS)) == 1) {
                    // existing profile image was reset successfully
                    Toast.makeText(getApplicationContext(), "Profile picture deleted successfully", Toast.LENGTH_SHORT).show();
                } else {
                    // error in deleting of profile image
                    Toast.makeText(getApplicationContext(), "Error while deleting profile picture", Toast.LENGTH_SHORT).show();
                }
                // The profile screen is reopened whether the reset succeeded or not.
                Intent upd = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(upd);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
