/*
 * Edits the signed-in user's profile. onCreate fills the form from the launching intent's extras,
 * wires input watchers, a date picker and a photo picker, and installs the save handler.
 * onActivityResult keeps a newly chosen photo in mainimageUri and sets hasImage, which the save
 * handler reads later. On save the form is validated and copied into fields. With a new photo, a
 * large and a thumbnail JPEG are uploaded to Firebase Storage, both download URLs are awaited, and
 * only then is the Users document updated; without one, only the text fields are updated. Success
 * returns to MainActivity and closes this screen.
 */
package com.dallatra.bemydatezambia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.hbb20.CountryCodePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dallatra.bemydatezambia.SearchableSpinner.SearchableSpinner;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources.ToastHelper;

import session.SessionManager;

import app.connectivity.InternetConnectionHelper;

import compressor.ImageCompressor;

import picker.PhotoPicker;

import datepicker.DatePickerPopup;

public class UpdateProfile extends AppCompatActivity {

    public ImageView uploadPic;
     public CircleImageView profilePic;
    private SearchableSpinner searchableSpinner;
    private EditText edtlocation;
    private EditText  edtinterests;
    private FirebaseAuth firebaseAuth;
    /**
     * Null until a photo comes back in onActivityResult, and the save handler uploads images only
     * when it is set. A photo loaded from image_url in onCreate leaves it null.
     */
    private Uri mainimageUri = null;
    private Bitmap compressedImageFile;
    private SearchableSpinner searchableSpinner_seek,searchableSpinner_color;
    private RadioButton radioSexButton;
    private StorageReference storageReference;
    /**
     * Request code passed to PhotoPicker.start by both picture click listeners and matched in
     * onActivityResult.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;

    private RadioGroup radioSexGroup;
    private String image_downloadUri,imagethumb_downloadUri;
    private String txtreg_phonenumber;
    private EditText edtdob, edtname, edtemail, edtnumber,edtabout_you;
    /**
     * Filled from the form when save is clicked and read later by the asynchronous upload and
     * Firestore callbacks, so those callbacks see the values as of that click. check is scratch
     * space shared by the three watchers and validateName.
     */
    private String email, name, mobile, dob, gender, country,about_u,seek,check,color,interests,location;
    private String district, password;
    /**
     * True once a profile image exists, either a picked photo or the image_url loaded in onCreate.
     * validatePhoto blocks saving while it is false.
     */
    public boolean hasImage = false;
    private CountryCodePicker ccp;
    private FirebaseFirestore firebaseFirestore;
    private EditText edtcode;
    private SessionManager session;
    /**
     * Profile values taken from the launching intent's extras, used to prefill the form and to
     * preselect spinner entries.
     */
    private String name_p,gender_p,dob_p,email_p,altnumber_p,district_p,seek_p,about_u_p,image_p,color_p,location_p,interests_p;
    private String profile;
    /**
     * Null until a date is picked in this session. The save handler writes age only when it is
     * set, so keeping the shown date leaves the stored age untouched.
     */
    public String age = null;
    private String home_district;


    /**
     * Runs after every edit and only sets an error on the field; it never stops saving, which
     * relies on validateName instead. Example: a two-letter name is flagged here.
     */
    public TextWatcher nameWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            check = s.toString();
            if (check.length() < 3 || check.length() > 15) {
                edtname.setError("Your Display Name Must consist of 3 to 15 characters");
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };


    public TextWatcher emailWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            check = s.toString();

            if (check.length() < 4 || check.length() > 40) {
                edtemail.setError("Email Must consist of 4 to 20 characters");
            } else if (!check.matches("^[A-Za-z0-9.@]+")) {
                edtemail.setError("Only . and @ characters allowed");
            } else if (!check.contains("@") || !check.contains(".")) {
                edtemail.setError("Enter Valid Email");
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };




    public TextWatcher numberWatcher = new TextWatcher() {

        // Only a length of exactly 10 sets no error: 11 characters give the too-long message and 9
        // the too-short one. Digits are not checked, and no validator reads this field before
        // saving.
        public void afterTextChanged(Editable s) {
            check = s.toString();
            if (check.length() > 10) {
                edtnumber.setError("Number cannot be great than 10 digits");
            } else if (check.length() < 10) {
                edtnumber.setError("Number should be 10 digits");
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Counts whole years: the year difference, minus one if today's month and day are still
     * before the birth month and day. Example: a year difference of 30, today on 9 February and a
     * birthday on 10 April gives 29. Calendar.set reads month as zero-based, so 0 means January.
     */
    public String calculateAge(int day, int month, int year) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // Calendar.set keeps the current time of day; only the year, month and day fields are
        // compared below.
        dob.set(year, month, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        Integer ageInt = new Integer(age);
        String ageS = ageInt.toString();

        return ageS;
    }


    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     * It is called before the date picker is shown.
     */
    public void hideKeyboard(){

        if (getCurrentFocus() != null) {
            InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

    }


    /**
     * Accepts 2 to 15 characters. Unlike the other validators it shows no toast, so a rejected
     * name leaves only whatever error the watcher put on the field.
     */
    private boolean validateName() {
        check = edtname.getText().toString();
        if (check.length() < 2 ||check.length() > 15) {
            return false;
        }

        return true;
    }


    /**
     * Also copies the shown date into the dob field. Anything shorter than 3 characters, including
     * an empty field, counts as no date.
     */
    private boolean validateDob() {
        dob = edtdob.getText().toString();
        if (dob.length() < 3) {
            ToastHelper.error(UpdateProfile.this,"Select Date of Birth",Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private boolean validateColor() {
        if (searchableSpinner_color.getSelectedItem() == null) {
            ToastHelper.error(UpdateProfile.this,"Select Your Color",Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Depends only on hasImage, not on mainimageUri, so a prefilled image_url satisfies it without
     * a new pick.
     */
    private boolean validatePhoto() {

        if (!hasImage) {
            ToastHelper.error(UpdateProfile.this,"Select A Profile Picture",Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private boolean validateSeek() {
        if (searchableSpinner_seek.getSelectedItem() == null) {
            ToastHelper.error(UpdateProfile.this,"Select What you seek for",Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super. onActivityResult(requestCode, resultCode, data);

        // 203: crop activity request code, 204: crop activity error result
        if (requestCode == 203) {
            // Result of the crop activity. On RESULT_OK its Uri replaces mainimageUri and is shown
            // at once.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {

                mainimageUri = result.getUri();
                profilePic.setImageURI(mainimageUri);
                hasImage = true;

            } else if (resultCode == 204) {

                result.getError();

            }
        }


        // Result of the PhotoPicker started by the picture click listeners. The chosen image's Uri
        // arrives as the intent data and becomes the photo to upload on save.
        if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                Uri resultUri = data.getData();
                mainimageUri = resultUri;
                profilePic.setImageURI(mainimageUri);
                hasImage = true;

            } else if (resultCode == 64) {
                // 64: the picker reports an error
                Toast.makeText(UpdateProfile.this, PhotoPicker.getError(data), Toast.LENGTH_SHORT).show();
            } else {
                // Any other result, including a plain cancel, ends here and leaves the previous
                // photo in place.
                Toast.makeText(UpdateProfile.this, "Task Cancelled", Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updateprofile2);
        // The connection check runs here and again in onResume, so coming back to the screen
        // repeats it.
        new InternetConnectionHelper(this).showNoConnectionDialog();


        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        uploadPic = (ImageView) findViewById(R.id.uploadpic);
        profilePic = (CircleImageView) findViewById(R.id.profilepic);
        edtname = (EditText) findViewById(R.id.name);
        edtemail = (EditText) findViewById(R.id.email);
        edtdob = (EditText) findViewById(R.id.dob);
        edtlocation = (EditText) findViewById(R.id.location);
        edtinterests = (EditText) findViewById(R.id.interests);
        edtabout_you = (EditText) findViewById(R.id.about_you);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);
        searchableSpinner = (SearchableSpinner) findViewById(R.id.searchDistrict);
        searchableSpinner_seek = (SearchableSpinner) findViewById(R.id.searchSeek);
        searchableSpinner_color = (SearchableSpinner) findViewById(R.id.searchColor);
        searchableSpinner.setTitle("Select District");

        edtnumber = (EditText) findViewById(R.id.number);
        edtcode = (EditText) findViewById(R.id.code);


        edtname.addTextChangedListener(nameWatcher);
        edtemail.addTextChangedListener(emailWatcher);
        edtnumber.addTextChangedListener(numberWatcher);

        // Everything that prefills the form, including the three spinner adapters and the existing
        // photo, happens only when the intent carries extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            txtreg_phonenumber = extras.getString("reg_phonenumber");

            name_p = extras.getString("name");
            edtname.setText(name_p);
            dob_p = extras.getString("dob");
            edtdob.setText(dob_p);
            gender_p = extras.getString("gender");
            // Man checks the male button and Woman the female one, ignoring case. Any other value
            // leaves the group unchecked, so save will ask for a gender.
            if (gender_p.equalsIgnoreCase("Man")){
                radioSexGroup.check(R.id.radioMale);
            }else if (gender_p.equalsIgnoreCase("Woman")){
                radioSexGroup.check(R.id.radioFemale);
            }

            email_p = extras.getString("email");
            // Optional text fields are set only when their extra is non-empty; otherwise the field
            // stays as the layout defines it.
            if (!TextUtils.isEmpty(email_p)) {
                edtemail.setText(email_p);
            }
            location_p = extras.getString("location");
            if (!TextUtils.isEmpty(location_p)) {
                edtlocation.setText(location_p);
            }
            interests_p = extras.getString("interests");
            if (!TextUtils.isEmpty(interests_p)) {
                edtinterests.setText(interests_p);
            }
            about_u_p = extras.getString("about_me");
            if (!TextUtils.isEmpty(about_u_p)) {
                edtabout_you.setText(about_u_p);
            }
            altnumber_p = extras.getString("altnumber");
            // Name, date and altnumber are set even when null or empty. setText also runs the
            // watchers, so a prefilled value outside their rules is flagged at once.
            edtnumber.setText(altnumber_p);
            district_p = extras.getString("district");
            color_p = extras.getString("color");
            seek_p = extras.getString("seek");

            // The district choices come from the districts string array, and the adapter uses
            // districtviewtext for both the closed and the dropdown view.
            List<String> listdistricts = Arrays.asList(getResources().getStringArray(R.array.districts));
            ArrayAdapter<String> districtadapter = new ArrayAdapter<String>(this,R.layout.districtviewtext, listdistricts);
            districtadapter.setDropDownViewResource(R.layout.districtviewtext);

            searchableSpinner.setAdapter(districtadapter);
            if (district_p != null) {
                // getPosition gives -1 when the stored district is not in the array, and that
                // index goes to setSelectionM unchanged. The seek and color spinners below follow
                // the same pattern.
                int spinnerPosition = districtadapter.getPosition(district_p);
                searchableSpinner.setSelectionM(spinnerPosition);
            }


            List<String> listseek = Arrays.asList(getResources().getStringArray(R.array.seek));
            ArrayAdapter<String> seekadapter = new ArrayAdapter<String>(this, R.layout.districtviewtext, listseek);
            seekadapter.setDropDownViewResource(R.layout.districtviewtext);

            searchableSpinner_seek.setAdapter(seekadapter);
            if (seek_p != null) {
                int spinnerPosition = seekadapter.getPosition(seek_p);
                searchableSpinner_seek.setSelectionM(spinnerPosition);
            }



            List<String> listcolor = Arrays.asList(getResources().getStringArray(R.array.color));
            ArrayAdapter<String> coloradapter = new ArrayAdapter<String>(this, R.layout.districtviewtext, listcolor);
            coloradapter.setDropDownViewResource(R.layout.districtviewtext);

            searchableSpinner_color.setAdapter(coloradapter);
            if (color_p != null) {
                int spinnerPosition = coloradapter.getPosition(color_p);
                searchableSpinner_color.setSelectionM(spinnerPosition);
            }

            // Shows the stored photo through Glide and sets hasImage so validatePhoto passes
            // without a new pick. mainimageUri stays null, so saving without a new pick uploads
            // nothing and keeps the stored image fields.
            image_p = extras.getString("image_url");
            Glide.with(UpdateProfile.this).load(image_p).into(profilePic);
            hasImage = true;
        }




        //SHOW DATE PICKER=====================================================================
        final DatePickerPopup datePicker = new DatePickerPopup.Builder(UpdateProfile.this, new DatePickerPopup.OnDatePickedListener() {
            @Override
            public void onDatePicked(int year, int month, int day, String dateDesc) {
                // Builds an unpadded year-month-day text; for example, year 1995, month 4 and day
                // 10 give 1995-4-10. The month is lowered by one for calculateAge because
                // Calendar.set reads it as zero-based.
                String dob = year + "-" +  month + "-" + day;
                age = calculateAge( day, month - 1, year);
                edtdob.setText(dob);
            }
        })
                .confirmText("SET [YYYY-MM-DD]")
                .cancelText("X")
                .buttonTextSize(18)
                .viewTextSize(32)
                .cancelColor(Color.parseColor("#999999"))
                .confirmColor(Color.parseColor("#009900"))
                .minYear(1920)
                .maxYear(2050)
                .initialDate(dob_p)
                .build();

        edtdob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                datePicker.show(UpdateProfile.this);
            }
        });



        //ADD WHEN REGISTER IS CLICKED================================================
        Button btnreg = (Button) findViewById(R.id.register);
        btnreg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById
                // then yields null, so saving stops here before any other check runs.
                int selectedId = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (RadioButton) findViewById(selectedId);
                if (radioSexButton == null) {
                    ToastHelper.error(UpdateProfile.this,"Select Your Gender",Toast.LENGTH_LONG).show();
                    return;
                }



                // Validators run left to right and stop at the first failure, so at most one toast
                // appears after the gender check above.
                if (validatePhoto() && validateName() && validateDob() && validateColor() && validateSeek()) {
                    gender = radioSexButton.getText().toString();
                    dob = edtdob.getText().toString();
                    name = edtname.getText().toString();
                    email = edtemail.getText().toString();
                    mobile = edtnumber.getText().toString();
                    about_u = edtabout_you.getText().toString();
                    // getSelectedItem is non-null here because validateColor and validateSeek
                    // returned true just before.
                    seek = searchableSpinner_seek.getSelectedItem().toString();
                    color = searchableSpinner_color.getSelectedItem().toString();
                    location = edtlocation.getText().toString();
                    interests = edtinterests.getText().toString();


                    final KProgressHUD progressHud;
                    // The HUD cannot be cancelled by the user; each completion and failure handler
                    // below dismisses it.
                    progressHud = KProgressHUD.create(UpdateProfile.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Updating ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();



                    // Assumes a signed-in user. The uid names both Storage files and the Users
                    // document to update.
                    String user_id = firebaseAuth.getCurrentUser().getUid();





                    // A new photo exists only if onActivityResult set mainimageUri. Otherwise the
                    // else branch updates the text fields alone.
                    if (mainimageUri != null) {

                        // The Uri's path is used directly as a local file for the compressor.
                        File image_file = new File(mainimageUri.getPath());
                        try {



                            // Caps the main image at 720 px per side with quality 50 before
                            // upload. On IOException the HUD is dismissed and nothing is
                            // uploaded.
                            compressedImageFile = new ImageCompressor(UpdateProfile.this)
                                    .setMaxWidth(720)
                                    .setMaxHeight(720)
                                    .setQuality(50)
                                    .compressToBitmap(image_file);

                        } catch (IOException e) {
                            e.printStackTrace();
                            progressHud.dismiss();
                            Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }


                        //COMPRESS IMAGE IF ITS NOT NULL COZ IMAGE CAN BE LEFT NULL OR NO IMAGE SELECTION=========================
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The compressed bitmap is re-encoded as JPEG at quality 100 into the
                        // bytes sent by putBytes. The size reduction comes from the compressor
                        // settings above.
                        compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] image_data = baos.toByteArray();

                        //UPLOAD IMAGE INTO FIREBASE STORAGE AND GET THE LINK==========================================
                        final StorageReference filepath = storageReference.child("profile_images").child(user_id + ".jpg");
                        filepath.putBytes(image_data).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {



                                // This lookup runs alongside the thumbnail work below and writes
                                // image_downloadUri when it resolves. The map is built only once
                                // both this lookup and the thumbnail URL have resolved.
                                final Task<Uri> mainUrlTask = filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        image_downloadUri = uri.toString();
                                    }
                                });

                                // The URL lookup above starts whether or not the upload succeeded.
                                // On failure, the else branch dismisses the HUD and stops before
                                // any thumbnail work.
                                if (task.isSuccessful()) {


                                    //COMPRESS IMAGE IF ITS NOT NULL COZ IMAGE CAN BE LEFT NULL OR NO IMAGE SELECTION=========================
                                    File image_file = new File(mainimageUri.getPath());
                                    try {

                                        compressedImageFile = new ImageCompressor(UpdateProfile.this)
                                                .setMaxWidth(100)
                                                .setMaxHeight(100)
                                                .setQuality(1)
                                                .compressToBitmap(image_file);

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        progressHud.dismiss();
                                        Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        return;
                                    }


                                    //USER UPLOAD THE THUMB IMAGE===============================================

                                    ByteArrayOutputStream thumb_baos = new ByteArrayOutputStream();
                                    compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, thumb_baos);
                                    byte[] thumb_data = thumb_baos.toByteArray();

                                    // Stored under profile_images/thumbs with the same <uid>.jpg
                                    // name as the main image.
                                    final StorageReference imageThumb_filepath = storageReference.child("profile_images/thumbs").child(user_id + ".jpg");

                                    //Upload the image thumb to fire base
                                    imageThumb_filepath.putBytes(thumb_data)
                                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                @Override
                                                public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {

                                                    //Get the download url from firebase of thumb
                                                    Tasks.whenAllSuccess(mainUrlTask, imageThumb_filepath.getDownloadUrl()).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
                                                        @Override
                                                        public void onSuccess(List<Object> urls) {

                                                            // Reassigns the same main URL the earlier listener
                                                            // may already have written, so the map does not
                                                            // depend on which callback ran first.
                                                            image_downloadUri = urls.get(0).toString();
                                                            imagethumb_downloadUri = urls.get(1).toString();


                                                            //BIND USER INFOS INTO THE HASHMAP

                                                            Map<String, Object> userMap = new HashMap<>();
                                                            userMap.put("image_url", image_downloadUri);
                                                            userMap.put("image_thumb", imagethumb_downloadUri);

                                                            userMap.put("name", name);
                                                            userMap.put("dob", dob);
                                                            if (age != null) {

                                                                userMap.put("age", age);                      }

                                                            userMap.put("gender", gender);
                                                            userMap.put("email", email);
                                                            userMap.put("phonenumber", mobile);
                                                            // reg_phonenumber comes from the launch extras, not
                                                            // from any field on screen, and is null when the
                                                            // activity was started without extras.
                                                            userMap.put("reg_phonenumber", txtreg_phonenumber);


                                                            userMap.put("district", "");
                                                            // The country is read from the picker when the map
                                                            // is built, not when save was clicked.
                                                            country = ccp.getSelectedCountryName();
                                                            userMap.put("country", country);
                                                            // The server fills in the timestamp when the write
                                                            // is applied.
                                                            userMap.put("timestamp", FieldValue.serverTimestamp());
                                                            userMap.put("user_id", user_id);
                                                            userMap.put("interests", interests);
                                                            userMap.put("about_u", about_u);

                                                            userMap.put("seek", seek);
                                                            userMap.put("color", color);
                                                            userMap.put("status", "active");
                                                            userMap.put("location", location);

                                                            // update changes only the listed keys and keeps the
                                                            // rest of the document. It fails if the Users
                                                            // document for this uid does not exist yet.
                                                            firebaseFirestore.collection("Users").document(user_id).update(userMap).addOnCompleteListener(new OnCompleteListener <Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                    if (task.isSuccessful()) {

                                                                        // The HUD is dismissed before leaving, because
                                                                        // finish closes this screen.
                                                                        progressHud.dismiss();
                                                                        ToastHelper.success(UpdateProfile.this, "Updated Succesfully", Toast.LENGTH_SHORT,true).show();


                                                                        // MainActivity receives a profile extra, and this
                                                                        // activity is finished so that back does not return
                                                                        // to the form.
                                                                        Intent mainIntent = new Intent(UpdateProfile.this, MainActivity.class);
                                                                        mainIntent.putExtra("profile","profile");
                                                                        startActivity(mainIntent);
                                                                        finish();



                                                                    } else {
                                                                        progressHud.dismiss();
                                                                        String error = task.getException().getMessage();
                                                                        Toast.makeText(UpdateProfile.this.getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();


                                                                    }

                                                                }

                                                            });

                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        // Runs when either download URL lookup fails. The
                                                        // uploaded files stay in Storage and Firestore is
                                                        // not touched.
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            progressHud.dismiss();
                                                            Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });


                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        // The thumbnail upload failed. The main image is already
                                        // uploaded, but no document update happens.
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressHud.dismiss();
                                            Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }

                                    });


                                }  else {
                                    progressHud.dismiss();
                                    String error = task.getException().getMessage();
                                    Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + error, Toast.LENGTH_LONG).show();

                        }


                    }


                });

                } else {

                            // There is no new photo, so the map has no image keys and the stored
                            // image_url and image_thumb are left as they are.
                            Map<String, Object> userMap = new HashMap<>();


                            userMap.put("name", name);
                            userMap.put("dob", dob);
                            if (age != null) {

                                userMap.put("age", age);                      }
                            userMap.put("gender", gender);
                            userMap.put("email", email);
                            userMap.put("phonenumber", mobile);


                            userMap.put("district", "");
                            userMap.put("timestamp", FieldValue.serverTimestamp());
                    userMap.put("reg_phonenumber", txtreg_phonenumber);
                            userMap.put("user_id", user_id);
                            country = ccp.getSelectedCountryName();
                            userMap.put("country", country);
                            userMap.put("timestamp", FieldValue.serverTimestamp());
                            userMap.put("interests", interests);
                            userMap.put("about_u", about_u);
                            userMap.put("seek", seek);
                            userMap.put("color", color);
                            userMap.put("status", "active");
                            userMap.put("location", location);

                            firebaseFirestore.collection("Users").document(user_id).update(userMap).addOnCompleteListener(new OnCompleteListener < Void > () {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {


                                    if (task.isSuccessful()) {

                                        // On this path the success toast and navigation come
                                        // before the HUD is dismissed at the end of the callback.
                                        ToastHelper.success(UpdateProfile.this, "Updated Succesfully", Toast.LENGTH_SHORT,true).show();

                                        Intent mainIntent = new Intent(UpdateProfile.this, MainActivity.class);
                                        mainIntent.putExtra("profile","profile");
                                        startActivity(mainIntent);
                                        finish();

                                    } else {

                                        String error = task.getException().getMessage();
                                        Toast.makeText(UpdateProfile.this.getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();


                                    }

                                    // Dismissed after both outcomes. On success this runs after
                                    // finish was called, which only schedules the close, so the
                                    // dismiss still takes place.
                                    progressHud.dismiss();

                                }

                            });


                        }




            }


        }
        }); //END OF REGISTER BUTTON CLICK


        //LOGIN LINK INTERACTIONS===================================================
        TextView txtloginnow = (TextView) findViewById(R.id.login_now);
        txtloginnow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes to MainActivity, while the forgot-password link below opens Register_Code.
                Intent loginIntent = new Intent(UpdateProfile.this, MainActivity.class);
                startActivity(loginIntent);
                finish();
            }
        });

        TextView txtforgotpassword = (TextView) findViewById(R.id.forgot_pass);
        txtforgotpassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens Register_Code and finishes this screen, dropping any unsaved edits.
                Intent loginIntent = new Intent(UpdateProfile.this, Register_Code.class);
                startActivity(loginIntent);
                finish();
            }
        });


        //CLICK EVENTS ON PICTURE PROFILE AND ITS IMAGE ICON===================================================

        uploadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both storage permissions are requested together. The picker starts only if all
                // are granted, and its result returns to onActivityResult under
                // CAMERA_GALLERY_IMAGE_REQ_CODE.
                String[] perms = {"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
                Dexter.withActivity(UpdateProfile.this)
                        .withPermissions(perms)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                // check if all permissions are granted
                                if(report.areAllPermissionsGranted()) {
                                    PhotoPicker.with(UpdateProfile.this)
                                            .crop()
                                            .compress(256)
                                            .maxResultSize(1080,1920)
                                            .galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
                                            .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                                }

                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // Shown when a permission was permanently denied, since the
                                    // system dialog will not appear again for it.
                                    Snackbar.make(v, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                                }
                            }

                            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues the request without showing any explanation to the
                                // user first.
                                token.continuePermissionRequest();
                            }
                        }).onSameThread().check();
            }
        });

        // Uses the same permission check and picker setup as uploadPic, so tapping the photo
        // itself also changes it.
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String[] perms = {"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
                Dexter.withActivity(UpdateProfile.this)
                        .withPermissions(perms)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                // check if all permissions are granted
                                if(report.areAllPermissionsGranted()) {
                                    PhotoPicker.with(UpdateProfile.this)
                                            .crop()
                                            .compress(256)
                                            .maxResultSize(1080,1920)
                                            .galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
                                            .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                                }

                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    Snackbar.make(v, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                                }
                            }

                            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).onSameThread().check();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        new InternetConnectionHelper(this).showNoConnectionDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Focus is requested first so the keyboard opens for this view.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }
}
