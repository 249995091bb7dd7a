/*
 * Drives a sign-up screen for an already signed-in Firebase user. It hides the form, looks up a
 * Users document for the uid, and either moves on to MainActivity or reveals the form once no
 * profile exists. Meanwhile checkPaidStatus reads payment settings and a PaidUsers document and
 * may redirect to WelcomeActivity instead. Listeners fill shared fields such as the picked image
 * URI, date of birth, age and country, and the register button reads them once its checks pass.
 * Submission uploads a full image, then a thumbnail, fetches both download URLs and only then
 * writes the profile and creates the session.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
import android.app.DatePickerDialog;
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
import com.dallatra.bemydatezambia.SearchableSpinner.SearchableSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources.ToastHelper;

import app.connectivity.InternetConnectionHelper;

import dates.BirthDatePicker;

import factory.BirthDatePickerFactory;

import session.SessionManager;

import datepicker.DatePickerPopup;

import picker.PhotoPicker;

import compressor.ImageCompressor;

/**
 * Most state lives in fields because the many anonymous listeners are set up in onCreate but fire
 * later, and each reads or writes these fields at the moment it runs rather than when it was
 * created.
 */
public class Register extends AppCompatActivity {

    /**
     * Request code passed to every PhotoPicker.start call here; onActivityResult uses it to tell
     * picker results apart from the crop library's results.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;

    /**
     * check is scratch text shared by the three watchers and checkNameValid, overwritten on each
     * call. The other two hold payment settings as text, set by checkPaidStatus, where
     * String.valueOf turns an absent field into "null".
     */
    private String check, flutterwaveEnabled, registrationEnabled;

    /**
     * Filled by the register button just before upload and read later by the Firestore write
     * callback. country and district start as empty strings in onCreate so country.isEmpty() can
     * be tested before any picker event.
     */
    private String name, dob, email, mobile, district, seek, color, location, interests, aboutU, country;

    /**
     * Created in the instance initializer blocks below, so they already exist when onCreate
     * attaches them to the name, email and number fields.
     */
    public TextWatcher nameWatcher, emailWatcher, phoneWatcher;

    private Button selectPhoto;

    private EditText nameEditText, emailEditText, numberEditText, locationEditText,
            codeEditText, interestsEditText, dobEditText, aboutEditText;

    private FirebaseAuth firebaseAuth;

    private SessionManager session;

    public BirthDatePicker birthDatePicker;

    /**
     * Age in whole years as text, written by the date listeners through calculateAge and stored
     * unchanged in the profile map; null until a date is picked.
     */
    public String age = null;

    /**
     * Spinner shown while the Users lookup runs; it is dismissed there when the form is revealed
     * or the lookup fails, and in onDestroy if still showing.
     */
    public KProgressHUD progressHud;

    // region IMAGE PROFILE

    public String selectedDob;

    /**
     * Set only in onActivityResult after a successful pick or crop. checkImageSelected returns it,
     * which is what keeps mainImageUri non-null once the upload starts.
     */
    public boolean imagePicked = false;

    /**
     * Local URI of the picked image; both compression passes read its path, so the image must
     * still exist there when register is tapped.
     */
    private Uri mainImageUri = null;

    /**
     * Reused first for the 720-pixel image and then for the 100-pixel thumbnail; if thumbnail
     * compression throws, it still holds the larger bitmap, which is then uploaded as the
     * thumbnail.
     */
    private Bitmap compressedImageFile;

    /**
     * Extras from the launching intent; only the "genderx" key is read.
     */
    public Bundle intentExtras;

    /**
     * Gender text from the launching intent, empty by default; checkPaidStatus compares it with
     * "male" ignoring case.
     */
    public String intentGender;

    public CircleImageView profileImage;

    public ImageButton uploadButton;

    private StorageReference storageReference;

    /**
     * Written asynchronously by download URL listeners; the profile map reads them only inside the
     * final success callback, after that chain has set both.
     */
    private String imageDownloadUri, imageThumbDownloadUri;

    private FirebaseFirestore firebaseFirestore;

    // endregion

    private RadioGroup radioSexGroup, radioSexGroup1;

    /**
     * Resolved from the checked ids on each register tap; only radioSexButton's text is copied
     * into gender.
     */
    private RadioButton radioSexButton, radioSexButton1;

    private String gender;

    private CountryCodePicker ccp;

    /**
     * The seek and color spinners must have a selection on submit and their items are stored as
     * text; the district spinner only gets a title here.
     */
    private SearchableSpinner searchableSpinner, searchableSpinnerSeek, searchableSpinnerColor;

    /**
     * Today's date as strings taken in onCreate, with the month zero-based as Calendar.MONTH gives
     * it; for 9 May this is "4" and "9". The date listener parses them to reject future birth
     * dates.
     */
    public String currentYear, currentMonth, currentDay;

    /**
     * localVerify holds the "local_verify" setting as text, filled asynchronously in onCreate and
     * read when the profile map is built.
     */
    private String localVerify, localPhoneNumber; // CONTROLS FOR LOCAL PHONE NUMBER ACCOUNTS

    /**
     * Assigned in onCreate after the dob click listener is registered; the click handler reads
     * this field at tap time, by which point onCreate has finished and the field is set.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Root of the form, kept GONE until the Users lookup shows the user has no profile yet.
     */
    private RelativeLayout registerLayout;

    {
        // Only a length outside 3 to 10 sets an error; nothing here stops typing or blocks
        // submission.
        nameWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is the only rule: "Jo" (2 characters) gets the error, "John" does not.
                check = s.toString();
                if (check.length() >= 3 && check.length() <= 10) {

                } else {
                    // Shown on the field while the text stays out of range; the register path
                    // applies its own length check separately.
                    nameEditText.setError("Your UserName Should have 3 to 10 characters");
                }
            }
        };
    }

    {
        // Email is checked in three steps: length, allowed characters, then presence of both @ and
        // a dot.
        emailWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                check = s.toString();
                // Length must be 4 to 40; e.g. "a@b" (3) gets the length error before any
                // character test.
                if (check.length() >= 4 && check.length() <= 40) {
                    if (check.matches("^[A-Za-z0-9.@]+")) {
                        // Order of @ and the dot is not checked, so "a.b@c" passes as well; "abcd"
                        // fails here.
                        if (!check.contains("@") || !check.contains(".")) {
                            emailEditText.setError("Enter Valid Email");
                        }
                    } else {
                        emailEditText.setError("Only . and @ characters allowed");
                    }
                } else {
                    emailEditText.setError("Email Must consist of 4 to 20 characters");
                }

            }
        };
    }

    {
        // Counts every character, not only digits; exactly 10 characters is the one length left
        // without an error.
        phoneWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                check = s.toString();
                // Over 10 and under 10 get different messages; e.g. 11 characters gets the first,
                // 9 the second.
                if (check.length() > 10) {
                    numberEditText.setError("Number cannot be great than 10 digits");
                } else if (check.length() < 10) {
                    numberEditText.setError("Number should be 10 digits");
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_register_new);

        this.intentGender = "";
        intentExtras = getIntent().getExtras();

        // Missing extras, or an empty "genderx" value, send the user to GenderActivity.
        if (intentExtras != null) {
            this.intentGender = ((String)intentExtras.get("genderx"));
            if (intentGender.isEmpty() && !intentGender.equalsIgnoreCase("male")) {
                final Intent intent = new Intent(this, GenderActivity.class);
                startActivity(intent);
                // finish() does not return from onCreate, so the rest of the setup below still
                // runs for this instance.
                finish();
            }
        } else {
            final Intent intent = new Intent(this, GenderActivity.class);
            startActivity(intent);
            finish();
        }

        // Calendar.MONTH is zero-based, so May is stored as "4"; DATE is the day of the month.
        Calendar calendar = Calendar.getInstance();
        currentYear = String.valueOf(calendar.get(Calendar.YEAR));
        currentMonth = String.valueOf(calendar.get(Calendar.MONTH));
        currentDay = String.valueOf(calendar.get(Calendar.DATE));

        this.country = "";
        this.district = "";

        InternetConnectionHelper ichelp = new InternetConnectionHelper(this);
        // Checks connectivity at start; onResume repeats it, so on first launch both calls run.
        ichelp.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();

        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        registerLayout = (RelativeLayout) findViewById(R.id.reg_layout);
        // Hidden until the Users lookup decides; when nobody is signed in, nothing here makes it
        // visible.
        registerLayout.setVisibility(View.GONE);

        // region PERMISSION STATEMENTS
        Dexter.withActivity(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                           PermissionToken token) {
                // Continuing without a custom rationale lets the system permission dialog show
                // straight away.
                token.continuePermissionRequest();
            }
        }).check();

        // Location permissions are checked with onSameThread, so Dexter delivers the listener
        // callbacks on the calling thread.
        Dexter.withActivity(this).withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {

                }
                if (report.isAnyPermissionPermanentlyDenied()) {
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                           PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
        // endregion

        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking user status ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // region IMAGE PROFILE PIC CODES
        this.uploadButton = (ImageButton) findViewById(R.id.uploadpic);
        this.selectPhoto = (Button) findViewById(R.id.register_photo);
        this.profileImage = (CircleImageView) findViewById(R.id.profilepic);

        this.nameEditText = (EditText) findViewById(R.id.name);
        this.emailEditText = (EditText) findViewById(R.id.email);
        this.dobEditText = (EditText) findViewById(R.id.dob);
        // endregion

        radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);
        radioSexGroup1 = (RadioGroup) findViewById(R.id.radioSex1);

        searchableSpinner = (SearchableSpinner) findViewById(R.id.searchDistrict);

        searchableSpinnerSeek = (SearchableSpinner) findViewById(R.id.searchSeek);

        searchableSpinnerColor = (SearchableSpinner) findViewById(R.id.searchColor);

        ccp = (CountryCodePicker) findViewById(R.id.ccp);

        // Only a user change of country updates the field; without one, the register button falls
        // back to the picker's current country.
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                country = ccp.getSelectedCountryName();
            }
        });

        searchableSpinner.setTitle("Select District");

        this.numberEditText = (EditText) findViewById(R.id.number);
        this.codeEditText = (EditText) findViewById(R.id.code);
        this.locationEditText = (EditText) findViewById(R.id.location);
        this.interestsEditText = (EditText) findViewById(R.id.interests);
        this.aboutEditText = (EditText) findViewById(R.id.about_you);

        // The watchers only mark fields; on submit the name length is checked again, but email and
        // number are taken as typed.
        nameEditText.addTextChangedListener(nameWatcher);
        emailEditText.addTextChangedListener(emailWatcher);
        numberEditText.addTextChangedListener(phoneWatcher);

        // BIRTHDATE PICKER
        birthDatePicker = BirthDatePickerFactory.create(this);

        // The popup listener formats year-month-day from the values it receives and computes age
        // from them; years are limited to 1920 to 2050 with a preset initial date.
        new DatePickerPopup.Builder(this, new DatePickerPopup.OnDatePickedListener() {
            @Override
            public void onDatePicked(int year, int month, int day, String choice) {
                String date = year + "-" + month + "-" + day;
                age = calculateAge(day, month, year);
                dobEditText.setText(date);
            }
        }).confirmText("(YYYY-MM-DD) SET DATE")
                .cancelText("X")
                .buttonTextSize(18)
                .viewTextSize(32)
                .cancelColor(Color.parseColor("#999999"))
                .confirmColor(Color.parseColor("#009900"))
                .minYear(1920)
                .maxYear(2050)
                .initialDate("1993-11-11")
                .build();

        // region DATEPICKER
        dobEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard first so it does not cover the date dialog.
                hideKeyboard();

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                // The dialog opens 25 years before today, e.g. a tap on 9 May 2024 starts at 9 May
                // 1999.
                DatePickerDialog datePickerDialog = new DatePickerDialog(Register.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth, dateSetListener, year - 25, month, day);
                // A transparent window background, together with the Holo dialog theme, leaves
                // only the picker itself visible.
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                datePickerDialog.show();
            }
        });

        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePickerDialog reports a zero-based month, so this makes it one-based for
                // text. Picking 10 May 2000 gives month 5, selectedDob "2000-5-10" and field text
                // "10-5-2000", without zero padding.
                month = month + 1;
                selectedDob = year + "-" + month + "-" + day;
                // calculateAge expects the zero-based month used by Calendar
                age = calculateAge(day, month - 1, year);
                String date = day + "-" + month + "-" + year;
                // A year later than now, or a date after today in the current year, clears the
                // field and warns. selectedDob and age keep the rejected date, but the empty field
                // then fails checkDobValid.
                if (year > Integer.parseInt(currentYear) || (year == Integer.parseInt(currentYear) && (month - 1 > Integer.parseInt(currentMonth) || (month - 1 == Integer.parseInt(currentMonth) && day > Integer.parseInt(currentDay))))) {
                    dobEditText.setText("");
                    ToastHelper.warning(getApplicationContext(), "Please select valid date of birth",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The field text is what checkDobValid tests, while the stored dob comes from
                    // selectedDob, so the shown and saved formats differ: day first versus year
                    // first.
                    dobEditText.setText(date);
                }
            }
        };
        // endregion

        checkPaidStatus();

        // With nobody signed in, neither lookup runs, so the spinner stays up and the form stays
        // hidden.
        if (firebaseAuth.getCurrentUser() != null) {
            String uid = firebaseAuth.getCurrentUser().getUid();

            // CHECK IF GLOBAL SETTINGS ARE SET FOR LOCAL VERIFICATION
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // A failed read or a missing document leaves localVerify unchanged.
                    if (task.isSuccessful()) {
                        DocumentSnapshot snapshot = task.getResult();
                        if (snapshot.exists()) {
                            // String.valueOf turns a missing field into "null", which does not
                            // match "true" later.
                            localVerify = String.valueOf(snapshot.getData().get("local_verify"));
                        }
                    }
                }
            });
            // Runs concurrently with the constants read and with checkPaidStatus; any of them may
            // finish first, and both this callback and checkPaidStatus can start another activity.
            firebaseFirestore.collection("Users").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        // CHECK IF USER HAS REGISTERED USER IN USERS TABLE
                        DocumentSnapshot snapshot = task.getResult();
                        // An existing profile goes straight to MainActivity; the spinner is left
                        // for onDestroy to dismiss.
                        if (snapshot.exists()) {
                            Intent intent = new Intent(Register.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // This is the only path that reveals the form.
                            progressHud.dismiss();
                            // NOT REGISTERED YET, ALLOW TO REGISTER
                            registerLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a failed lookup the spinner closes but the form stays hidden, leaving
                        // only the error toast.
                        progressHud.dismiss();
                        String error_message = task.getException().getMessage();
                        ToastHelper.error(getApplicationContext(), "Error: " + error_message
                                , Toast.LENGTH_LONG, true).show();
                    }
                }
            });
        }

        Button login_accountButton = (Button) findViewById(R.id.register);
        // Runs the whole sign-up: validate, collect fields, compress and upload images, then write
        // the profile.
        login_accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GET GENDER STATUS
                int selectedSex = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (RadioButton) findViewById(selectedSex);
                int selectedSex1 = radioSexGroup1.getCheckedRadioButtonId();
                radioSexButton1 = (RadioButton) findViewById(selectedSex1);

                // && stops at the first failing check, so at most one warning shows per tap, in
                // this order; a failed name check shows no message at all.
                if (checkImageSelected() && checkNameValid() && checkDobValid() && checkSeekValid() && checkColorValid()) {
                    // COLLECT REMAINING DATA FOR REGISTRATION
                    gender = radioSexButton.getText().toString();
                    dob = selectedDob;
                    // country is only set by the picker's change listener, so if the user never
                    // changed it, the picker's current selection is used here.
                    if (country.isEmpty()) {
                        country = ccp.getSelectedCountryName();
                    }
                    name = nameEditText.getText().toString();
                    email = emailEditText.getText().toString();
                    mobile = numberEditText.getText().toString();
                    seek = searchableSpinnerSeek.getSelectedItem().toString();
                    color = searchableSpinnerColor.getSelectedItem().toString();
                    location = locationEditText.getText().toString();
                    interests = interestsEditText.getText().toString();
                    aboutU = aboutEditText.getText().toString();

                    //START REGISTRATION
                    final KProgressHUD hUD = KProgressHUD.create(Register.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Registering ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    // The signed-in uid is both the storage file name and the Users document id,
                    // so registering again replaces the same objects.
                    String user_Id = Register.this.firebaseAuth.getCurrentUser().getUid();
                    // image_path and the child chain used for the upload point at the same
                    // location, profile_images/<uid>.jpg; the download URL calls go through
                    // image_path.
                    final StorageReference image_path = Register.this.storageReference.child("profile_images").child(user_Id + ".jpg");

                    // mainImageUri is non-null here because checkImageSelected passed, and its
                    // path is read as a local file.
                    File newImageFile = new File(mainImageUri.getPath());
                    try {
                        // The first pass caps the image at 720 by 720 with quality 50; an
                        // IOException ends the handler after closing the spinner, so no upload
                        // starts.
                        compressedImageFile = new ImageCompressor(Register.this)
                                .setMaxWidth(720)
                                .setMaxHeight(720)
                                .setQuality(50)
                                .compressToBitmap(newImageFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        hUD.dismiss();
                        Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Re-encodes the already reduced bitmap as JPEG at quality 100 to get the
                    // bytes to upload.
                    compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] file_data = baos.toByteArray();

                    // putBytes starts the upload at once; the listener is attached afterwards, and
                    // Play services tasks still call listeners added after completion.
                    UploadTask uploadTask = Register.this.storageReference.child("profile_images").child(user_Id + ".jpg").putBytes(file_data);

                    uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                            // This runs whether or not the upload succeeded, and nothing waits on
                            // it. userMap is built only after the main image URL has been fetched
                            // again and stored, and the thumbnail URL has arrived.
                            image_path.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    // Overwritten later by the continuation in the thumbnail
                                    // chain, which is the value the map actually uses.
                                    imageDownloadUri = uri.toString();
                                }
                            });

                            // A failed main upload skips the thumbnail and the profile write, and
                            // the else branch reports the error.
                            if (task.isSuccessful()) {
                                // mainImageUri , path to the Image
                                File newImageFile = new File(mainImageUri.getPath());
                                try {
                                    // The second pass reads the same source file but caps it at
                                    // 100 by 100 with quality 1 for a small thumbnail.
                                    compressedImageFile = new ImageCompressor(Register.this)
                                            .setMaxWidth(100)
                                            .setMaxHeight(100)
                                            .setQuality(1)
                                            .compressToBitmap(newImageFile);
                                } catch (IOException e) {
                                    // On failure compressedImageFile still holds the 720-pixel
                                    // bitmap from the first pass, which is then encoded and
                                    // uploaded as the thumbnail.
                                    e.printStackTrace();
                                }

                                ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
                                compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baosImage);
                                byte[] thumbnail_file_data = baosImage.toByteArray();

                                final UploadTask uploadTaskThumb;
                                // The thumbnail goes to profile_images/thumbs/<uid>.jpg, apart
                                // from the main image.
                                final StorageReference reference = Register.this.storageReference.child("profile_images/thumbs")
                                        .child(user_Id + ".jpg");
                                uploadTaskThumb = reference.putBytes(thumbnail_file_data);
                                uploadTaskThumb.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // Chains the two URL lookups, main image first, so both
                                        // strings are set before the map is built. If the main
                                        // lookup failed, getResult throws, the chain fails and the
                                        // failure listener below runs.
                                        image_path.getDownloadUrl().continueWithTask(new Continuation<Uri, Task<Uri>>() {
                                            @Override
                                            public Task<Uri> then(@NonNull Task<Uri> urlTask) throws Exception {
                                                imageDownloadUri = urlTask.getResult().toString();
                                                // Returning the thumbnail lookup makes the next
                                                // success listener receive the thumbnail URL, not
                                                // the main one.
                                                return reference.getDownloadUrl();
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                imageThumbDownloadUri = uri.toString();

                                                // set writes this map as the whole document, so
                                                // fields not listed here are not kept from any
                                                // earlier document.
                                                Map<String, Object> userMap = new HashMap<>();
                                                userMap.put("image_url", imageDownloadUri);// IMage
                                                userMap.put("image_thumb", imageThumbDownloadUri); // Thumbnail
                                                userMap.put("name", name); // Name
                                                userMap.put("dob", dob);
                                                userMap.put("age", age);
                                                // The gender key gets the fixed value "Man"; the
                                                // radio selection is not used for it.
                                                userMap.put("gender", "Man");
                                                userMap.put("email", email);
                                                userMap.put("phonenumber", mobile);

                                                // SET REGISTERED PHONE NUMBER INTO DB
                                                String num = "";
                                                // CHECK IF UID IS LOCAL PHONE NUMBER AND IF LOCAL VERIFICATION IS ENABLED IN GLOBAL SETTINGS COLLECTION
                                                if ((firebaseAuth.getCurrentUser().getUid().startsWith("+260") || firebaseAuth.getCurrentUser().getUid().startsWith("+256")) && localVerify.equalsIgnoreCase("true")) {
                                                    num = firebaseAuth.getCurrentUser().getUid();
                                                } else {
                                                    firebaseAuth.getCurrentUser().getPhoneNumber().substring(4);
                                                    final String normal = firebaseAuth.getCurrentUser().getPhoneNumber();
                                                    num = normal;
                                                }
                                                userMap.put("reg_phonenumber", num);
                                                // district is always stored as an empty string.
                                                userMap.put("district", "");
                                                userMap.put("country", country);
                                                userMap.put("seek", seek);
                                                userMap.put("color", color);
                                                // serverTimestamp is filled in by Firestore on
                                                // write, so both times come from the server, not the
                                                // device clock.
                                                userMap.put("timestamp", FieldValue.serverTimestamp());
                                                userMap.put("last_login", FieldValue.serverTimestamp());
                                                userMap.put("user_id", user_Id);
                                                userMap.put("interests", interests);
                                                userMap.put("about_u", aboutU);
                                                // New profiles start with status "active".
                                                userMap.put("status", "active");
                                                userMap.put("location", location);

                                                // Writing Users/<uid> is the last step; only its
                                                // success creates the session and opens
                                                // MainActivity.
                                                firebaseFirestore.collection("Users").document(user_Id)
                                                        .set(userMap)
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    ToastHelper.success(Register.this, "Registered Successfully", Toast.LENGTH_SHORT, true).show();

                                                                    // STOP LOAD MODAL HERE AND GO TO MAIN ACTIVITY
                                                                    hUD.dismiss();

                                                                    // SAVE SESSION FOR CURRENT USER
                                                                    session.createSession();
                                                                    // finish removes this screen, so Back from
                                                                    // MainActivity does not return to the form.
                                                                    Intent del_intent = new Intent(Register.this, MainActivity.class);
                                                                    startActivity(del_intent);
                                                                    finish();
                                                                } else {
                                                                    // On a failed write the images are already uploaded
                                                                    // but no profile exists, and the user can tap
                                                                    // register again.
                                                                    hUD.dismiss();
                                                                    String error_message = task.getException().getMessage();
                                                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + error_message
                                                                            , Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            // Runs if either download URL lookup fails; nothing is
                                            // written.
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                hUD.dismiss();
                                                Toast.makeText(getApplicationContext(), "IMAge Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    // Runs if the thumbnail upload fails; the main image is
                                    // already stored but no profile is written.
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        hUD.dismiss();
                                        Toast.makeText(getApplicationContext(), "IMAge Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {

                                // Runs if the main upload fails; no thumbnail or profile work has
                                // started.
                                hUD.dismiss();
                                String error_message = task.getException().getMessage();
                                Toast.makeText(getApplicationContext(), "IMAge Error: " + error_message
                                        , Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                }
            }
        });

        TextView loginNow_accountText = (TextView) findViewById(R.id.login_now);
        // Goes to MainActivity and closes this screen without writing anything.
        loginNow_accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent login_intent = new Intent(Register.this, MainActivity.class);
                startActivity(login_intent);
                finish();
            }
        });

        // forgot password now
        TextView forgotPasswordTextView = (TextView) findViewById(R.id.forgot_pass);
        // Opens Register_Code and closes this screen.
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent regIntent = new Intent(Register.this, Register_Code.class);
                startActivity(regIntent);
                finish();
            }
        });

        // Checks storage permissions on each tap and opens the picker only when all are granted; a
        // permanently denied one shows a Snackbar.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(Register.this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Passes cropping, a 256 compress setting and a 1080 by 1920 result
                            // cap to the picker; the result returns to onActivityResult with
                            // CAMERA_GALLERY_IMAGE_REQ_CODE.
                            PhotoPicker.with(Register.this)
                                    .crop()
                                    .compress(256)
                                    .maxResultSize(1080, 1920)
                                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                    .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Snackbar.make(view, "Kindly grant Required Permission",
                                    Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();

            }
        });

        // Unlike the upload button and the profile image, this opens the picker with no permission
        // check first.
        selectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PhotoPicker.with(Register.this)
                        .crop()
                        .compress(256)
                        .maxResultSize(1080, 1920)
                        .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                        .start(CAMERA_GALLERY_IMAGE_REQ_CODE);

            }
        });

        // Same flow as the upload button, but a permanently denied permission shows a warning
        // toast instead of a Snackbar.
        this.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // region  IMAGE UPLOAD
                Dexter.withActivity(Register.this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            PhotoPicker.with(Register.this)
                                    .crop()
                                    .compress(256)
                                    .maxResultSize(1080, 1920)
                                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                    .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            ToastHelper.warning(getApplicationContext(), "Kindly grant all Required Permissions",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
                // endregion
            }
        });

    }

    // CHECK IF PAID: unpaid male users go to WelcomeActivity when registration payment is enabled
    public final void checkPaidStatus() {
        // Does nothing when nobody is signed in.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseAuth.getCurrentUser().getUid();

            // Reads the same constants document that onCreate reads for local_verify, in a
            // separate request.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot snapshot = task.getResult();
                        if (snapshot.exists()) {
                            // Values stay as text; a missing field becomes "null", which fails the
                            // "true" test below.
                            registrationEnabled = String.valueOf(snapshot.getData().get("reg_enabled"));
                            flutterwaveEnabled = String.valueOf(snapshot.getData().get("flutterwave_enabled"));

                            if (firebaseAuth.getCurrentUser() != null) {
                                final String current_user_Id = firebaseAuth.getCurrentUser().getUid();

                                // CHECK IF USER IS A PAID USER
                                firebaseFirestore.collection("PaidUsers").document(current_user_Id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot snapshot = task.getResult();
                                            // Only users with no PaidUsers document can be
                                            // redirected; any existing document lets registration
                                            // continue.
                                            if (!snapshot.exists()) {
                                                // All three must hold: no paid record, reg_enabled
                                                // "true" in any letter case, and launch gender
                                                // "male". E.g. "TRUE" with "Male" redirects;
                                                // "female" never does.
                                                if (registrationEnabled != null && registrationEnabled.equalsIgnoreCase("true") && intentGender.equalsIgnoreCase("male")) {

                                                    Intent intent = new Intent(Register.this, WelcomeActivity.class);
                                                    // The flutterwave_enabled text is forwarded as it
                                                    // was read, which may be "null".
                                                    intent.putExtra("flutterwave_enabled", flutterwaveEnabled);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }


                                        } else {
                                            // A failed PaidUsers read shows the error and leaves
                                            // the user on this screen.
                                            String error_message = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error_message, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }


    // CALCULATE AGE FUNCTION
    public final String calculateAge(int day, int month, int year) {

        // Expects a zero-based month, as Calendar.set does. The result is the year difference,
        // reduced by one when today's month and day are still before the birth month and day.
        // For example, born 10 May 2000 with today 9 May 2024 gives 24 - 1 = 23.
        int age;
        final Calendar birthDate = Calendar.getInstance();
        final Calendar calenderToday = Calendar.getInstance();
        // set keeps the current time of day, and the default lenient Calendar rolls an
        // out-of-range day over, e.g. day 31 of month 3 (April) becomes 1 May.
        birthDate.set(year, month, day);

        int ageInt = calenderToday.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        if (calenderToday.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
                || (calenderToday.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
                && calenderToday.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))) {
            --ageInt;
        }
        age = ageInt;
        // Converted to text because callers store age as a string in the profile map.
        Integer ageS = new Integer(age);
        String ageStr = ageS.toString();
        return ageStr;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles results from the crop library's own activity, separately from the picker's
        // request code; a successful result sets the same image state as the picker branch.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mainImageUri = result.getUri();
                this.profileImage.setImageURI(mainImageUri);
                imagePicked = true;

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

        // A later successful pick replaces the earlier URI, so the last image chosen is the one
        // uploaded.
        if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // The picker returns its result as the intent's data URI, whose path is later read
                // as a local file.
                mainImageUri = data.getData();

                this.profileImage.setImageURI(mainImageUri);
                imagePicked = true;
            } else {
                // 64 is the picker's error result code
                String errorMessage = resultCode == 64
                        ? PhotoPicker.getError(data) : "Task Cancelled";
                // Anything other than OK, including a plain cancel, shows a toast and leaves the
                // previous image and imagePicked unchanged.
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the check-status spinner if the activity closes while it is still up, e.g.
        // after the redirect to MainActivity for an existing profile.
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
        progressHud = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so connectivity is checked again after leaving
        // the app.
        InternetConnectionHelper ichelp = new InternetConnectionHelper(this);
        ichelp.showNoConnectionDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void hideKeyboard() {
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // pass.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                    (getCurrentFocus().getWindowToken(), 0);
        }
    }

    /* INPUT VALIDATION */

    public final boolean checkDobValid() {
        // Tests the visible field text, not selectedDob; a future date clears the field, so it
        // fails here. It also sets dob, which the register button then replaces with selectedDob.
        dob = dobEditText.getText().toString();
        // Any text of 3 or more characters passes, e.g. "1-1-2000".
        if (dob.length() < 3) {
            ToastHelper.warning(this, "Select Date of Birth",
                    Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    public final boolean checkColorValid() {
        // getSelectedItem is null when the spinner has nothing selected.
        if (searchableSpinnerColor.getSelectedItem() == null) {
            ToastHelper.warning(this, "Select Your Color",
                    Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    public final boolean checkNameValid() {
        // Accepts 2 to 10 characters, so "Al" passes here even though the watcher marks it; no
        // message is shown on failure.
        check = nameEditText.getText().toString();
        if (check.length() > 10 || check.length() < 2) {
            return false;
        } else return true;
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first because showSoftInput acts on a view that has focus.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    public final boolean checkImageSelected() {
        // Three identical long toasts are queued, so the message stays up for about three toast
        // durations.
        if (imagePicked == false) {
            for (int i = 0; i < 3; i++) {
                ToastHelper.warning(this, "Please Make sure you have granted/allowed all application permissions in Settings and Selected/Uploaded A Profile Picture",
                        Toast.LENGTH_LONG).show();
            }
        }
        return imagePicked;
    }

    public final boolean checkSeekValid() {
        // Same rule as checkColorValid, applied to the seek spinner.
        if (searchableSpinnerSeek.getSelectedItem() == null) {
            ToastHelper.warning(this, "Select What you seek for",
                    Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    /* END INPUT VALIDATION */

}
