/*
 * Lets a signed-in user edit their profile and saves it to the Users document in Firestore, keyed
 * by the Firebase Auth uid. onCreate fills the form from intent extras and wires the text
 * watchers, the date dialog, the picture picker and the submit button. On submit, the handler
 * checks the form and copies its values into fields. If a new picture was picked, it uploads a
 * full image and then a thumbnail to Firebase Storage and adds both download URLs to the update;
 * otherwise it updates only the text fields. The asynchronous callbacks read the form values back
 * through private getters, and the check field is shared by the three watchers and validateName.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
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

import app.connectivity.InternetConnectionHelper;
import app.resources.e_2;
import session.SessionManager;

/**
 * Each way off this screen finishes it: the success path and the login link go to MainActivity,
 * and the forgot-password link goes to LoginActivity, so the activity does not stay on the back
 * stack.
 */
public class UpdateProfile_Old1 extends AppCompatActivity {

    /**
     * Only the date callback sets this, so it stays null when the user keeps the prefilled date;
     * then no age key is written and the stored age in Firestore is left as it was.
     */
    public String age = null;
    /**
     * This is the gate for validateProfilePicture. It becomes true when extras are present,
     * meaning an existing image URL exists, or when a new picture comes back in onActivityResult.
     */
    public boolean hasProfilePicture = false;

    private EditText edtname, edtemail, edtnumber, edtdob, edtlocation, edtabout_you, edtinterests, edtcode;
    private RadioGroup radioSexGroup;
    private RadioButton radioSexButton;
    private SearchableSpinner searchableSpinner, searchableSpinner_seek, searchableSpinner_color;

    /**
     * Holds the bitmap built from the picked file for the full image, then is replaced by the
     * second bitmap built for the thumbnail inside the upload callback.
     */
    private Bitmap compressedImageFile;


    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    private SessionManager session;
    private StorageReference storageReference;
    /**
     * Download callbacks fill these, and the Firestore map reads them. image_downloadUri can be
     * written twice: once by the listener when the full upload completes, and again in the chain
     * that runs after the thumbnail upload.
     */
    private String image_downloadUri, imagethumb_downloadUri;
    public ImageView uploadPicButton;
    public CircleImageView profileImage;
    /**
     * Stays null until a picture is picked in this session, and null sends submit to the text-only
     * update branch.
     */
    private Uri mainimageUri = null;
    /**
     * The picker is started with this request code, and onActivityResult matches the same value to
     * take the picked URI.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;

    // strings
    private String name, location, interests, home_district, seek, color, dob, email, mobile, check, gender;
    /**
     * These come from the intent extras. They fill the form, and district_p, seek_p and color_p
     * choose the preselected spinner entries.
     */
    private String name_p, location_p, interests_p, seek_p, color_p, dob_p, image_p, email_p, altnumber_p, about_u_p, gender_p, district_p, about_u;
    private String district, password, profile;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updateprofile2_old);

        // Checks connectivity at creation; onResume repeats the same check.
        new InternetConnectionHelper(this).showNoConnectionDialog();

        // Firebase Auth and firestore instances
        firebaseAuth = FirebaseAuth.getInstance();
        // This is the root Storage reference. Uploads go to profile_images/<uid>.jpg and
        // profile_images/thumbs/<uid>.jpg, so each new picture overwrites that user's previous
        // files.
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // session manager
        session = new SessionManager(getApplicationContext());

        // hooks
        uploadPicButton =  findViewById(R.id.uploadpic);
        profileImage =  findViewById(R.id.profilepic);

        edtname = findViewById(R.id.name);
        edtemail = findViewById(R.id.email);
        edtdob = findViewById(R.id.dob);
        edtlocation = findViewById(R.id.location);
        edtinterests = findViewById(R.id.interests);
        edtabout_you = findViewById(R.id.about_you);
        radioSexGroup = findViewById(R.id.radioSex);
        searchableSpinner = findViewById(R.id.searchDistrict);
        searchableSpinner_seek = findViewById(R.id.searchSeek);
        searchableSpinner_color = findViewById(R.id.searchColor);
        searchableSpinner.setTitle("Select District");

        edtnumber = findViewById(R.id.number);
        edtcode = findViewById(R.id.code);

        // listen to textchanges
        edtname.addTextChangedListener(nameWatcher);
        // The watchers are attached before the extras are applied, so the setText calls below
        // already run them and can show errors on prefilled values, such as a stored number that
        // is not 10 characters long.
        edtemail.addTextChangedListener(emailWatcher);
        edtnumber.addTextChangedListener(numberWatcher);



        // All prefilling, including attaching the adapters to the three spinners, happens only
        // when the intent carries extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            name_p = extras.getString("name");
            edtname.setText(name_p);

            dob_p = extras.getString("dob");
            edtdob.setText(dob_p);

            gender_p = extras.getString("gender");
            // Expects the gender extra to be present. A value other than Man or Woman, in any
            // letter case, leaves the radio group unchecked, and submit then stops at the gender
            // check.
            if (gender_p.equalsIgnoreCase("Man")) {
                radioSexGroup.check(R.id.radioMale);
            } else if (gender_p.equalsIgnoreCase("Woman")) {
                radioSexGroup.check(R.id.radioFemale);
            }


            email_p = extras.getString("email");
            // Email, location, interests and about-me are set only when non-empty, so a missing
            // extra leaves the field as the layout defines it.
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
            // Unlike the fields above, the alternate number is set even when missing; setText with
            // null shows an empty field, which numberWatcher then marks with the 10-digit error.
            edtnumber.setText(altnumber_p);

            // strings
            district_p = extras.getString("district");
            color_p = extras.getString("color");
            seek_p = extras.getString("seek");


            // District
            List<String> districts = Arrays.asList(getResources().getStringArray(R.array.districts));
            ArrayAdapter<String> districtadapter = new ArrayAdapter<String>(this, R.layout.districtviewtext, districts);
            districtadapter.setDropDownViewResource(R.layout.districtviewtext);
            searchableSpinner.setAdapter(districtadapter);
            if (district_p != null) {
                // ArrayAdapter.getPosition returns -1 when the stored district is not in the
                // resource array, and that -1 is passed on to setSelectionM unchanged.
                int pos2 = districtadapter.getPosition(district_p);
                searchableSpinner.setSelectionM(pos2);
            }

            // Seek
            List<String> seeks = Arrays.asList(getResources().getStringArray(R.array.seek));
            ArrayAdapter<String> seekadapter = new ArrayAdapter<String>(this, R.layout.districtviewtext, seeks);
            seekadapter.setDropDownViewResource(R.layout.districtviewtext);
            searchableSpinner_seek.setAdapter(seekadapter);
            if (seek_p != null) {
                int pos2 = seekadapter.getPosition(seek_p);
                searchableSpinner_seek.setSelectionM(pos2);
            }


            // Color
            List<String> colors = Arrays.asList(getResources().getStringArray(R.array.color));
            ArrayAdapter<String> coloradapter = new ArrayAdapter<String>(this, R.layout.districtviewtext, colors);
            districtadapter.setDropDownViewResource(R.layout.districtviewtext);
            searchableSpinner_color.setAdapter(coloradapter);
            if (color_p != null) {
                int pos2 = coloradapter.getPosition(color_p);
                searchableSpinner_color.setSelectionM(pos2);
            }

            image_p = extras.getString("image_url");
            // Glide loads the stored URL asynchronously. hasProfilePicture is set right away, so
            // an existing picture passes validation without a new pick, and in that case submit
            // writes no image fields.
            Glide.with(UpdateProfile_Old1.this).load(image_p).into(profileImage);
            hasProfilePicture = true;


        }


        // dob picker
        final v.a_2 datePickerDialog = new v.a_2.e_2(this, new v.a_2.f_2() {
            // The callback stores the date without zero padding as year-month-day, so 1995, 3 and
            // 7 become 1995-3-7. It also computes age from the same three values and keeps it for
            // the next submit.
            @Override
            public void a(int year, int monthOfYear, int dayOfMonth, String formattedDate) {

                // format date
                String date_ = year + "-" + monthOfYear + "-" + dayOfMonth;

                // compute age
                age = computeAge(dayOfMonth,monthOfYear,year);

                // set date text
                edtdob.setText(date_);
            }
        }).u("SET [YYYY-MM-DD]")
                .t("X")
                .m(18)
                .v(32)
                .o(Color.parseColor("#999999"))
                .p(Color.parseColor("#009900"))
                .s(1920)
                .r(2050)
                .q(dob_p)
                .n();


        // Tapping the date field first hides the soft keyboard and then uses the dialog object
        // built once above. Its callback is what fills edtdob and age.
        edtdob.setOnClickListener(v -> {
            // hide keyboard
            hideKeyboard();

            datePickerDialog.m(UpdateProfile_Old1.this);
        });


        // The submit flow checks gender first, then runs the validators. It then takes either the
        // upload branch or the text-only branch, and both end in one Firestore update of the same
        // document.
        Button newsignIn =  findViewById(R.id.register);
        newsignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getCheckedRadioButtonId returns -1 when no button is checked, and
                // findViewById(-1) then returns null, which stops the submit with a toast before
                // any validator runs.
                final int SelectedId = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (RadioButton) UpdateProfile_Old1.this.findViewById(SelectedId);
                if (radioSexButton == null) {
                    e_2.d(UpdateProfile_Old1.this, "Select Your Gender", Toast.LENGTH_LONG).show();
                    return;
                }


                // && stops at the first failing check, so the user sees at most one toast. The
                // order is picture, name, date, district, color, seek.
                if (validateProfilePicture() && validateName() && validateDob() && validateDistrict() && validateColor() && validateSeek()) {


                    // Values are copied into fields here because the Firestore map is built later
                    // inside asynchronous callbacks, which read them through the getters.
                    gender = getRadioSexButton().getText().toString();
                    dob = getDobEditText().getText().toString();

                    name = getNameEditText().getText().toString();
                    email = getEmailEditText().getText().toString();
                    mobile = getNumberEditText().getText().toString();
                    about_u = getAboutYouEditText().getText().toString();
                    // district
                    home_district = getDistrictSpinner().getSelectedItem().toString();
                    seek = getSeekSpinner().getSelectedItem().toString(); // seek
                    color = getColorSpinner().getSelectedItem().toString(); // color
                    location = getLocationEditText().getText().toString();
                    interests = getInterestsEditText().getText().toString();


                   // The HUD cannot be cancelled, so the user waits for the result; every failure
                   // path below dismisses it.
                   KProgressHUD progressHud = KProgressHUD.create(UpdateProfile_Old1.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Updating ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    // Requires a signed-in user. The uid names both Storage files and the Users
                    // document that is updated.
                    final String userId = getFirebaseAuth().getCurrentUser().getUid();

                    if (getMainImageUri() != null) {

                        // Treats the URI's path as a file path, so this expects a URI whose path
                        // points at a readable local file.
                        final File image_path = new File(getMainImageUri().getPath());

                        // compress image
                        try {

                            // If this throws, the submit ends here with an error toast, before any
                            // upload starts.
                            compressedImageFile = new m3.a_2(UpdateProfile_Old1.this)
                                    .b(720)
                                    .c(720)
                                    .d(50)
                                    .a(image_path);

                        } catch (IOException e) {
                            e.printStackTrace();
                            progressHud.dismiss();
                            Toast.makeText(UpdateProfile_Old1.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // get bitmap formatted image for image and thumb
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes the bitmap as JPEG at quality 100 into an in-memory byte
                        // array for putBytes.
                        getCompressedImageFile().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] image_to_upload = baos.toByteArray();

                        // upload image
                        final StorageReference father_image_path = getStorageReference().child("profile_images").child(userId + ".jpg");
                        // Uploads the full image. The thumbnail is built and uploaded only after
                        // this task completes successfully.
                        UploadTask uploadTask = father_image_path.putBytes(image_to_upload);
                        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {

                            @Override
                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {


                                // The full-size download URL comes back through its own listener
                                // and is stored in image_downloadUri. The map built after the
                                // thumbnail upload waits for the full-size URL before it is
                                // read.
                                father_image_path.getDownloadUrl()
                                        .addOnSuccessListener(uri -> setImageDownloadUri(uri.toString()));

                                // If the full upload fails, the thumbnail upload and the Firestore
                                // update are both skipped and the error is shown.
                                if (task.isSuccessful()) {

                                    // get image and put in bitmap format
                                    File image_path = new File(getMainImageUri().getPath());

                                    // compress image file
                                    try {
                                        // Builds the thumbnail bitmap again from the same source
                                        // file. If this throws, the catch only logs, and
                                        // compressedImageFile still holds the first bitmap, which
                                        // is then uploaded as the thumbnail.
                                        setCompressedImageFile(new m3.a_2(UpdateProfile_Old1.this)
                                                .b(100)
                                                .c(100)
                                                .d(1)
                                                .a(image_path));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // get bitmap formatted image for image and thumb
                                    ByteArrayOutputStream thumbbaos = new ByteArrayOutputStream();
                                    getCompressedImageFile().compress(Bitmap.CompressFormat.JPEG, 100, thumbbaos);
                                    byte[] thumb_image_to_upload = thumbbaos.toByteArray();

                                    // send image to storage
                                    final StorageReference father_image_thumb_path = getStorageReference().child("profile_images/thumbs").child(userId + ".jpg");
                                    // Uploads the thumbnail. Success starts the chain that fetches
                                    // both URLs; failure dismisses the HUD and shows the message.
                                    UploadTask thumb_uploadTask = father_image_thumb_path.putBytes(thumb_image_to_upload);
                                    thumb_uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            // continueWithTask fetches the full-size URL again and
                                            // then the thumbnail URL, so both are known before the
                                            // map is built. If the first fetch failed, getResult
                                            // throws, and the chain ends in the failure listener
                                            // below.
                                            father_image_path.getDownloadUrl().continueWithTask(urlTask -> {
                                                setImageDownloadUri(urlTask.getResult().toString());
                                                return father_image_thumb_path.getDownloadUrl();
                                            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                @Override
                                                public void onSuccess(Uri uri) {

                                                    // get thumbnail
                                                    setImageThumbDownloadUri(uri.toString());

                                                    //image to map
                                                    Map<String, Object> userMap = new HashMap<>();
                                                    // Both image keys are written only on this branch;
                                                    // the text-only branch leaves the stored image_url
                                                    // and image_thumb untouched.
                                                    userMap.put("image_url", getImageDownloadUri());
                                                    userMap.put("image_thumb", getImageThumbDownloadUri());


                                                    // file to map
                                                    userMap.put("name", getName());
                                                    userMap.put("dob", getDob());
                                                    // The age key is added only after a date was picked
                                                    // in this session; otherwise Firestore keeps its
                                                    // stored age.
                                                    if (age != null) {
                                                        userMap.put("age", age);
                                                    }
                                                    userMap.put("gender", getGender());
                                                    userMap.put("email", getEmail());
                                                    userMap.put("phonenumber", getMobile());
                                                    // Stores the sign-in phone number with its first
                                                    // four characters replaced by a leading 0, so
                                                    // +260971234567 becomes 0971234567. This needs a
                                                    // phone number of at least four characters on the
                                                    // current user.
                                                    userMap.put("reg_phonenumber", "0"+getFirebaseAuth().getCurrentUser().getPhoneNumber().substring(4));
                                                    userMap.put("district", getHomeDistrict());
                                                    // serverTimestamp is a placeholder that Firestore
                                                    // fills in on write, so the stored time comes from
                                                    // the server clock, not the device.
                                                    userMap.put("timestamp", FieldValue.serverTimestamp());
                                                    userMap.put("user_id", userId);
                                                    userMap.put("interests", getInterests());
                                                    userMap.put("about_u", getAboutU());
                                                    userMap.put("seek", getSeek());
                                                    userMap.put("color", getColor());
                                                    userMap.put("status", "active");
                                                    userMap.put("location", getLocation());


                                                    // update changes only the keys in the map and fails
                                                    // if the Users document for this uid does not
                                                    // already exist.
                                                    getFirebaseFirestore().collection("Users").document(userId).update(userMap)

                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                    if (task.isSuccessful()) {

                                                                        // On success the user goes to MainActivity with a
                                                                        // profile extra, and this screen finishes.
                                                                        e_2.g(UpdateProfile_Old1.this, "Updated Succesfully", Toast.LENGTH_SHORT, true).show();

                                                                        Intent mainIntent = new Intent(UpdateProfile_Old1.this, MainActivity.class);
                                                                        mainIntent.putExtra("profile", "profile");
                                                                        startActivity(mainIntent);
                                                                        finish();

                                                                    } else {

                                                                        progressHud.dismiss();

                                                                        String error = task.getException().getMessage();
                                                                        Toast.makeText(UpdateProfile_Old1.this.getApplicationContext(),
                                                                                "Firestore Error: " + error, Toast.LENGTH_LONG).show();

                                                                    }

                                                                    // This runs for both outcomes, so the HUD is also
                                                                    // dismissed after the success branch has started
                                                                    // MainActivity.
                                                                    progressHud.dismiss();
                                                                }
                                                            });

                                                }
                                            }).addOnFailureListener(e -> {
                                                // Handles a failure of either download-URL fetch in
                                                // the chain above.
                                                progressHud.dismiss();
                                                Toast.makeText(UpdateProfile_Old1.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            });
                                        }

                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Error
                                            progressHud.dismiss();
                                            Toast.makeText(UpdateProfile_Old1.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                                        }
                                    });
                                } else {

                                    progressHud.dismiss();

                                    String error = task.getException().getMessage();
                                    Toast.makeText(UpdateProfile_Old1.this.getApplicationContext(), "IMAge Error: " + error, Toast.LENGTH_LONG).show();

                                }
                            }
                        });

                    } else {
                        // The text-only update runs when no new picture was picked in this
                        // session, so the stored image URLs stay as they were.
                        Map<String, Object> userMap = new HashMap<>();


                        // file to map
                        userMap.put("name", getName());
                        userMap.put("dob", getDob());
                        if (age != null) {
                            userMap.put("age", age);
                        }
                        userMap.put("gender", getGender());
                        userMap.put("email", getEmail());
                        userMap.put("phonenumber", getMobile());
                        userMap.put("district", getHomeDistrict());
                        userMap.put("timestamp", FieldValue.serverTimestamp());
                        userMap.put("reg_phonenumber", "0"+getFirebaseAuth().getCurrentUser().getPhoneNumber().substring(4));
                        userMap.put("user_id", userId);
                        // Putting timestamp a second time replaces the earlier entry with the same
                        // placeholder, so the map still holds one timestamp.
                        userMap.put("timestamp", FieldValue.serverTimestamp());
                        userMap.put("interests", getInterests());
                        userMap.put("about_u", getAboutU());
                        userMap.put("seek", getSeek());
                        userMap.put("color", getColor());
                        userMap.put("status", "active");
                        userMap.put("location", getLocation());


                        getFirebaseFirestore().collection("Users").document(userId)
                                .update(userMap)

                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        if (task.isSuccessful()) {

                                            e_2.g(UpdateProfile_Old1.this, "Updated Succesfully", Toast.LENGTH_SHORT, true).show();

                                            Intent mainIntent = new Intent(UpdateProfile_Old1.this, MainActivity.class);
                                            mainIntent.putExtra("profile", "profile");
                                            startActivity(mainIntent);
                                            finish();
                                        } else {

                                            String error = task.getException().getMessage();
                                            Toast.makeText(UpdateProfile_Old1.this.getApplicationContext(),
                                                    "Firestore Error: " + error, Toast.LENGTH_LONG).show();

                                        }

                                        // In this branch the HUD is dismissed once, after the
                                        // if-else, for both success and failure.
                                        progressHud.dismiss();
                                    }
                                });

                    }

                }
            }
        });


        //login
        TextView loginbtn =  findViewById(R.id.login_now);
        // Both text links leave this screen and finish it without saving anything.
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_login = new Intent(UpdateProfile_Old1.this, MainActivity.class);
                startActivity(intent_login);
                finish();
            }
        });

        //Forgot pass
        TextView passbtn =  findViewById(R.id.forgot_pass);
        passbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent_pass = new Intent(UpdateProfile_Old1.this, LoginActivity.class);
                startActivity(intent_pass);
                finish();
            }
        });

        uploadPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dexter asks for storage read and write together, and the picker starts only when
                // both are granted.
                Dexter.withActivity(UpdateProfile_Old1.this)
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                // check if all permissions are granted
                                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                    // The picker's result comes back to onActivityResult under
                                    // CAMERA_GALLERY_IMAGE_REQ_CODE.
                                    d1.a_2.b(UpdateProfile_Old1.this)
                                            .h()
                                            .e(256)
                                            .k(1080, 1920)
                                            .i(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                            .m(CAMERA_GALLERY_IMAGE_REQ_CODE);

                                }

                                // check for permanent denial of any permission
                                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {

                                    // Shown when either permission is permanently denied, because
                                    // the system dialog will no longer appear for it.
                                    Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG)
                                            .setAction("Allow", null).show();

                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {


                                // Continues to the system permission dialog without showing a
                                // rationale of its own first.
                                permissionToken.continuePermissionRequest();
                            }
                        }).onSameThread()
                        .check();
            }
        });


    }

    /**
     * Sets an error while the name is shorter than 3 or longer than 15 characters. For example, Al
     * (2 characters) or a 16-character name gets it, and Ann does not.
     */
    public TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // TextView clears a set error on the next key event that changes the text, so each edit is
        // re-checked from a clean state.
        @Override
        public void afterTextChanged(Editable s) {

            // Writes the shared check field, which validateName also overwrites; its value is
            // whatever was written last.
            setCheck(s.toString());

            if (getCheck().length() < 3 || getCheck().length() > 15) {
                getNameEditText().setError("Your Display Name Must consist of 3 to 15 characters");


            }
        }
    };

    public TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            setCheck(s.toString());

            // Email
            if (getCheck().length() < 4 || getCheck().length() > 40) {
                getEmailEditText().setError("Email Must consist of 4 to 20 characters");

            } else if (!getCheck().matches("^[A-Za-z0-9.@]+")) {
                getEmailEditText().setError("Only . and @ characters allowed");
            } else if (!getCheck().contains("@") || !getCheck().contains(".")) {
                getEmailEditText().setError("Enter Valid Email");
            }
        }
    };

    /**
     * Only the length is checked: 9 characters gives the 10-digit error, 11 gives the too-long
     * error, and exactly 10 sets none. The characters themselves are not checked to be digits.
     */
    public TextWatcher numberWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            setCheck(s.toString());

            // Check
            if (getCheck().length() > 10) {
                getNumberEditText().setError("Number cannot be great than 10 digits");
            } else if (getCheck().length() < 10) {
                getNumberEditText().setError("Number should be 10 digits");
            }
        }
    };


    /**
     * Accepts any text of at least 3 characters, so a prefilled date passes without being parsed.
     * It also overwrites dob, which the click handler sets again right after.
     */
    public final boolean validateDob() {
        dob = edtdob.getText().toString();
        if (dob.length() < 3) {
            e_2.d(UpdateProfile_Old1.this, "Select Date of Birth", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    // validate name
    public final boolean validateName() {
        // Allows 2 to 15 characters and shows no toast itself, so the watcher's error on the name
        // field is the only message the user sees.
        check = edtname.getText().toString();
        if (check.length() < 2 || check.length() > 15) {
            return false;
        } else {
            return true;
        }
    }

    //validate profile image
    public final boolean validateProfilePicture() {
        // Returns true when extras were present or a picture was picked; it does not show whether
        // a new upload will happen.
        if (!hasProfilePicture) {
            e_2.d(UpdateProfile_Old1.this, "Select A Profile Picture", Toast.LENGTH_LONG).show();
        }

        return hasProfilePicture;

    }

    public final boolean validateColor() {
        // Passes whenever the spinner reports a selected item, including one preselected from the
        // extras.
        if (getColorSpinner().getSelectedItem() == null) {
            e_2.d(UpdateProfile_Old1.this, "Select Your Color", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }

    }

    public final boolean validateSeek() {
        // Like the color check, passes whenever the seek spinner reports a selected item.
        if (getSeekSpinner().getSelectedItem() == null) {
            e_2.d(UpdateProfile_Old1.this, "Select What you seek for", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }

    }

    public final boolean validateDistrict() {

        // This reads the field directly rather than through getDistrictSpinner, and it is the same
        // spinner that the submit reads the district from.
        if (searchableSpinner.getSelectedItem() == null) {
            e_2.d(UpdateProfile_Old1.this, "Select Residence District", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the crop screen
        if (requestCode == 203) {

            CropImageView.b_2 result = CropImage.a(data);

            if (resultCode == RESULT_OK) {

                mainimageUri = result.g();
                profileImage.setImageURI(mainimageUri);
                hasProfilePicture = true;

            } else if (resultCode == 204) {

                result.c();
            }
        }

        // RESULT_OK takes the picked URI from the intent and shows it at once. The file is
        // uploaded only on the next submit.
        if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                mainimageUri = data.getData();
                profileImage.setImageURI(mainimageUri);
                hasProfilePicture = true;

            } else if (resultCode == 64) {
                Toast.makeText(this, d1.a_2.a(data), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Age is the difference in years, reduced by one if today's month and day come before the
     * birth month and day. For example, 30 years apart with a birthday in July and today in May
     * gives "29".
     */
    public final String computeAge(int day, int month, int year) {

        // get computed age
        Calendar dob = Calendar.getInstance();
        // Both Calendars start at the current moment; set then replaces only the date fields of
        // dob, so its time of day stays that of now and is never compared.
        Calendar today = Calendar.getInstance();

        //  calendar
        dob.set(year, month, day);

        // age
        int age_;

        age_ = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Example: today is 10 June and the birthday is 15 June. The months are equal and 10 is
        // less than 15, so the year difference is reduced by one.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
            age_--;
        }

        Integer ageInt = new Integer(age_);
        return ageInt.toString();

    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideKeyboard() {

        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Repeats the connectivity check each time the screen comes to the foreground, including
        // right after onCreate on first launch.
        new InternetConnectionHelper(this).showNoConnectionDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Requests focus before showSoftInput so the input method has a focused view to attach to.
     */
    public void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        v.requestFocus();
        imm.showSoftInput(v, 0);
    }



    /**
     * The private accessors below only return or store fields. The submit handler and its
     * callbacks read the form values through them.
     */
    private SearchableSpinner getSeekSpinner() {
        return searchableSpinner_seek;
    }

    private String getColor() {
        return this.color;
    }

    private SearchableSpinner getColorSpinner() {
        return searchableSpinner_color;
    }

    private String getLocation() {
        return this.location;
    }

    private EditText getLocationEditText() {
        return edtlocation;
    }


    private String getInterests() {
        return this.interests;
    }

    private EditText getInterestsEditText() {
        return edtinterests;
    }


    private RadioButton getRadioSexButton() {
        return this.radioSexButton;
    }

    private FirebaseAuth getFirebaseAuth() {
        return this.firebaseAuth;
    }

    private Uri getMainImageUri() {
        return this.mainimageUri;
    }

    private Bitmap getCompressedImageFile() {
        return this.compressedImageFile;
    }

    /**
     * Stores the new bitmap and returns it; the thumbnail step ignores the returned value.
     */
    private Bitmap setCompressedImageFile(Bitmap compressedImageFile) {
        this.compressedImageFile = compressedImageFile;
        return this.compressedImageFile;
    }

    private StorageReference getStorageReference() {
        return this.storageReference;
    }

    private String getImageDownloadUri() {
        return this.image_downloadUri;
    }

    /**
     * Called from two download callbacks; the later call wins, and both store a URL for the same
     * Storage file.
     */
    private String setImageDownloadUri(String imageDownloadUri) {
        this.image_downloadUri = imageDownloadUri;
        return this.image_downloadUri;
    }

    private String getImageThumbDownloadUri() {
        return this.imagethumb_downloadUri;
    }

    private String setImageThumbDownloadUri(String imageThumbDownloadUri) {
        this.imagethumb_downloadUri = imageThumbDownloadUri;
        return this.imagethumb_downloadUri;
    }


    private FirebaseFirestore getFirebaseFirestore() {
        return this.firebaseFirestore;
    }

    /**
     * The three watchers and validateName share this field, so it reflects whichever text was
     * written most recently.
     */
    private String getCheck() {
        return this.check;
    }

    /**
     * Each watcher calls this on every text change before reading the value back through getCheck.
     */
    private String setCheck(String s) {
        this.check = s;
        return this.check;
    }

    private EditText getDobEditText() {
        return edtdob;
    }

    private String getGender() {
        return this.gender;
    }

    private String getDob() {
        return this.dob;
    }

    private String getName() {
        return this.name;
    }

    private EditText getNameEditText() {
        return edtname;
    }

    private String getEmail() {
        return this.email;
    }

    private EditText getEmailEditText() {
        return edtemail;
    }

    private String getMobile() {
        return this.mobile;
    }

    private EditText getNumberEditText() {
        return edtnumber;
    }

    private String getAboutU() {
        return this.about_u;
    }

    private EditText getAboutYouEditText() {
        return edtabout_you;
    }


    // getters & setters
    private String getHomeDistrict() {
        // Filled from the district spinner's selected item on submit and written under the
        // district key.
        return this.home_district;
    }

    private SearchableSpinner getDistrictSpinner() {
        return searchableSpinner;
    }

    private String getSeek() {
        return this.seek;
    }
}
