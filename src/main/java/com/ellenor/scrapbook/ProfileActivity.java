/*
 * Shows and edits the signed-in user's profile, and replaces the profile picture. onCreate loads
 * the stored user map from DatabaseHandler into the fields. It then wires focus and text listeners
 * that switch floating labels and swap the photo icon for the save icon. If no user is logged in,
 * onCreate returns early. Saving validates the public email and phone, then ChangeNew sends a
 * MyProfileData to the server off the main thread and copies it into the local database on
 * success. A new picture is shown rounded and uploaded with FileUploader; onUploadComplete asks
 * the server for the stored file, and DownloadInBack caches it, updates the static
 * profileImageName/profileImagePath and lifts the loading state.
 */
package com.ellenor.scrapbook;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.scrapbook.library.WintuData;
import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.FileUploadListener;
import com.ellenor.scrapbook.library.FileUploader;
import com.ellenor.scrapbook.library.MyProfileData;
import com.ellenor.scrapbook.library.PickerBuilder;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.UtilityFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * The activity is its own FileUploadListener, so every FileUploader it starts reports back through
 * onUploadComplete, which starts the server download of the stored picture.
 */
public class ProfileActivity extends Activity implements FileUploadListener {
    /**
     * Request code for the chooser started by testOptions; onActivityResult sends results with
     * this code to the camera or gallery branch, which then asks for a crop.
     */
    private static final int CODE_IMAGE_SELECT = 51;
    /**
     * Request code passed by crop; onActivityResult treats results with this code as a finished
     * crop and uploads the returned image.
     */
    private static final int CODE_IMAGE_CROP = 52;


    /**
     * Request code for the storage permission asked for when the take-photo icon is pressed; only
     * a grant under this code opens the photo popups.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 3000;
    /**
     * Static, so the name and path survive this activity instance and are shared with any other
     * instance. onCreate fills them from the stored image_path, and a finished download overwrites
     * them.
     */
    private static String profileImageName;
    private static String profileImagePath;
    /**
     * User details read once from DatabaseHandler in onCreate. Keys read here include uid,
     * password, name, email and the profile fields. It stays null when nobody is logged in, which
     * is why onCreate returns before any listener could touch it.
     */
    private HashMap<String, String> user;
    private TextView tvName, tvEmail;
    private TextView txtTitle;
    private EditText tbxName;
    private TextView tbxNameLabel;

    private TextView tbxEmail;
    private EditText tbxMsisdn;
    private EditText tbxWeb;
    private EditText tbxBio;

    private ImageView buttonSave;
    private ImageView buttonCancelSave;
    private ImageView buttonBack;
    private ImageView btnTakePhoto;
    private Button btnSave;
    private Button btnBack;
    private Button btnActionBack;
    private LinearLayout ll_main_content;
    private UtilityFunctions utilityFunctions;
    private TextView txtEmailLabel;
    ProgressBar progressBar;
    private DatabaseHandler db;
    private UserFunctions userFunctions;
    /**
     * Result message shared between a background save task and its onPostExecute: empty means
     * success, anything else is shown as the error toast.
     */
    private String mes = "";
    /**
     * JSON keys read from server replies: a numeric error code, where 0 means success, and the
     * text shown when it is not 0.
     */
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    /**
     * nameChanged decides in SaveChanges whether the name is normalized and length-checked before
     * sending; any edit of the name field sets it.
     */
    private boolean nameChanged = false;
    private boolean msisdnChanged = false;
    private boolean webChanged = false;
    private boolean bioChanged = false;
    /**
     * SERVER_ADDRESS + SERVER_UPLOAD_DIR + file name forms the download URL in
     * downloadProfilePicture, while SERVER_UPLOAD_DIR + file name alone is what gets stored as
     * image_path.
     */
    private final String SERVER_ADDRESS = WintuData.SERVER_ADDRESS;
    private final String SERVER_UPLOAD_DIR = "/uploads/";


    private EditText tbxNonSystemEmail;
    private EditText tbxPhone;
    private EditText tbxWebAddress;
    private EditText tbxGender;
    private EditText tbxBirthDate;
    private EditText tbxOccupation;
    private EditText tbxAboutMe;

    private TextView tbxNonSystemEmailLabel;
    private TextView tbxPhoneLabel;
    private TextView tbxWebAddressLabel;
    private TextView tbxGenderLabel;
    private TextView tbxBirthDateLabel;
    private TextView tbxOccupationLabel;
    private TextView tbxAboutMeLabel;


    /**
     * Each flag is set by its field's text watcher once the field holds at least one character,
     * and nothing here resets it to false.
     */
    private boolean nonSystemEmailNChanged = false;
    private boolean phoneChanged = false;
    private boolean webAddressChanged = false;
    private boolean genderChanged = false;
    private boolean birthDateChanged = false;
    private boolean occupationChanged = false;
    private boolean aboutMeChanged = false;


    /**
     * Two popups are shown together: a full-screen transparent backdrop whose tap closes both, and
     * the wrap-content chooser holding the camera and gallery options. closePopupWindow dismisses
     * them only as a pair.
     */
    private PopupWindow take_photo_popup;
    private PopupWindow take_photo_transparent_popup;


    private ImageView imgAvatar;
    private TextView tbxTextInAvatar;

    /**
     * True when a picture exists. initAvatar sets it from the database, and the upload paths set
     * it once a new picture is sent. The avatar tap opens ImagePreviewActivity only while it is
     * true.
     */
    private boolean userHasProfileImage = false;


    /**
     * Last full-size bitmap handed to FileUploader, kept after the upload starts.
     */
    Bitmap uploadedPicture;

    /**
     * Stays "" unless the stored user map has a uid; it is appended to the upload query and passed
     * to the single-field update task.
     */
    private String uid = "";

    ///////////adding pictures/////////
    private File cameraImage = null;
    /**
     * onActivityResult's camera branch reads photoFile. When it is null, that branch has no file
     * to rotate or crop.
     */
    private File photoFile = null;
    /**
     * Absolute path of the last file made by createImageFile.
     */
    private String mCurrentPhotoPath;
    //////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_redizajn);
        // Keeps the soft keyboard closed when the screen opens, even though the first field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // setStatusBarColor exists only from API 21. The translucent flag is cleared and the
        // draw-system-bar-backgrounds flag added so that the color actually applies.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }


        userFunctions = new UserFunctions(getApplicationContext());
        utilityFunctions = new UtilityFunctions();
        db = new DatabaseHandler(getApplicationContext());
        // All view lookups and listeners depend on a logged-in user; otherwise the method returns
        // early and the screen shows only the inflated layout.
        if (userFunctions.isUserLoggedIn(getApplicationContext())) {
            user = db.getUserDetails();
            // uid is copied only when the key exists, so later code gets "" rather than null when
            // it is missing.
            if (user.containsKey("uid")) {
                uid = user.get("uid");
            }


            tbxName = (EditText) findViewById(R.id.tbx_name);
            tbxNameLabel = (TextView) findViewById(R.id.tbx_name_label);
            tbxEmail = (TextView) findViewById(R.id.tbx_email);


            buttonSave = (ImageView) findViewById(R.id.my_profile_button_confirm);
            buttonCancelSave = (ImageView) findViewById(R.id.my_profile_button_cancel_change);


            buttonBack = (ImageView) findViewById(R.id.my_profile_image_arrow_back);

            btnTakePhoto = (ImageView) findViewById(R.id.my_profile_take_photo);
            txtTitle = (TextView) findViewById(R.id.my_profile_textbox1);
            txtEmailLabel = (TextView) findViewById(R.id.tbx_email_label);

            imgAvatar = (ImageView) findViewById(R.id.my_profile_avatar);
            tbxTextInAvatar = (TextView) findViewById(R.id.my_profile_text_in_avatar);


            tbxNonSystemEmail = (EditText) findViewById(R.id.tbx_nonsystem_email);
            tbxPhone = (EditText) findViewById(R.id.tbx_phone);
            tbxWebAddress = (EditText) findViewById(R.id.tbx_webaddress);
            tbxGender = (EditText) findViewById(R.id.tbx_gender);
            tbxBirthDate = (EditText) findViewById(R.id.tbx_birthdate);
            tbxOccupation = (EditText) findViewById(R.id.tbx_occupation);
            tbxAboutMe = (EditText) findViewById(R.id.tbx_aboutme);

            tbxNonSystemEmailLabel = (TextView) findViewById(R.id.tbx_nonsystem_email_label);
            tbxPhoneLabel = (TextView) findViewById(R.id.tbx_phone_label);
            tbxWebAddressLabel = (TextView) findViewById(R.id.tbx_webaddress_label);
            tbxGenderLabel = (TextView) findViewById(R.id.tbx_gender_label);
            tbxBirthDateLabel = (TextView) findViewById(R.id.tbx_birthdate_label);
            tbxOccupationLabel = (TextView) findViewById(R.id.tbx_occupation_label);
            tbxAboutMeLabel = (TextView) findViewById(R.id.tbx_aboutme_label);


            // The fields are filled before setLayoutLook, which styles each field by whether it is
            // empty. They are also filled before any text watcher is attached, so loading stored
            // values neither sets the changed flags nor shows the save icon.
            tbxName.setText(user.get("name"));
            tbxEmail.setText(user.get("email"));
            tbxNonSystemEmail.setText(user.get("public_email"));
            tbxPhone.setText(user.get("phone_number"));
            tbxWebAddress.setText(user.get("web_address"));
            tbxGender.setText(user.get("gender"));
            tbxBirthDate.setText(user.get("birth_date"));
            tbxOccupation.setText(user.get("occupation"));
            tbxAboutMe.setText(user.get("about_me"));

            // The stored path gives the file name under which initAvatar looks for the cached
            // picture in app-private storage, so both statics must be set before initAvatar runs.
            String tempProfileImagePath = user.get("image_path");
            profileImagePath = tempProfileImagePath;
            profileImageName = utilityFunctions.getImageNameFromPath(tempProfileImagePath);

            initAvatar();

            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a picture the tap does nothing; the preview receives only the cached
                    // file name and the caller's name.
                    if (userHasProfileImage) {
                        Intent intent = new Intent(getApplicationContext(), ImagePreviewActivity.class);
                        intent.putExtra("image_name", profileImageName);
                        intent.putExtra("activity_from", "ProfileActivity");
                        startActivity(intent);
                    }
                }
            });


            // Both popup layouts are inflated once here and reused on every press of the
            // take-photo icon.
            LinearLayout popup_main_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.take_photo, null);
            LinearLayout popup_tr_back_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.selected_user_popup_tr_back, null);
            take_photo_popup = new PopupWindow(popup_main_layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            take_photo_transparent_popup = new PopupWindow(popup_tr_back_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


            ll_main_content = (LinearLayout) findViewById(R.id.ll_myprofile_main_content);
            progressBar = (ProgressBar) findViewById(R.id.my_profile_progress_bar);



            // setLayoutLook needs the texts filled in above; setFontForControls needs every view
            // already looked up.
            setLayoutLook();
            setFontForControls();


            // Any edit to the name sets nameChanged. The save icon appears only when the text is
            // longer than 3 characters: "Ann" keeps the photo icon, while "Anna" shows save. This
            // mirrors the minimum length SaveChanges enforces after trimming.
            tbxName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    nameChanged = true;
                    if (editable.length() > 3)
                        displayActiveBarIcons(false);
                    else
                        displayActiveBarIcons(true);
                }
            });

            // Empty email and phone count as valid, so only filled fields are checked. Email is
            // checked first, so when both are wrong only the email toast appears.
            // displayActiveBarIcons(true) runs after SaveChanges returns, including when
            // SaveChanges refused a short name.
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        boolean validEmail = tbxNonSystemEmail.getText().length() > 0 ? utilityFunctions.checkEmail(tbxNonSystemEmail.getText().toString()) : true;
                        boolean validPhoneNumber = tbxPhone.getText().length() > 0 ? utilityFunctions.checkPhoneNumber(tbxPhone.getText().toString().trim()) : true;
                        if(!validEmail){
                            Toast.makeText(getApplicationContext(),"Email address is not valid", Toast.LENGTH_SHORT).show();
                        }else{
                            if(!validPhoneNumber){
                                Toast.makeText(getApplicationContext(),"Phone number is not valid", Toast.LENGTH_SHORT).show();
                            }else
                            {
                                SaveChanges();
                                displayActiveBarIcons(true);
                            }
                        }
                    }catch (InterruptedException e) {
                        Toast.makeText(getApplicationContext(),"Saving profile details was interrupted",Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        Toast.makeText(getApplicationContext(),"Error while saving profile details",Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });

            // Goes to SettingsActivity with CLEAR_TOP, which removes activities stacked above an
            // existing instance, and finishes this screen; the hardware back key in onKeyDown does
            // the same.
            buttonBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent main = new Intent(getApplicationContext(), SettingsActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                    finish();
                }
            });


            btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From API 23 the storage permission is a runtime permission. Without it the
                    // popups are not shown here; onRequestPermissionsResult shows them after a
                    // grant. Earlier versions skip straight to the popups.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                        // The backdrop is shown first so the chooser sits above it, and the status
                        // bar is darkened to match the backdrop.
                        take_photo_transparent_popup.showAtLocation(view, Gravity.CENTER, 0, 0);
                        changeActionBarColor(true);
                        take_photo_popup.showAtLocation(view, Gravity.CENTER, 0, 0);
                    }


                }
            });

            // Tapping anywhere on the backdrop closes both popups and restores the status bar
            // color.
            popup_tr_back_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePopupWindow();
                }
            });
            // Child index 1 of the take_photo layout is used as the camera option and index 3 as
            // the gallery option, so reordering that layout's children changes which action each
            // row starts.
            popup_main_layout.getChildAt(1).setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    closePopupWindow();
                    // The camera picker returns an image Uri to processImage. It uses a fixed
                    // image name with no timestamp, so each capture reuses the same name.
                    new PickerBuilder(ProfileActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                            .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                                @Override
                                public void onImageReceived(Uri imageUri) {
                                    try {
                                        processImage(imageUri);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setImageName("WintuProfileImage")
                            .withTimeStamp(false)
                            .setCropScreenColor(Color.parseColor("#9dce00"))
                            .start();
                }
            });
            popup_main_layout.getChildAt(3).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    closePopupWindow();
                    // Same flow as the camera option, but picking from the gallery; a refused
                    // permission is handled by an empty listener, so nothing visible happens.
                    new PickerBuilder(ProfileActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                            .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                                @Override
                                public void onImageReceived(Uri imageUri) {
                                    try {
                                        processImage(imageUri);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setImageName("WintuProfileImage")
                            .withTimeStamp(false)
                            .setCropScreenColor(Color.parseColor("#9dce00"))
                            .setOnPermissionRefusedListener(new PickerBuilder.onPermissionRefusedListener() {
                                @Override
                                public void onPermissionRefused() {

                                }
                            })
                            .start();
                }
            });


            // Cancel only restores the icons; the edited text, and the changed flags set by the
            // watchers, stay as they are.
            buttonCancelSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonCancelSave.setVisibility(View.GONE);
                    buttonSave.setVisibility(View.GONE);
                    btnTakePhoto.setVisibility(View.VISIBLE);
                }
            });
        } else {
            return;
        }

        // The field listeners from here on use views looked up in the logged-in block above, so
        // without a logged-in user the screen stops before them.
        tbxName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxName.getLayoutParams();
                if (hasFocus) {
                    tbxNameLabel.setVisibility(View.VISIBLE);
                    tbxName.setTextColor(Color.parseColor("#000000"));
                    tbxName.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxName.setHint("");
                } else {
                    if (tbxName.getText().toString().equals("")) {
                        tbxNameLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxName.setHint("Name");
                        tbxName.setTextColor(Color.parseColor("#60000000"));
                        tbxName.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxNameLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);

                        tbxName.setTextColor(Color.parseColor("#000000"));
                        tbxName.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Floating-label behaviour of the public email field, with hint "Email".
        tbxNonSystemEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxNonSystemEmail.getLayoutParams();
                if (hasFocus) {
                    tbxNonSystemEmailLabel.setVisibility(View.VISIBLE);
                    tbxNonSystemEmail.setTextColor(Color.parseColor("#000000"));
                    tbxNonSystemEmail.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxNonSystemEmail.setHint("");
                } else {
                    if (tbxNonSystemEmail.getText().toString().equals("")) {
                        tbxNonSystemEmailLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxNonSystemEmail.setHint("Email");
                        tbxNonSystemEmail.setTextColor(Color.parseColor("#60000000"));
                        tbxNonSystemEmail.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxNonSystemEmailLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxNonSystemEmail.setTextColor(Color.parseColor("#000000"));
                        tbxNonSystemEmail.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Unlike the name watcher, this shows the save icon on every edit, even when the field is
        // cleared. The flag is set only when text remains.
        tbxNonSystemEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) nonSystemEmailNChanged = true;

                displayActiveBarIcons(false);
            }
        });

        // Floating-label behaviour of the phone field, with hint "Phone number".
        tbxPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxPhone.getLayoutParams();
                if (hasFocus) {
                    tbxPhoneLabel.setVisibility(View.VISIBLE);
                    tbxPhone.setTextColor(Color.parseColor("#000000"));
                    tbxPhone.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxPhone.setHint("");
                } else {
                    if (tbxPhone.getText().toString().equals("")) {
                        tbxPhoneLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxPhone.setHint("Phone number");
                        tbxPhone.setTextColor(Color.parseColor("#60000000"));
                        tbxPhone.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxPhoneLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxPhone.setTextColor(Color.parseColor("#000000"));
                        tbxPhone.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Shows the save icon on any phone edit; phoneChanged is set only while text is present.
        tbxPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) phoneChanged = true;
                displayActiveBarIcons(false);
            }
        });

        // Floating-label behaviour of the web address field, with hint "Web address".
        tbxWebAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxWebAddress.getLayoutParams();
                if (hasFocus) {
                    tbxWebAddressLabel.setVisibility(View.VISIBLE);
                    tbxWebAddress.setTextColor(Color.parseColor("#000000"));
                    tbxWebAddress.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxWebAddress.setHint("");
                } else {
                    if (tbxWebAddress.getText().toString().equals("")) {
                        tbxWebAddressLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxWebAddress.setHint("Web address");
                        tbxWebAddress.setTextColor(Color.parseColor("#60000000"));
                        tbxWebAddress.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxWebAddressLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxWebAddress.setTextColor(Color.parseColor("#000000"));
                        tbxWebAddress.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Shows the save icon on any web address edit; the flag is set only while text is present.
        tbxWebAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) webAddressChanged = true;
                displayActiveBarIcons(false);
            }
        });

        // Floating-label behaviour of the gender field, with hint "Gender".
        tbxGender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxGender.getLayoutParams();
                if (hasFocus) {
                    tbxGenderLabel.setVisibility(View.VISIBLE);
                    tbxGender.setTextColor(Color.parseColor("#000000"));
                    tbxGender.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxGender.setHint("");
                } else {
                    if (tbxGender.getText().toString().equals("")) {
                        tbxGenderLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxGender.setHint("Gender");
                        tbxGender.setTextColor(Color.parseColor("#60000000"));
                        tbxGender.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxGenderLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxGender.setTextColor(Color.parseColor("#000000"));
                        tbxGender.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Shows the save icon on any gender edit; the flag is set only while text is present.
        tbxGender.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) genderChanged = true;
                displayActiveBarIcons(false);
            }
        });

        // Floating-label behaviour of the birth date field, with hint "Birth date".
        tbxBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxBirthDate.getLayoutParams();
                if (hasFocus) {
                    tbxBirthDateLabel.setVisibility(View.VISIBLE);
                    tbxBirthDate.setTextColor(Color.parseColor("#000000"));
                    tbxBirthDate.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxBirthDate.setHint("");
                } else {
                    if (tbxBirthDate.getText().toString().equals("")) {
                        tbxBirthDateLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxBirthDate.setHint("Birth date");
                        tbxBirthDate.setTextColor(Color.parseColor("#60000000"));
                        tbxBirthDate.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxBirthDateLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxBirthDate.setTextColor(Color.parseColor("#000000"));
                        tbxBirthDate.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Shows the save icon on any birth date edit; the flag is set only while text is present.
        tbxBirthDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) birthDateChanged = true;
                displayActiveBarIcons(false);
            }
        });

        // Floating-label behaviour of the occupation field, with hint "Occupation".
        tbxOccupation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxOccupation.getLayoutParams();
                if (hasFocus) {
                    tbxOccupationLabel.setVisibility(View.VISIBLE);
                    tbxOccupation.setTextColor(Color.parseColor("#000000"));
                    tbxOccupation.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxOccupation.setHint("");
                } else {
                    if (tbxOccupation.getText().toString().equals("")) {
                        tbxOccupationLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxOccupation.setHint("Occupation");
                        tbxOccupation.setTextColor(Color.parseColor("#60000000"));
                        tbxOccupation.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxOccupationLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxOccupation.setTextColor(Color.parseColor("#000000"));
                        tbxOccupation.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Shows the save icon on any occupation edit; the flag is set only while text is present.
        tbxOccupation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) occupationChanged = true;
                displayActiveBarIcons(false);
            }
        });

        // Floating-label behaviour of the about-me field, with hint "About me".
        tbxAboutMe.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxAboutMe.getLayoutParams();
                if (hasFocus) {
                    tbxAboutMeLabel.setVisibility(View.VISIBLE);
                    tbxAboutMe.setTextColor(Color.parseColor("#000000"));
                    tbxAboutMe.setHintTextColor(Color.parseColor("#000000"));
                    paramsName.setMargins(0, 0, 0, 0);
                    tbxAboutMe.setHint("");
                } else {
                    if (tbxAboutMe.getText().toString().equals("")) {
                        tbxAboutMeLabel.setVisibility(View.GONE);
                        paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
                        tbxAboutMe.setHint("About me");
                        tbxAboutMe.setTextColor(Color.parseColor("#60000000"));
                        tbxAboutMe.setHintTextColor(Color.parseColor("#60000000"));
                    }
                    else {
                        tbxAboutMeLabel.setVisibility(View.VISIBLE);
                        paramsName.setMargins(0, 0, 0, 0);
                        tbxAboutMe.setTextColor(Color.parseColor("#000000"));
                        tbxAboutMe.setHintTextColor(Color.parseColor("#000000"));
                    }
                }

            }
        });

        // Shows the save icon on any about-me edit; the flag is set only while text is present.
        tbxAboutMe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) aboutMeChanged = true;
                displayActiveBarIcons(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    take_photo_transparent_popup.showAtLocation((View) findViewById(R.id.my_profile_take_photo), Gravity.CENTER, 0, 0);
                    changeActionBarColor(true);
                    take_photo_popup.showAtLocation((View) findViewById(R.id.my_profile_take_photo), Gravity.CENTER, 0, 0);
                }
            }
            // This break sits after the case's closing brace but still ends the case, since braces
            // do not end a switch case.
            break;
        }
    }

    // Function that shows the picked picture as the avatar and uploads it as JPEG
    private void processImage(Uri imageUri) {
        try {
            // Decodes the whole picked image through the content resolver, at full resolution,
            // before any scaling.
            Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);


            // convert it to a round bitmap and display it in the 'ImageView' control
            Bitmap roundedBitmap = getRoundBitmap(bmp, imgAvatar.getWidth());
            imgAvatar.setImageBitmap(roundedBitmap);
            // Only the on-screen avatar is rounded; the upload gets the full-size bitmap,
            // compressed to JPEG in memory and wrapped in a stream, so no temporary file is
            // written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // compress the bitmap for JPEG format and 85% quality
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);

            // get a byte array representing the JPEG picture
            byte[] imageBytes = baos.toByteArray();

            // convert the byte array to an 'InputStream' object
            ByteArrayInputStream fis = new ByteArrayInputStream(imageBytes);

            // The main content is hidden and the progress bar shown from here until
            // DownloadInBack.onPostExecute, or a failed image lookup, reverses it.
            uploadedPicture = bmp;
            setProgressBarIndeterminateVisibility(true);
            progressBar.setVisibility(View.VISIBLE);
            ll_main_content.setVisibility(View.GONE);
            tbxTextInAvatar.setVisibility(View.GONE);
            userHasProfileImage = true;
            // The upload runs asynchronously. onUploadComplete then fetches the stored copy from
            // the server, and ll_main_content only becomes visible again when DownloadInBack
            // finishes or the lookup fails. If uid is empty, the query ends with "uid=".
            FileUploader f = new FileUploader(this, "profile.jpg", fis, "tag=image_profile_upload&file_type=jpg&uid=" + uid);
            // FileUploader runs the upload and calls back onUploadComplete on this activity, which
            // starts the download that ends the loading state.
            f.start();

        }
        catch (Exception e) {
            // Any failure, such as an unreadable Uri, is only logged. If it happens after the
            // views were hidden, nothing here shows them again.
            e.printStackTrace();
        }
    }


    private Uri getContentUriForImage(String fileUri) {
        String MediaPath = fileUri.substring(7, fileUri.length());

        Uri newUri = null;
        try {

            ContentResolver cr = this.getContentResolver();
            ContentValues cv = new ContentValues();
            // Registers a MediaStore row whose DATA column is the file path, then looks the path
            // up again to obtain that row's id.
            cv.put(MediaStore.Images.Media.DATA, MediaPath);
            cv.put("isprivate", 0);
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

            // check existing
            final String[] cursorColumns =
                    {
                            MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA
                    };
            final String whereClause = MediaStore.Images.ImageColumns.DATA + " = ?";
            final String[] whereArgs =
                    {
                            MediaPath
                    };

            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursorColumns, whereClause, whereArgs, "");

            // Only the first matching row is used. With no match, or any exception, the method
            // returns null.
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToFirst();

                int idxId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int imageId = cursor.getInt(idxId);

                // make a content uri
                newUri = Uri.parse("content://media/external/images/media/" + imageId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return newUri;
    }


    // Function that creates a unique filename to be used as a
// temporary location for the captured picture from the camera
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        File image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        // The path is kept in mCurrentPhotoPath as well as returned.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Looks for the newest image by DATE_TAKEN and returns its file. Column 1 is DATA because of
     * the projection order. Returns null when there is no row, the path is null, the file no
     * longer exists, or the query fails.
     */
    private File getLastTakenImage() {
        File result = null;

        try {
            final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
            final String imageOrderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            final Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);

            if (imageCursor.moveToFirst()) {
                String fullPath = imageCursor.getString(1);

                if (fullPath != null) {
                    File imageFile = new File(fullPath);
                    if (imageFile.exists()) {
                        result = imageFile;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, not auto-repeat events. Returning true consumes the key
        // so the default back behaviour does not also finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent main = new Intent(getApplicationContext(), SettingsActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Sends the whole profile, not just the changed fields. The only check done here is the name
     * length, and only after the name was edited.
     */
    private void SaveChanges() throws InterruptedException, ExecutionException {
        String name = tbxName.getText().toString();
        if(nameChanged){
            // The order matters: trim and collapse space runs first, then remove line breaks. So "
            // Ann   Lee " becomes "Ann Lee", but "Ann \n Lee" becomes "Ann  Lee" with two spaces,
            // because the spaces met only after the break was removed.
            name = name.trim().replaceAll(" +", " ");
            name = name.replaceAll("\\r\\n|\\r|\\n", "");

            // A normalized name of 3 characters or fewer is refused, for example " Al  " becomes
            // "Al" (2): a toast and a field error are shown and nothing is sent.
            if (name.length() < 4) {
                Toast.makeText(getApplicationContext(),"Name must be longer then 3 characters",Toast.LENGTH_SHORT).show();
                tbxName.setError("Name must be longer then 3 characters");
                return;
            }else
                tbxName.setText(name); // In case duplicate space/characters are entered

        }

        // All fields are taken as they currently read, together with uid and password from the
        // stored user map; the changed flags play no part here.
        MyProfileData myProfileData = new MyProfileData(user.get("uid"), user.get("password"), name, tbxNonSystemEmail.getText().toString(), tbxPhone.getText().toString(), tbxWebAddress.getText().toString(), tbxGender.getText().toString(), tbxBirthDate.getText().toString(), tbxOccupation.getText().toString(), tbxAboutMe.getText().toString());
        // ChangeNew runs asynchronously, so SaveChanges returns before the server answers; the
        // result shows up later as a toast.
        new ChangeNew().execute(myProfileData);
    }

    /**
     * Loads the font asset once and applies the same typeface to the title, the input fields and
     * their labels; it must run after the view lookups in onCreate.
     */
    private void setFontForControls() {
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        txtTitle.setTypeface(myTypeface);
        tbxName.setTypeface(myTypeface);
        tbxEmail.setTypeface(myTypeface);

        tbxNonSystemEmail.setTypeface(myTypeface);
        tbxPhone.setTypeface(myTypeface);
        tbxWebAddress.setTypeface(myTypeface);
        tbxGender.setTypeface(myTypeface);
        tbxBirthDate.setTypeface(myTypeface);
        tbxOccupation.setTypeface(myTypeface);
        tbxAboutMe.setTypeface(myTypeface);

        txtEmailLabel.setTypeface(myTypeface);

        tbxNonSystemEmailLabel.setTypeface(myTypeface);
        tbxPhoneLabel.setTypeface(myTypeface);
        tbxWebAddressLabel.setTypeface(myTypeface);
        tbxGenderLabel.setTypeface(myTypeface);
        tbxBirthDateLabel.setTypeface(myTypeface);
        tbxOccupationLabel.setTypeface(myTypeface);
        tbxAboutMeLabel.setTypeface(myTypeface);
    }

    /**
     * Dismisses only when both popups are showing, backdrop first, and only then restores the
     * normal status bar color.
     */
    private void closePopupWindow() {
        if (take_photo_popup.isShowing() && take_photo_transparent_popup.isShowing()) {
            take_photo_transparent_popup.dismiss();
            take_photo_popup.dismiss();
            changeActionBarColor(false);
        }
    }

    /**
     * false shows the save icon in place of the take-photo icon; true swaps them back. The cancel
     * icon's visibility is not touched here.
     */
    private void displayActiveBarIcons(boolean hideSave) {
        if (!hideSave) {
            btnTakePhoto.setVisibility(View.GONE);
            buttonSave.setVisibility(View.VISIBLE);
        } else {
            btnTakePhoto.setVisibility(View.VISIBLE);
            buttonSave.setVisibility(View.GONE);
        }
    }

    /**
     * dark sets the 70%-transparency black color matching the popup backdrop; otherwise the normal
     * status bar color returns. Below API 21 both branches do nothing.
     */
    private void changeActionBarColor(boolean dark) {
        if (dark) {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.black0_70_transparency));
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
            }
        }
    }

    /**
     * Gives each field the same resting style its focus listener applies on focus loss, chosen by
     * whether the stored value is empty, so the screen opens looking as if every field had just
     * lost focus.
     */
    private void setLayoutLook() {
        LinearLayout.LayoutParams paramsName = (LinearLayout.LayoutParams) tbxName.getLayoutParams();
        if (tbxName.getText().toString().equals("")) {
            tbxNameLabel.setVisibility(View.GONE);
            paramsName.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxName.setHint("Name");
            tbxName.setTextColor(Color.parseColor("#60000000"));
            tbxName.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxNameLabel.setVisibility(View.VISIBLE);
            paramsName.setMargins(0, 0, 0, 0);
            tbxName.setTextColor(Color.parseColor("#000000"));
            tbxName.setHintTextColor(Color.parseColor("#000000"));

        }

        LinearLayout.LayoutParams paramsNonSystemEmail = (LinearLayout.LayoutParams) tbxNonSystemEmail.getLayoutParams();
        if (tbxNonSystemEmail.getText().toString().equals("")) {
            tbxNonSystemEmailLabel.setVisibility(View.GONE);
            paramsNonSystemEmail.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxNonSystemEmail.setHint("Email");
            tbxNonSystemEmail.setTextColor(Color.parseColor("#60000000"));
            tbxNonSystemEmail.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxNonSystemEmailLabel.setVisibility(View.VISIBLE);
            paramsNonSystemEmail.setMargins(0, 0, 0, 0);
            tbxNonSystemEmail.setTextColor(Color.parseColor("#000000"));
            tbxNonSystemEmail.setHintTextColor(Color.parseColor("#000000"));
        }

        LinearLayout.LayoutParams paramsPhone = (LinearLayout.LayoutParams) tbxPhone.getLayoutParams();
        if (tbxPhone.getText().toString().equals("")) {
            tbxPhoneLabel.setVisibility(View.GONE);
            paramsPhone.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxPhone.setHint("Phone number");
            tbxPhone.setTextColor(Color.parseColor("#60000000"));
            tbxPhone.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxPhoneLabel.setVisibility(View.VISIBLE);
            paramsPhone.setMargins(0, 0, 0, 0);
            tbxPhone.setTextColor(Color.parseColor("#000000"));
            tbxPhone.setHintTextColor(Color.parseColor("#000000"));
        }

        LinearLayout.LayoutParams paramsWebAddress = (LinearLayout.LayoutParams) tbxWebAddress.getLayoutParams();
        if (tbxWebAddress.getText().toString().equals("")) {
            tbxWebAddressLabel.setVisibility(View.GONE);
            paramsWebAddress.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxWebAddress.setHint("Web address");
            tbxWebAddress.setTextColor(Color.parseColor("#60000000"));
            tbxWebAddress.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxWebAddressLabel.setVisibility(View.VISIBLE);
            paramsWebAddress.setMargins(0, 0, 0, 0);
            tbxWebAddress.setTextColor(Color.parseColor("#000000"));
            tbxWebAddress.setHintTextColor(Color.parseColor("#000000"));
        }

        LinearLayout.LayoutParams paramsGender = (LinearLayout.LayoutParams) tbxGender.getLayoutParams();
        if (tbxGender.getText().toString().equals("")) {
            tbxGenderLabel.setVisibility(View.GONE);
            paramsGender.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxGender.setHint("Gender");
            tbxGender.setTextColor(Color.parseColor("#60000000"));
            tbxGender.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxGenderLabel.setVisibility(View.VISIBLE);
            paramsGender.setMargins(0, 0, 0, 0);
            tbxGender.setTextColor(Color.parseColor("#000000"));
            tbxGender.setHintTextColor(Color.parseColor("#000000"));
        }

        LinearLayout.LayoutParams paramsBirthDate = (LinearLayout.LayoutParams) tbxBirthDate.getLayoutParams();
        if (tbxBirthDate.getText().toString().equals("")) {
            tbxBirthDateLabel.setVisibility(View.GONE);
            paramsBirthDate.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxBirthDate.setHint("Birth date");
            tbxBirthDate.setTextColor(Color.parseColor("#60000000"));
            tbxBirthDate.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxBirthDateLabel.setVisibility(View.VISIBLE);
            paramsBirthDate.setMargins(0, 0, 0, 0);
            tbxBirthDate.setTextColor(Color.parseColor("#000000"));
            tbxBirthDate.setHintTextColor(Color.parseColor("#000000"));
        }

        LinearLayout.LayoutParams paramsOccupation = (LinearLayout.LayoutParams) tbxOccupation.getLayoutParams();
        if (tbxOccupation.getText().toString().equals("")) {
            tbxOccupationLabel.setVisibility(View.GONE);
            paramsOccupation.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxOccupation.setHint("Occupation");
            tbxOccupation.setTextColor(Color.parseColor("#60000000"));
            tbxOccupation.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxOccupationLabel.setVisibility(View.VISIBLE);
            paramsOccupation.setMargins(0, 0, 0, 0);
            tbxOccupation.setTextColor(Color.parseColor("#000000"));
            tbxOccupation.setHintTextColor(Color.parseColor("#000000"));
        }

        LinearLayout.LayoutParams paramsAboutMe = (LinearLayout.LayoutParams) tbxAboutMe.getLayoutParams();
        if (tbxAboutMe.getText().toString().equals("")) {
            tbxAboutMeLabel.setVisibility(View.GONE);
            paramsAboutMe.setMargins(0, Math.round(utilityFunctions.convertDpToPixel(10)), 0, Math.round(utilityFunctions.convertDpToPixel(8)));
            tbxAboutMe.setHint("About me");
            tbxAboutMe.setTextColor(Color.parseColor("#60000000"));
            tbxAboutMe.setHintTextColor(Color.parseColor("#60000000"));
        }
        else {
            tbxAboutMeLabel.setVisibility(View.VISIBLE);
            paramsAboutMe.setMargins(0, 0, 0, 0);
            tbxAboutMe.setTextColor(Color.parseColor("#000000"));
            tbxAboutMe.setHintTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Decides between a picture and initials from the database's record, then draws the cached
     * file, or the initials over a placeholder drawable.
     */
    private void initAvatar() {
        userHasProfileImage = userFunctions.hasUserProfileImage(db);

        if (userHasProfileImage) {
            tbxTextInAvatar.setVisibility(View.GONE);
            try {
                // The file is read from app-private storage under profileImageName. If it is
                // missing, the IOException is only logged, and the initials stay hidden without an
                // image being set here.
                FileInputStream in = openFileInput(profileImageName);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                // 40 is a size in dp; getRoundBitmap converts it to pixels.
                imgAvatar.setImageBitmap(getRoundBitmap(bmp, 40));

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            // Initials come from the stored name through getFirstLetters, over a fixed avatar
            // drawable.
            String name = user.get("name");
            String first_letters = utilityFunctions.getFirstLetters(name);
            tbxTextInAvatar.setText(first_letters);
            tbxTextInAvatar.setVisibility(View.VISIBLE);
            imgAvatar.setImageResource(R.drawable.avatar_color3_with_white_border);
        }

    }

    /**
     * Raw-thread download: the fixed host prefix in the URL is swapped for
     * WintuData.SERVER_ADDRESS, the response is copied into app-private storage, and then the
     * static name/path and the database record are updated. Errors go to showToast, because this
     * runs off the main thread.
     */
    private void downloadFileInBackground(String URL, final String nameInCache, final String pathInDb) throws IOException {
        URL = URL.replace("https://media.example", WintuData.SERVER_ADDRESS);
        final String finalURL = URL;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(finalURL);
                    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setDoInput(true);
                    httpConnection.setUseCaches(false);
                    httpConnection.setRequestMethod("GET");
                    httpConnection.connect();

                    InputStream input = httpConnection.getInputStream();
                    FileOutputStream fsOut = openFileOutput(nameInCache, Context.MODE_PRIVATE);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // read returns -1 at end of stream, which ends the loop; each chunk is written
                    // with its actual length, so a short last chunk is not padded.
                    while ((bytesRead = input.read(buffer)) > 0) {
                        fsOut.write(buffer, 0, bytesRead);

                    }
                    fsOut.close();
                    input.close();
                    httpConnection.disconnect();
                    // Name, path and database are updated only after the whole file has been
                    // written and the streams closed.
                    profileImageName = nameInCache;
                    profileImagePath = pathInDb;
                    db.updateUser("image_path", pathInDb, user.get("uid"));
                    Log.d("download", profileImageName + " " + profileImagePath);
                } catch (Exception e) {
                    showToast("Download error! " + e.getClass().getName() + " " + e.getMessage());
                    Log.d("Download_error", e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Background download of the stored profile picture. Parameters are, in order: the URL, the
     * file name in app storage, and the path saved as image_path. onPostExecute ends the loading
     * state started by the upload.
     */
    private class DownloadInBack extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String finalURL = params[0];
                String nameInCache = params[1];
                String pathInDb = params[2];

                URL url = new URL(finalURL);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setDoInput(true);
                httpConnection.setUseCaches(false);
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                InputStream input = httpConnection.getInputStream();
                // MODE_PRIVATE overwrites any earlier file with the same name in app storage.
                FileOutputStream fsOut = openFileOutput(nameInCache, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) > 0) {
                    fsOut.write(buffer, 0, bytesRead);

                }
                fsOut.close();
                input.close();
                httpConnection.disconnect();
                profileImageName = nameInCache;
                profileImagePath = pathInDb;
                // The local user record gets the new image_path only after a complete download, so
                // the database and cached file stay in step.
                db.updateUser("image_path", pathInDb, user.get("uid"));
            } catch (Exception e) {
                Log.d("Download_error", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void b) {
            // Runs after doInBackground whether or not the download worked, since doInBackground
            // catches every Exception itself. This is what shows the main content again after an
            // upload.
            ll_main_content.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Asks the server through getUserImage for the user's stored picture and takes its file name
     * from image.file. With a name N it downloads SERVER_ADDRESS + "/uploads/N" into app storage
     * as N and records "/uploads/N". It identifies the user through the stored map's uid.
     */
    public void downloadProfilePicture(String personalNumber) throws Exception {
        try {
            new DatabaseHandler(getApplicationContext());
            UtilityFunctions utilities = new UtilityFunctions();
            UserFunctions userFunction = new UserFunctions(getApplicationContext());
            String cachedFileName = "";
            // If there is no JSON, cachedFileName stays "". The download then targets the bare
            // upload directory and pathInDb becomes "/uploads/". A missing "image" key throws and
            // is caught below: no download starts, and the screen leaves its loading state there.
            JSONObject json = userFunction.getUserImage(user.get("uid"));
            if (json != null) {
                JSONObject jsonImage = json.getJSONObject("image");
                if (jsonImage != null) {
                    cachedFileName = utilities.getImageNameFromPath(jsonImage.getString("file"));
                }
            }
            String pathInDb = SERVER_UPLOAD_DIR + cachedFileName;
            String URLpatch = SERVER_ADDRESS + SERVER_UPLOAD_DIR + cachedFileName;

            new DownloadInBack().execute(URLpatch, cachedFileName, pathInDb);

        } catch (Exception e) {
            e.printStackTrace();
            // The visibility changes are posted to the main thread, so this recovery works
            // whichever thread downloadProfilePicture runs on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_main_content.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends ".jpg" to the given number, for example "123" gives "123.jpg".
     */
    public static String getProfilePictureFileNameForCache(String personalNumber) {
        return personalNumber + ".jpg";
    }

    /**
     * Called by FileUploader once the upload finishes; fetching the server's copy is what
     * eventually shows the content again, and a failure here is only logged.
     */
    @Override
    public void onUploadComplete() {
        try {
            downloadProfilePicture(user.get("uid"));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Toasts are shown directly on the main thread and posted with runOnUiThread otherwise, which
     * lets background code such as downloadFileInBackground report errors.
     */
    public void showToast(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Scales the source to a square of the converted size, ignoring aspect ratio, so a 4:3 photo
     * is squeezed. It keeps only the pixels inside a circle and adds a thin translucent ring. The
     * size argument is treated as dp.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap, int pixelss) {
        UtilityFunctions utility = new UtilityFunctions();
        int pixels = (int) utility.convertDpToPixel(pixelss);

        // fall back to a default size when the requested size is zero
        if (pixels == 0) {
            pixels = 50;
        }
        // The output is ARGB_8888, so the corners outside the circle can stay fully transparent.
        Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, pixels, pixels, false);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the canvas to transparent before the circle is drawn; the circle's color matters
        // only as a mask.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(bitmap1.getWidth() / 2 + 0.7f, bitmap1.getHeight() / 2 + 0.7f,
                bitmap1.getWidth() / 2 + 0.1f, paint);
        // With SRC_IN the scaled bitmap is drawn only where the circle already put opaque pixels,
        // which cuts it to a disc.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap1, rect, rect, paint);
        Paint paint1 = new Paint();
        // The ring is semi-transparent white with a 2 px stroke, centred on the bitmap's middle
        // and using its width as the diameter.
        paint1.setColor(0x55ffffff);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(2.0f);
        canvas.drawCircle(bitmap1.getWidth() / 2, bitmap1.getWidth() / 2, bitmap1.getWidth() / 2, paint1);
        return output;
    }

    /**
     * Bakes the EXIF orientation into the pixels. Dimensions come from a bounds-only decode and
     * the full bitmap from a second decode; it is rotated about its centre and written back over
     * the same file as JPEG quality 100. Nothing is written when the angle is 0.
     */
    private void rotateImage(File imgFile) {
        Bitmap originalImage;
        try {
            String path = imgFile.getAbsolutePath();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            originalImage = BitmapFactory.decodeFile(path, opts);

            // Get the necessary orientation
            int angle = getCameraPhotoOrientation(imgFile);
            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle, originalImage.getWidth() / 2.0f, originalImage.getHeight() / 2.0f);
                Bitmap rotatedBitmap = Bitmap.createBitmap(originalImage, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);

                FileOutputStream out = new FileOutputStream(path);
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees: 90, 180 or 270. Any other value, including a
     * missing tag or a read failure, gives 0.
     */
    private int getCameraPhotoOrientation(File imagePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;

            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;

            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;

            }

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return rotate;
    }

    /**
     * The popups are closed first, whichever request returned. A select result that carries a Uri
     * is treated as a gallery pick and cropped directly. A result with no data is treated as a
     * camera capture: photoFile is rotated, registered in MediaStore and its content Uri cropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        closePopupWindow();
        switch (requestCode) {
            case CODE_IMAGE_SELECT: {// Checks if result came from select photo or from take photo
                if (resultCode == RESULT_OK) {
                    Uri imageUri = null;
                    Uri cameraImageUri;

                    if (data != null)// Result came from select photo
                    {
                        imageUri = data.getData();
                        if (imageUri != null) {
                            crop(imageUri);
                            return;
                        }
                        cameraImageUri = null;
                    } else// Result came from take photo
                    {
                        if (photoFile != null) {
                            rotateImage(photoFile);
                            imageUri = Uri.fromFile(photoFile);
                            cameraImageUri = getContentUriForImage(imageUri.toString());
                        } else {
                            cameraImageUri = null;
                        }
                    }

                    // Entered only on the camera path, because the gallery path has already
                    // returned. crop receives cameraImageUri, which is null when the MediaStore
                    // lookup found no row.
                    if (imageUri != null) {
                        try {
                            crop(cameraImageUri);
                        } catch (Exception e) {
                            Log.e("ProfileActivity", e.getMessage());
                        }
                    }
                }
                break;
            }
            case CODE_IMAGE_CROP: {
                if (resultCode == RESULT_OK) {
                    try {

                        // The crop returns a Uri, not inline data, because crop asked for
                        // return-data false. A null intent or Uri ends in the catch below, which
                        // shows an "Internal error" toast.
                        Uri temp = data.getData();
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), temp);


                        // convert it to a round bitmap and display it in the 'ImageView' control
                        Bitmap roundedBitmap = getRoundBitmap(bmp, imgAvatar.getWidth());
                        imgAvatar.setImageBitmap(roundedBitmap);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // compress the bitmap for JPEG format and 85% quality
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);

                        // get a byte array representing the JPEG picture
                        byte[] imageBytes = baos.toByteArray();

                        // convert the byte array to an 'InputStream' object
                        ByteArrayInputStream fis = new ByteArrayInputStream(imageBytes);

                        // From here it follows the same steps as processImage: hide the content,
                        // show the progress bar, mark the picture present and upload;
                        // onUploadComplete and DownloadInBack restore the screen.
                        uploadedPicture = bmp;
                        setProgressBarIndeterminateVisibility(true);
                        progressBar.setVisibility(View.VISIBLE);
                        ll_main_content.setVisibility(View.GONE);
                        tbxTextInAvatar.setVisibility(View.GONE);
                        userHasProfileImage = true;
                        FileUploader f = new FileUploader(this, "profile.jpg", fis, "tag=image_profile_upload&file_type=jpg&uid=" + uid);
                        f.start();

                    }
                    catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Internal error " + e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.e(e.getClass().getName(), e.getMessage(), e);
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    // This method asks for the capture of a cropped picture
    private void crop(Uri picUri) {
        // Asks the system crop action for a 1:1 crop scaled to 1080 x 1080 and returned by Uri. If
        // no app handles the action, the exception is caught and logged and no result comes back.
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setData(picUri);

            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);

            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("outputX", 1080);
            cropIntent.putExtra("outputY", 1080);

            cropIntent.putExtra("return-data", false);

            // onActivityResult routes the cropped picture by CODE_IMAGE_CROP. Any other request
            // code would send the result to the default branch, where it is dropped.
            startActivityForResult(cropIntent, CODE_IMAGE_CROP);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the camera/gallery chooser whose result arrives as CODE_IMAGE_SELECT.
     */
    private void profilePicture() {

        testOptions();
    }

    void testOptions() {
        // Camera.
        final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // The gallery pick is added as an extra initial intent, so the chooser offers camera apps
        // and gallery apps in one list.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");

        final Intent chooserIntent = Intent.createChooser(cameraIntent, "");

        // Add the gallery option.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});

        startActivityForResult(chooserIntent, CODE_IMAGE_SELECT);
    }


    /**
     * Updates one profile field: params[0] is the field key and params[1] its value. The server is
     * updated first and the local database only when the reply's error code is 0. mes carries the
     * outcome to onPostExecute.
     */
    private class Change extends AsyncTask<String, Void, Void> {
        private ProgressDialog Dialog;

        @Override
        protected Void doInBackground(String... params) {
            // mes is cleared at the start, so a message left by an earlier task cannot show up as
            // this task's error.
            mes = "";
            try {
                JSONObject json = userFunctions.updateUser(params[0], params[1], uid, user.get("password"));
                // The error field must parse as an integer; any non-zero code makes mes the
                // server's message and skips the local update.
                if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
                    mes = json.getString(KEY_ERROR_MSG);
                }
                else
                {
                    db.updateUser(params[0], params[1], uid);
                }
            }
            catch (Exception e) { // also no reply (null) or a non-numeric error field
                e.printStackTrace();
                mes += "\n" + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty mes means success and shows "Profile saved"; otherwise the collected
            // message is shown, and mes is then cleared for the next task.
            progressBar.setVisibility(View.GONE);
            if (mes.equals("")) {

                Toast.makeText(getApplicationContext(),"Profile saved",Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getApplicationContext(),mes,Toast.LENGTH_SHORT).show();
            mes = "";
        }
    }

    /**
     * Sends the whole MyProfileData built by SaveChanges, using the same reply protocol as Change.
     */
    private class ChangeNew extends AsyncTask<MyProfileData, Void, Void> {

        @Override
        protected Void doInBackground(MyProfileData... params) {
            mes = "";
            try {
                MyProfileData myProfileData = params[0];

                JSONObject json = userFunctions.updateUserMyProfile(myProfileData);
                // A non-zero error code keeps the server's message in mes and leaves the local
                // copy untouched.
                if (Integer.parseInt(json.getString(KEY_ERROR)) != 0) {
                    mes = json.getString(KEY_ERROR_MSG);
                }
                else
                {
                    // The local database is written only after the server accepts the update, so
                    // the stored profile never runs ahead of the server.
                    db.updateUserMyProfile(myProfileData);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A JSON problem or a missing reply (null) is appended to mes, so onPostExecute
                // shows it instead of "Profile saved".
                mes += "\n" + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress bar that onPreExecute showed, then reports through a toast as
            // Change does.
            progressBar.setVisibility(View.GONE);
            if (mes.equals("")) {

                Toast.makeText(getApplicationContext(),"Profile saved",Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getApplicationContext(),mes,Toast.LENGTH_SHORT).show();
            mes = "";
        }
    }
}
