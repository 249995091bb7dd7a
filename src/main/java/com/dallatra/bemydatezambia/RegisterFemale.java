/*
 * Runs the sign-up screen for a woman's profile: it checks the signed-in Firebase user, gathers
 * profile fields and a photo, uploads a full and a thumbnail JPEG to Firebase Storage, and writes
 * a Users document in Firestore. onCreate wires every listener, and the form stays hidden until a
 * Firestore read finds no Users document for the user. Text watchers, the date pickers and the
 * photo result fill shared fields (check, selectedDate, age, mainimageUri, imageSelected), which
 * the register button reads once its validators pass. The upload is a chain of callbacks: main
 * image, thumbnail, both download URLs, then the document write and a session start. Static
 * accessors at the end expose private fields to outside code.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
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
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.dallatra.bemydatezambia.SearchableSpinner.SearchableSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import compressor.ImageCompressor;
import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

import helpers.AppHelper;

import factories.AppHelperFactory;

import picker.PhotoPicker;
import datepicker.DatePickerPopup;

import session.SessionManager;

/**
 * Form state lives in fields because the anonymous listeners created in onCreate write and read it
 * across separate callbacks that run at different times.
 */
public class RegisterFemale extends AppCompatActivity {
    public ImageButton uploadButton;
    public KProgressHUD progressHud;
    public AppHelper appHelper;
    /**
     * All three photo picker launches pass this code, and onActivityResult treats a result as the
     * profile photo only when this code comes back.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;
    public String selectedDate;
    /**
     * Set once in onCreate from the clock. currentMonth is zero-based like Calendar.MONTH, so the
     * future-date check compares it with month - 1.
     */
    public String currentYear;
    public String currentMonth;
    public String currentDay;
    /**
     * Stays null until one of the date callbacks runs. It is written to the user map as a string
     * such as "29".
     */
    public String age = null;
    public String genderExtra;
    public CircleImageView profileImage;
    /**
     * Only a successful picker or crop result sets this to true. validatePermissions reads nothing
     * else, so registration is blocked until a photo has been chosen.
     */
    public boolean imageSelected = false;
    public Bundle extras;

    private RelativeLayout registerLayout;
    private Button select_photo;
    private SearchableSpinner searchableSpinner,searchableSpinner_seek,searchableSpinner_color;
    /**
     * image_downloadUri and imagethumb_downloadUri are filled by the upload callbacks, and
     * local_verify by the payments/constants read. The form values are copied in by the register
     * click just before the upload starts.
     */
    private String check, gender, email, name, dob, password, mobile, seek, country, local_phonenumber, payment_token, color,
            flutterwave_enabled, image_downloadUri, imagethumb_downloadUri, registration_enabled, district, home_district, lookingfor,
    local_verify, location, interests, about_u, profile;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    private SessionManager session;
    private EditText
            edtname,
            edtemail,
            edtdob, edtnumber, edtcode,
            edtlocation, edtinterests, edtabout_you;
    private RadioGroup radioSexGroup, radioSexGroup1;
    private RadioButton radioSexButton,radioSexButton1;
    private ProgressDialog progressDialog123x;
    private CountryCodePicker ccp;
    /**
     * Null until the picker or crop result returns. The register flow turns its path into a File
     * for both compressions.
     */
    private Uri mainimageUri = null;
    /**
     * Holds the 720-pixel main bitmap first and then the 100-pixel thumbnail, so each upload
     * encodes whatever was stored here last.
     */
    private Bitmap compressedImageFile;
    /**
     * Assigned later in onCreate than the dob click listener that uses it. The click handler reads
     * the field at tap time, when it is already set.
     */
    private android.app.DatePickerDialog.OnDateSetListener mDateSetListener;

    /**
     * Takes a zero-based month, as Calendar.set does, and returns the completed years as a decimal
     * string. A birth date after today gives a negative number, for example -1 for a date later
     * this year.
     */
    public final String calculateAge(int day, int month, int year) {
        Calendar dob = Calendar.getInstance();

        Calendar today = Calendar.getInstance();


        // Only the date fields change, and both Calendars keep the current time of day. The
        // comparison below looks only at year, month and day, so the time has no effect.
        dob.set(year, month, day);

        // The year difference is lowered by one when today's month and day fall before the birth
        // month and day. For example, a birth date 30 years back on 30 April, checked on
        // 10 April, gives 29.
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);


        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }


        // The int is boxed only to call toString, so 29 becomes "29".
        Integer ageInt = new Integer(age);

        String ageS = ageInt.toString();

        return ageS;
    }

    public void hideKeyboard() {

        // Without a focused view there is no window token to pass, so the method then does
        // nothing.
        if (getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService

                    (Context.INPUT_METHOD_SERVICE);


            // Called before the date dialog opens so the soft keyboard does not stay over it.
            imm.hideSoftInputFromWindow(getCurrentFocus()

                    .getWindowToken(), 0);

        }


    }

    /**
     * Passes when the seek spinner has any selected item. With none, it shows a long toast and
     * returns false, and the register click's chain stops before validateColor runs.
     */
    public final boolean validateSeek() {
        if (searchableSpinner_seek.getSelectedItem() == null) {
            ToastHelper.makeText(RegisterFemale.this,
                    "Select What you seek for",
                    Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the same rule for the color spinner. It is last in the chain, so its toast appears only
     * after the photo, name, dob and seek checks have passed.
     */
    public final boolean validateColor() {
        if (searchableSpinner_color.getSelectedItem() == null) {
            ToastHelper.makeText(RegisterFemale.this,
                    "Select Your Color",
                    Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads edtdob, not selectedDate, and stores the text in dob. A length under 3 fails, so an
     * empty field or one cleared by the future-date check is rejected, while "15-3-2000" passes.
     * The register click later replaces dob with selectedDate.
     */
    public final boolean validateDob() {
        dob = edtdob.getText().toString();
        if (dob.length() < 3) {
            ToastHelper.makeText(RegisterFemale.this, "Select Date of Birth", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts 2 to 10 characters inclusive and shows no message. "Al" passes, while "A" and an
     * 11-character name fail. It overwrites check, the same field the text watchers write.
     */
    public final boolean validateName() {
        check = edtname.getText().toString();
        // To check that the name is between 2 to 10 long

        if (check.length() < 2 || check.length() > 10) {
            return false;

        } else {
            return true;
        }

    }

    /**
     * Looks only at imageSelected and queries no permission. When no photo is set, the loop queues
     * the same long toast three times before returning false.
     */
    public final boolean validatePermissions() {
        if (!imageSelected) {


            for (int i = 0; i < 3; i++) {

                ToastHelper.makeText(RegisterFemale.this,
                        "Please Make sure you have granted/allowed all application permissions in Settings and Selected/Uploaded A Profile Picture",
                        Toast.LENGTH_LONG
                ).show();
            }



            return false;

        } else {

            return true;

        }

    }

    /**
     * Flags names shorter than 3 or longer than 10 characters while the user types. It only sets
     * an error on the field, and registration is decided by validateName.
     */
    public TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();
            if (check.length() < 3 || check.length() > 10) {
                edtname.setError("Your UserName Should have 3 to 10 characters");
            }
        }
    };
    public TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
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
    };

    /**
     * Focuses the view first so the input method has a target, then asks the system to show the
     * keyboard for it.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        in.showSoftInput(view, 0);
    }

    /**
     * Counts every character, not only digits, so exactly 10 characters is the only length that
     * sets no error. The register click does not check the number again.
     */
    public TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();


            // For example, 9 characters sets the second message and 11 characters sets the first.
            if (check.length() > 10) {
                edtnumber.setError("Number cannot be great than 10 digits");
            } else if (check.length() < 10) {
                edtnumber.setError("Number should be 10 digits");
            }

        }
    };


    /**
     * Handles the two request codes independently. Both success paths store the returned URI, show
     * it in profileImage and set imageSelected, which the register validators need.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {

            if (resultCode == RESULT_OK) {


                // The register flow later builds a File from this URI's path for compression, so
                // the value must point at a readable local file.
                mainimageUri = data.getData();

                profileImage.setImageURI(mainimageUri);
                imageSelected = true;
            } else if (resultCode == 64) {
                // the image picker reported an error
                String message = PhotoPicker.getError(data);
                Toast.makeText(RegisterFemale.this, message, Toast.LENGTH_SHORT).show();
            } else {
                // Any other result code reaches this branch, including the user backing out of the
                // picker.
                Toast.makeText(RegisterFemale.this, "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        // This is tested separately from the picker code, so a result with this code also replaces
        // the chosen image and marks it selected.
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mainimageUri = result.getUri();
                profileImage.setImageURI(mainimageUri);
                imageSelected = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                result.getError();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view lookup below depends on this layout being set first.
        setContentView(R.layout.activity_register_new);

        genderExtra = "";
        extras = getIntent().getExtras();
        // Having no extras, or an empty genderx value, starts the gender chooser and finishes this
        // activity. Any non-empty value continues.
        if (extras != null) {
            genderExtra = (String) extras.get("genderx");

            if (genderExtra.isEmpty() && (!genderExtra.equalsIgnoreCase("female"))) {
                Intent intent = new Intent(RegisterFemale.this, GenderActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(RegisterFemale.this, GenderActivity.class);
            startActivity(intent);
            finish();
        }


        // Today's date is captured once here, and the future-date check compares against these
        // values for the life of the activity.
        final Calendar c = Calendar.getInstance();
        currentYear = String.valueOf(c.get(Calendar.YEAR));
        currentMonth = String.valueOf(c.get(Calendar.MONTH));
        currentDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

        // Starts empty so the register click's isEmpty test works even if the country picker
        // listener never fires.
        country = "";
        district = "";

        InternetConnectionHelper helper;


        helper = new InternetConnectionHelper(RegisterFemale.this);

        // Also called in onResume, so the connection check runs on creation and each time the
        // screen returns.
        helper.showNoConnectionDialog();


        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The session is started only at the end of a successful registration.
        session = new SessionManager(getApplicationContext());


        // A non-cancellable HUD covers the screen during the Users lookup below. Only that
        // lookup's callbacks or onDestroy dismiss it.
        progressHud = KProgressHUD.create(RegisterFemale.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking user status ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.50f)
                .show();


        registerLayout = (RelativeLayout) findViewById(R.id.reg_layout);
        // Hidden until the Users lookup finds no document for the signed-in user. With no
        // signed-in user no lookup starts, and the form stays hidden.
        registerLayout.setVisibility(View.GONE);
        // Storage access is requested up front, but the granted branch does nothing. uploadButton
        // and profileImage check permissions again before opening the picker.
        Dexter.withActivity(RegisterFemale.this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

                if (multiplePermissionsReport.areAllPermissionsGranted()) {


                }

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

                // Continuing the token lets Dexter go on to the system permission prompt instead
                // of stopping at the rationale.
                permissionToken.continuePermissionRequest();

            }
        }).check();
        // Requests coarse, fine and background location, with onSameThread delivering Dexter's
        // callbacks on the calling thread. Neither outcome branch acts on the result.
        Dexter.withActivity(RegisterFemale.this)

                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {


                }
                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {

                }

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

                permissionToken.continuePermissionRequest();

            }
        }).onSameThread()
                .check();


        // uploadButton, select_photo and profileImage each open the photo picker through their
        // click listeners set below.
        uploadButton = (ImageButton) findViewById(R.id.uploadpic);

        select_photo = (Button) findViewById(R.id.register_photo);
        profileImage = (CircleImageView) findViewById(R.id.profilepic);
        edtname = (EditText) findViewById(R.id.name);
        edtemail = (EditText) findViewById(R.id.email);
        edtdob = (EditText) findViewById(R.id.dob);
        radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);
        radioSexGroup1 = (RadioGroup) findViewById(R.id.radioSex1);
        searchableSpinner = (SearchableSpinner) findViewById(R.id.searchDistrict);
        searchableSpinner_seek = (SearchableSpinner) findViewById(R.id.searchSeek);
        searchableSpinner_color = (SearchableSpinner) findViewById(R.id.searchColor);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        // Keeps country in step with each pick. If no pick is made, the register click falls back
        // to the picker's current name.
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {

                country = ccp.getSelectedCountryName();
            }
        });
        searchableSpinner.setTitle("Select District");


        edtnumber = (EditText) findViewById(R.id.number);
        edtcode = (EditText) findViewById(R.id.code);
        edtlocation = (EditText) findViewById(R.id.location);
        edtinterests = (EditText) findViewById(R.id.interests);
        edtabout_you = (EditText) findViewById(R.id.about_you);


        // All three watchers write into check on every edit, so check holds the text of whichever
        // field changed last.
        edtname.addTextChangedListener(nameWatcher);
        edtemail.addTextChangedListener(emailWatcher);
        edtnumber.addTextChangedListener(phoneWatcher);

        appHelper = AppHelperFactory.create(RegisterFemale.this);


        // This picker opens as soon as the activity is created, defaulting to 1993-11-11 within
        // years 1920 to 2050. Its callback writes year-month-day into edtdob and computes age from
        // the month less one, since calculateAge expects Calendar's zero-based month.
        new DatePickerPopup.Builder(this, new DatePickerPopup.OnDatePickedListener() {
            @Override
            public void onDatePicked(int year, int month, int day, String dateText) {
                // Picking 15 March 2018 gives month 3, so date is "2018-3-15" and calculateAge
                // receives month 2. This callback has no future-date check, so edtdob keeps any
                // date picked within the popup's range.
                String date = year + "-" + month + "-" + day;//"2018-3-15"
                age = calculateAge(day, month - 1, year);
                selectedDate = date;
                edtdob.setText(date);

            }
        })
                .confirmText("(YYYY-MM-DD) SET DATE")
                .cancelText("X")
                .buttonTextSize(18)
                .viewTextSize(32)
                .cancelColor(Color.parseColor("#999999"))
                .confirmColor(Color.parseColor("#009900"))
                .minYear(1920)
                .maxYear(2050)
                .initialDate("1993-11-11")
                .build().show(RegisterFemale.this);

        edtdob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the platform date dialog preset to 25 years before today, and the chosen
                // date goes to mDateSetListener.
                hideKeyboard();
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                Dialog dialog = new DatePickerDialog(
                        RegisterFemale.this,

                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,

                        mDateSetListener,

                        year - 25, month, day);

                // The dialog window's default background is cleared, so only the themed picker
                // content is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();

            }

        });


        mDateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // DatePicker months are zero-based. Adding one gives the calendar month for the
                // stored strings, and month - 1 restores the zero-based value for calculateAge and
                // the comparison.
                month = month + 1;

                // Picking 15 March 2000 gives month 3 after the shift, selectedDate "2000-3-15",
                // age from calculateAge(15, 2, 2000), and dater "15-3-2000".
                selectedDate = year + "-" + month + "-" + day;//"2018-3-15"
                age = calculateAge(day, month - 1, year);
                // edtdob shows day-month-year, while selectedDate, the value that is registered,
                // is year-month-day.
                String dater = day + "-" + month + "-" + year;

                // A later year is rejected. In the current year, a date after today is rejected.
                // A rejected date clears edtdob, but selectedDate and age keep the rejected value.
                if ((year > Integer.parseInt(currentYear)) || (year == Integer.parseInt(currentYear) && (month - 1 > Integer.parseInt(currentMonth) || (month - 1 == Integer.parseInt(currentMonth) && day > Integer.parseInt(currentDay))))) {
                    edtdob.setText("");

                    ToastHelper.makeText(getApplicationContext(), "Please select valid date of birth", Toast.LENGTH_LONG).show();
                } else {
                    edtdob.setText(dater);
                }

            }

        };


        // Both Firestore reads start only for a signed-in user, run at the same time and may
        // finish in either order.
        if (firebaseAuth.getCurrentUser() != null) {


            String current_user_id = firebaseAuth.getCurrentUser().getUid();


            // Fetch the local verification status

            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // String.valueOf turns a missing key into the text "null". The
                                    // field is read later when the user map is built, and it stays
                                    // null if this read fails or has not finished.
                                    local_verify = String.valueOf(document.getData().get("local_verify"));
                                }
                            }
                        }
                    });

            // An existing document sends the user straight to MainActivity, and a missing one
            // reveals the registration form.
            firebaseFirestore.collection("Users").document(current_user_id).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().exists()) {
                                    Intent intent = new Intent(RegisterFemale.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    progressHud.dismiss();
                                    registerLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // On a failed read the HUD is dismissed and the error is shown,
                                // while the form stays hidden.
                                progressHud.dismiss();
                                String error = task.getException().getMessage();
                                ToastHelper.makeErrorText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });

        }

        Button register = (Button) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each group's checked button is looked up by its ID, and afterwards only
                // radioSexButton is read, for gender.
                int selectedId = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (RadioButton) findViewById(selectedId);
                int selectedId1 = radioSexGroup1.getCheckedRadioButtonId();
                radioSexButton1 = (RadioButton) findViewById(selectedId1);

                // The checks short-circuit in order, photo first, then name, dob, seek and color,
                // so each tap shows at most one failing check's message.
                if (
                validatePermissions() &&
                validateName() &&
                validateDob() &&
                validateSeek() &&
                validateColor()


                ) {

                    // gender is filled here, but the map below writes the fixed value "Woman".
                    gender = radioSexButton.getText().toString();
                    // selectedDate is set by mDateSetListener and the DatePickerPopup callback, in
                    // year-month-day form.
                    dob = selectedDate;


                    if(country.isEmpty()){
                        country = ccp.getSelectedCountryName();
                    }



                    // These values are copied into fields now so the later upload callbacks read
                    // what was on screen when the button was tapped.
                    name = edtname.getText().toString();
                    email = edtemail.getText().toString();
                    mobile = edtnumber.getText().toString();
                    seek = searchableSpinner_seek.getSelectedItem().toString();
                    color = searchableSpinner_color.getSelectedItem().toString();

                    location = edtlocation.getText().toString();
                    interests = edtinterests.getText().toString();
                    about_u = edtabout_you.getText().toString();


                    // A separate HUD from the status one. Each failure listener in the chain below
                    // dismisses it, and so does the final write's success path.
                    final KProgressHUD registeringHud = KProgressHUD.create(RegisterFemale.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Registering ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.50f)
                            .show();


                    // The form becomes visible only inside the signed-in branch, so a current user
                    // exists here.
                    final String user_id = firebaseAuth.getCurrentUser().getUid();

                    File newImageFile = new File(mainimageUri.getPath());

                    try {
                        // The main image is scaled to fit within 720 by 720 at quality 50, then
                        // encoded below as JPEG at quality 100 to get the bytes.
                        compressedImageFile = new ImageCompressor(RegisterFemale.this).setMaxWidth(720)
                                .setMaxHeight(720)
                                .setQuality(50)
                                .compressToBitmap(newImageFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        registeringHud.dismiss();
                        Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        // Returning here stops the registration before any upload starts.
                        return;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageData = baos.toByteArray();

                    // Stored as profile_images/<uid>.jpg, so another attempt by the same user
                    // writes to the same path.
                    final StorageReference ref = storageReference.child("profile_images").child(user_id + ".jpg");

                    UploadTask image_path = ref.putBytes(imageData);
                    // Runs whether or not the upload succeeded, and task.isSuccessful picks
                    // between continuing and reporting the error.
                    image_path.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {

                            // This URL fetch runs on its own; image_downloadUri is set only when
                            // it succeeds. The user map below is built only after the main image
                            // URL has been fetched again and stored.
                            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    image_downloadUri = uri.toString();
                                }

                            });


                            if (task.isSuccessful()) {

                                File newImageFile = new File(mainimageUri.getPath());

                                try {
                                    // The thumbnail is made from the same source file, scaled to
                                    // 100 by 100 at quality 1, and then JPEG-encoded like the main
                                    // image.
                                    compressedImageFile = new ImageCompressor(RegisterFemale.this).setMaxWidth(100)
                                            .setMaxHeight(100)
                                            .setQuality(1)
                                            .compressToBitmap(newImageFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                final byte[] imageData = baos.toByteArray();

                                // The thumbnail goes to profile_images/thumbs/<uid>.jpg, separate
                                // from the main image.
                                final StorageReference ref_thumb = storageReference.child("profile_images/thumbs").child(user_id + ".jpg");

                                UploadTask thumb_image_path = ref_thumb.putBytes(imageData);

                                // The document write follows only a successful thumbnail upload. A
                                // failure goes to the listener at the end of this chain.
                                thumb_image_path.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                        // Chains the two URL fetches: the main image URL is read
                                        // inside then, and returning the thumbnail's URL task
                                        // passes that URL to the next listener. If the first fetch
                                        // failed, getResult throws and the failure listener runs
                                        // instead.
                                        ref.getDownloadUrl().continueWithTask(new Continuation<Uri, Task<Uri>>() {
                                            @Override
                                            public Task<Uri> then(@NonNull Task<Uri> urlTask) throws Exception {
                                                image_downloadUri = urlTask.getResult().toString();
                                                return ref_thumb.getDownloadUrl();
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {

                                                imagethumb_downloadUri = uri.toString();

                                                // Each value comes from fields copied before the
                                                // upload began, plus the two URLs, and age and
                                                // local_verify from earlier callbacks.
                                                Map<String, Object> userMap = new HashMap<>();
                                                userMap.put("image_url", image_downloadUri);
                                                userMap.put("image_thumb", imagethumb_downloadUri);
                                                userMap.put("name", name);
                                                userMap.put("dob", dob);
                                                userMap.put("age", age);
                                                userMap.put("gender", "Woman");
                                                userMap.put("email", email);
                                                userMap.put("phonenumber", mobile);


                                                String local_phonenumber;

                                                // reg_phonenumber takes the user ID when it starts
                                                // with either prefix and local_verify is "true".
                                                // Otherwise it takes the account's phone number.
                                                if ((firebaseAuth.getCurrentUser().getUid().startsWith("+260") || firebaseAuth.getCurrentUser().getUid().startsWith("+256")) && local_verify.equalsIgnoreCase("true")) {

                                                    local_phonenumber = firebaseAuth.getCurrentUser().getUid();
                                                } else {
                                                    local_phonenumber = firebaseAuth.getCurrentUser().getPhoneNumber().substring(4);
                                                    local_phonenumber = firebaseAuth.getCurrentUser().getPhoneNumber();
                                                }
                                                userMap.put("reg_phonenumber", local_phonenumber);
                                                // district is always written as empty, while country
                                                // comes from the picker.
                                                userMap.put("district", "");
                                                userMap.put("country", country);
                                                userMap.put("seek", seek);
                                                userMap.put("color", color);
                                                // Both timestamps are filled in by the Firestore
                                                // server at write time, not by the device clock.
                                                userMap.put("timestamp", FieldValue.serverTimestamp());
                                                userMap.put("last_login", FieldValue.serverTimestamp());
                                                userMap.put("user_id", user_id);
                                                userMap.put("interests", interests);
                                                userMap.put("about_u", about_u);
                                                userMap.put("status", "active");
                                                userMap.put("location", location);

                                                // set replaces the whole document at Users/<uid>,
                                                // the same document whose absence revealed this
                                                // form.
                                                firebaseFirestore.collection("Users").document(user_id)
                                                        .set(userMap)
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {

                                                                    ToastHelper.makeSuccessText(RegisterFemale.this,
                                                                            "Registered Succesfully",
                                                                            Toast.LENGTH_SHORT,
                                                                            true
                                                                    ).show();
                                                                    registeringHud.dismiss();

                                                                    // The session starts only after the write succeeds,
                                                                    // just before MainActivity opens.
                                                                    session.startSession();
                                                                    Intent intent = new Intent(RegisterFemale.this, MainActivity.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                } else {
                                                                    // On a failed write the uploaded images stay in
                                                                    // Storage, and the user can tap register again to
                                                                    // retry.
                                                                    registeringHud.dismiss();
                                                                    String error = task.getException().getMessage();
                                                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                            }

                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                registeringHud.dismiss();
                                                Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        registeringHud.dismiss();
                                        Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                // Runs when the main image upload itself failed, so no thumbnail
                                // or document is attempted.
                                registeringHud.dismiss();
                                String error = task.getException().getMessage();
                                Toast.makeText(getApplicationContext(), "IMAge Error: " + error, Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                }

            }
        });


        TextView login = (TextView) findViewById(R.id.login_now);
        // Leaves without registering, opening MainActivity and finishing this screen.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RegisterFemale.this, MainActivity.class);
                startActivity(intent);
                finish();

            }
        });
        TextView forgotpass = (TextView) findViewById(R.id.forgot_pass);
        // Opens Register_Code and finishes this screen.
        forgotpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RegisterFemale.this, Register_Code.class);
                startActivity(intent);
                finish();

            }
        });


        // Checks storage permissions before opening the picker, and shows a Snackbar if any
        // permission is permanently denied.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dexter.withActivity(RegisterFemale.this)
                        .withPermissions(

                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE

                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {

                            // All three photo launches use the same options and request code, so
                            // onActivityResult handles them alike.
                            PhotoPicker
                                    .with(RegisterFemale.this)
                                    .crop()
                                    .compress(256)
                                    .maxResultSize(1080, 1920)
                                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                    .start(CAMERA_GALLERY_IMAGE_REQ_CODE);


                        }
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {

                            Snackbar.make(v, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

                        permissionToken.continuePermissionRequest();
                    }
                }).onSameThread()
                        .check();

            }
        });

        // Opens the picker directly, without the permission check that the other two photo
        // triggers run.
        select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PhotoPicker
                        .with(RegisterFemale.this)
                        .crop()
                        .compress(256)
                        .maxResultSize(1080, 1920)
                        .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                        .start(CAMERA_GALLERY_IMAGE_REQ_CODE);

            }
        });
        // Same flow as uploadButton, except that a permanent denial shows a toast instead of a
        // Snackbar.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dexter.withActivity(RegisterFemale.this)
                        .withPermissions(

                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE

                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            PhotoPicker
                                    .with(RegisterFemale.this)
                                    .crop()
                                    .compress(256)
                                    .maxResultSize(1080, 1920)
                                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                    .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                        }
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            ToastHelper.makeText(getApplicationContext(), "Kindly grant all Required Permissions", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                }).onSameThread()
                        .check();
            }
        });


    }

    /**
     * Dismisses the status HUD if it is still showing so its dialog does not outlive the activity,
     * then drops the reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
    }

    @Override
    public void onResume() {
        // Repeats the connection check each time the screen returns to the foreground.
        super.onResume();

        InternetConnectionHelper helper;


        helper = new InternetConnectionHelper(RegisterFemale.this);

        helper.showNoConnectionDialog();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    // GETTERS AND SETTERS

    public static SearchableSpinner getSearchableSpinnerSeek(RegisterFemale login) {
        return login.searchableSpinner_seek;
    }
    /**
     * Each static accessor here takes the activity instance as an argument and reads or writes one
     * private field. Every setter returns the value it stored.
     */
    public static String getColor(RegisterFemale login) {
        return login.color;
    }

    public static String setColor(RegisterFemale login,String color) {
        login.color = color;
        return color;
    }
    public static SearchableSpinner getSearchableSpinnerColor(RegisterFemale login) {
        return login.searchableSpinner_color;
    }

    public static String getLocation(RegisterFemale login) {
        return login.location;
    }

    public static String setLocation(RegisterFemale login,String location) {
        login.location = location;
        return location;
    }

    public static EditText getEditTextLocation(RegisterFemale login) {
        return login.edtlocation;
    }

    public static EditText getEditTextDob(RegisterFemale login) {
        return login.edtdob;
    }
    public static String getInterests(RegisterFemale login) {
        return login.interests;
    }

    public static String setInterests(RegisterFemale login,String interests) {
        login.interests = interests;
        return interests;
    }

    public static EditText getEditTextInterests(RegisterFemale login) {
        return login.edtinterests;
    }
    public static String getAboutU(RegisterFemale login) {
        return login.about_u;
    }

    public static String setAboutU(RegisterFemale login,String about_u) {
        login.about_u = about_u;
        return about_u;
    }

    public static EditText getEditTextAboutYou(RegisterFemale login) {
        return login.edtabout_you;
    }
    public static FirebaseAuth getFirebaseAuth(RegisterFemale registerMale) {
        return registerMale.firebaseAuth;
    }

    /**
     * Null until a photo result has been received.
     */
    public static Uri getMainImageUri(RegisterFemale registerMale) {
        return registerMale.mainimageUri;
    }

    public static Bitmap getCompressedImageFile(RegisterFemale registerMale) {
        return registerMale.compressedImageFile;
    }

    public static Bitmap setCompressedImageFile(RegisterFemale registerMale,Bitmap compressedImageFile) {
        registerMale.compressedImageFile = compressedImageFile;
        return compressedImageFile;
    }
    public static StorageReference getStorageReference(RegisterFemale registerMale) {
        return registerMale.storageReference;
    }
    /**
     * Set by the upload callbacks, so it is null before the first successful main image URL fetch.
     */
    public static String getImageDownloadUri(RegisterFemale registerMale) {
        return registerMale.image_downloadUri;
    }

    public static String setImageDownloadUri(RegisterFemale registerMale,String image_downloadUri) {
        registerMale.image_downloadUri = image_downloadUri;
         return image_downloadUri;
    }
    public static String getImageThumbDownloadUri(RegisterFemale registerMale) {
        return registerMale.imagethumb_downloadUri;
    }

    public static String setImageThumbDownloadUri(RegisterFemale registerMale,String imagethumb_downloadUri) {
        registerMale.imagethumb_downloadUri = imagethumb_downloadUri;
        return imagethumb_downloadUri;
    }
    /**
     * Returns null if read before onCreate assigns the listener.
     */
    public static DatePickerDialog.OnDateSetListener getDateSetListener(RegisterFemale registerMale) {
        return registerMale.mDateSetListener;
    }
    
    public static SessionManager getSession(RegisterFemale registerMale) {
        return registerMale.session;
    }
    
    public static FirebaseFirestore getFirebaseFirestore(RegisterFemale registerMale) {
        return registerMale.firebaseFirestore;
    }

    public static String getCheck(RegisterFemale registerMale) {
        return registerMale.check;
    }

    public static String setCheck(RegisterFemale registerMale,String check) {
        registerMale.check = check;
        return check;
    }

    public static String getCountry(RegisterFemale registerMale) {
        return registerMale.country;
    }

    /**
     * Null until the payments/constants read succeeds, or the text "null" if that document lacks
     * the key.
     */
    public static String getLocalVerify(RegisterFemale registerMale) {
        return registerMale.local_verify;
    }

    public static String setCountry(RegisterFemale registerMale,String country) {
        registerMale.country = country;
        return country;
    }
    public static String setLocalVerify(RegisterFemale registerMale,String local_verify) {
        registerMale.local_verify = local_verify;
        return local_verify;
    }
    public static CountryCodePicker getCcp(RegisterFemale registerMale) {
        return registerMale.ccp;
    }
    public static RelativeLayout getRegisterLayout(RegisterFemale registerMale) {
        return registerMale.registerLayout;
    }

    public static RadioButton setRadioSexButton1(RegisterFemale registerMale,RadioButton radioSexButton1) {
        registerMale.radioSexButton1 = radioSexButton1;
        return radioSexButton1;
    }

    public static RadioGroup getRadioSexGroup(RegisterFemale registerMale) {
        return registerMale.radioSexGroup;
    }
    /**
     * Delegates to validatePermissions, so it tests only imageSelected and shows the same toasts.
     */
    public static boolean checkPermissions(RegisterFemale registerMale) {
        return registerMale.validatePermissions();
    }

    public static RadioButton getRadioSexButton(RegisterFemale registerMale) {
        return registerMale.radioSexButton;
    }

    /**
     * This and the other check methods run the instance validators, so calling them also shows
     * their toasts and, for name and dob, overwrites check or dob.
     */
    public static boolean checkName(RegisterFemale registerMale)
    {
        return registerMale.validateName();
    }

    public static RadioButton setRadioSexButton(RegisterFemale registerMale,RadioButton radioSexButton) {
        registerMale.radioSexButton = radioSexButton;
        return radioSexButton;
    }

    public static boolean checkDob(RegisterFemale registerMale)
    {
        return registerMale.validateDob();
    }
    public static RadioGroup getRadioSexGroup1(RegisterFemale registerMale) {
        return registerMale.radioSexGroup1;
    }
    public static boolean checkSeek(RegisterFemale registerMale)
    {
        return registerMale.validateSeek();
    }
    public static boolean checkColor(RegisterFemale registerMale)
    {
        return registerMale.validateColor();
    }

    public static String setGender(RegisterFemale registerMale,String gender) {
        registerMale.gender = gender;
        return gender;
    }

    /**
     * Holds edtdob's text after validateDob, and selectedDate once the register click has passed
     * validation.
     */
    public static String getDob(RegisterFemale registerMale) {
        return registerMale.dob;
    }

    public static String setDob(RegisterFemale registerMale,String dob) {
        registerMale.dob = dob;
        return dob;
    }

    public static String getName(RegisterFemale registerMale) {
        return registerMale.name;
    }

    public static String setName(RegisterFemale registerMale,String name) {
        registerMale.name = name;
        return name;
    }

    public static EditText getEditTextName(RegisterFemale registerMale) {
        return registerMale.edtname;
    }
    /**
     * Passes the values straight through, so month must be zero-based, for example computeAge(a,
     * 15, 2, 2000) for 15 March 2000.
     */
    public static String computeAge(RegisterFemale registerMale,int day, int month, int year) {
        return registerMale.calculateAge(day,month,year);
    }
    public static String getEmail(RegisterFemale registerMale) {
        return registerMale.email;
    }

    public static String setEmail(RegisterFemale registerMale,String email) {
        registerMale.email = email;
        return email;
    }
    public static EditText getEditTextEmail(RegisterFemale registerMale) {
        return registerMale.edtemail;
    }

    public static String getMobile(RegisterFemale registerMale) {
        return registerMale.mobile;
    }

    public static String setMobile(RegisterFemale registerMale,String mobile) {
        registerMale.mobile = mobile;
        return mobile;
    }
    public static EditText getEditTextNumber(RegisterFemale registerMale) {
        return registerMale.edtnumber;
    }
    public static String getSeek(RegisterFemale registerMale) {
        return registerMale.seek;
    }

    public static String setSeek(RegisterFemale registerMale,String seek) {
        registerMale.seek = seek;
        return seek;
    }

}
