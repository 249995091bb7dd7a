/*
 * Runs a profile registration screen for a user already signed in to Firebase Auth. It collects
 * name, email, number, birth date, gender, district, seek, color, location, interests, about text
 * and a profile picture, and stores them as a Users document. On creation, two independent
 * Firestore reads decide whether to leave: a "true" reg_enabled flag in payments/constants with no
 * PaidUsers entry opens WelcomeActivity, and an existing Users document opens MainActivity. When
 * no Users document exists, the form is shown. A picture must first come back through
 * onActivityResult; submitting then uploads a main image and a thumbnail, and only after both
 * download URLs are stored writes the profile.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import compressor.ImageCompressor;
import config.ConfigHelper;
import app.connectivity.InternetConnectionHelper;
import datepicker.DatePickerDialog;
import imagepicker.ImagePicker;
import provider.ConfigHelperProvider;
import session.SessionManager;
import app.resources.ToastHelper;

/**
 * Form state lives in fields because the register handler returns long before its Storage and
 * Firestore callbacks run. Those callbacks read the values the handler copied in.
 */
public class Register_Old1 extends AppCompatActivity {

    /**
     * Passed to ImagePicker.start and matched again in onActivityResult, so both places must use
     * the same value. The crop result is matched separately by its own code.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;
    /**
     * Both groups are read on submit and their checked buttons are stored, but only the first
     * group's button supplies a value to the profile map, as "gender".
     */
    private RadioGroup radioSexGroup, radioSexGroup1;
    private RadioButton radioSexButton, radioSexButton1;
    private EditText edtname,edtemail, edtnumber, edtcode, edtlocation,
            edtinterests, edtabout_you, edtdob;
    /**
     * The profile strings are filled by setters in the register handler and read back when the map
     * is built. check is scratch space shared by all three watchers and checkName, so each of them
     * overwrites it.
     */
    private String seek, dob, name, district, about_u,interests, location, color,
            mobile, email, password, check, lookingfor, gender, home_district, profile, registration_enabled;
    private SearchableSpinner searchableSpinner, searchableSpinner_seek,
            searchableSpinner_color;
    private SessionManager session;
    /**
     * Set by the date picker callback, so it stays null until a date has been picked. It is
     * written unchanged as the "age" field of the profile.
     */
    public String age = null;
    private RelativeLayout registerLayout;
    /**
     * Becomes true on both successful image paths in onActivityResult, together with mainimageUri.
     * The picture check relies on it, so a set flag means a URI is stored.
     */
    public boolean profilePicSelected = false;
    public ImageView uploadPicView;
    public CircleImageView profileImageView;
    private FirebaseAuth firebaseAuth;
    /**
     * The picked or cropped image. Its path is opened as a file for both the main and thumbnail
     * compression on submit.
     */
    private Uri mainimageUri = null;
    /**
     * Holds the main-size bitmap first and is then replaced by the thumbnail bitmap, so its
     * content depends on which upload step last ran.
     */
    private Bitmap compressedImageFile;
    /**
     * Filled from download URL callbacks after the main upload. The thumbnail chain sets it again
     * just before the thumbnail URL is requested.
     */
    private String image_downloadUri;
    private String imagethumb_downloadUri;
    private StorageReference storageReference;
    public ConfigHelper appHelper;

    private FirebaseFirestore firebaseFirestore;
    /**
     * Runs after every edit of the name field. It only marks the field with an error and never
     * blocks submission; checkName does the blocking check.
     */
    public TextWatcher nameWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        // The length must be between 3 and 15 inclusive: "ab" (2) is marked, "abc" (3) is not, and
        // 16 characters are marked again.
        public void afterTextChanged(Editable editable) { check = editable.toString();
            if (check.length() < 3 || check.length() > 15 )
                edtname.setError("Your UserName Should have 3 to 15 characters");
        }
    };

    public TextWatcher emailWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Three checks are tried in order and only the first failing one sets its error. Example:
        // "ab@c" passes length and characters but has no ".", so it is marked as not a valid
        // email.
        public void afterTextChanged(Editable editable) {check = editable.toString();
            if (check.length() < 4 || check.length() > 40 )
                edtemail.setError("Email Must consist of 4 to 20 characters");
            else if(!check.matches("^[A-Za-z0-9.@]+")) {
                edtemail.setError("Only . and @ characters allowed");
            }else{
                if(!(check.contains("@") && check.contains("."))) {
                    edtemail.setError("Enter Valid Email");
                }
            }

        }
    };

    public TextWatcher phoneWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        // Only the character count is checked, and it must be exactly 10: 9 characters give
        // "should be 10", 11 give "cannot be great than 10".
        public void afterTextChanged(Editable editable) {check = editable.toString();
            if (check.length() > 10 )
                edtnumber.setError("Number cannot be great than 10 digits");
            else if( check.length() < 10)
                edtnumber.setError("Number should be 10 digits");
        }
    };

    /**
     * Called from the date picker callback with the values the picker delivers. It returns the age
     * as a decimal string, which is stored in age.
     */
    public final String calculateAge(int dobday, int dobmonth, int dobyear) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // Both Calendar objects start as now, so only the year, month and day are replaced here.
        // The comparison below uses only month and day, and the time of day has no effect.
        dob.set(dobyear, dobmonth, dobday);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Whole years are counted, less one if this year's birthday has not yet come. Example:
        // born in July, today in May, years apart 30, gives 29. The month is
        // passed directly to Calendar.set, where January is 0.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        Integer ageInt = age;

        // Boxing to Integer just gives toString; for example 29 becomes "29".
        return ageInt.toString();
    }

    /**
     * Does nothing when no view has focus, because there is no window token to pass. It is called
     * before the date popup so the keyboard does not cover it.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManagers = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManagers.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Like the other spinner checks, this treats a null selected item as nothing chosen and shows
     * an info toast before returning false.
     */
    public final boolean checkColor()
    {
        if(searchableSpinner_color.getSelectedItem() == null )
        {
            ToastHelper.showInfo(Register_Old1.this,"Select Your Color",Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Copies the date field into dob as a side effect. The picker writes text of the form
     * year-month-day, which always has at least 5 characters, so any picked date passes and an
     * empty field fails.
     */
    public final boolean checkDob()
    {
        dob = edtdob.getText().toString();
        if(dob.length() < 3 )
        {
            ToastHelper.showInfo(Register_Old1.this,"Select Date of Birth",Toast.LENGTH_LONG).show();

            return false;
        }
        return true;
    } public final boolean checkDistrict()
    {
        if(searchableSpinner.getSelectedItem() == null )
        {
            ToastHelper.showInfo(Register_Old1.this,"Select Residence District",Toast.LENGTH_LONG).show();

            return false;
        }
        return true;
    }
    /**
     * Accepts 2 to 15 characters, so "Jo" passes and an empty name fails. Unlike the other checks,
     * it returns false without any message.
     */
    public final boolean checkName()
    {
        check = edtname.getText().toString();
        if (check.length() < 2 || check.length() > 15) {
            return false;
        }

        return true;
    }

    /**
     * At this point the flag is true, so the final return is the same as returning true.
     */
    public final boolean checkProfilePicture()
    {
        if (!profilePicSelected) {
            ToastHelper.showInfo(Register_Old1.this,"Select A Profile Picture",Toast.LENGTH_LONG).show();
            return false;
        }
        return profilePicSelected;
    }


    public final boolean checkSeek()
    {
        if(searchableSpinner_seek.getSelectedItem() == null )
        {
            ToastHelper.showInfo(Register_Old1.this,"Select What you seek for",Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Handles two sources: request code 203 carries a CropImage result, and
     * CAMERA_GALLERY_IMAGE_REQ_CODE carries the ImagePicker result. Each success replaces any
     * earlier picture and preview.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 203) {
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mainimageUri = result.g();
                profileImageView.setImageURI(mainimageUri);
                profilePicSelected = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.c();
            }
        }
        if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // The returned data URI becomes the image used on submit, and the circle view
                // previews it at once.
                final Uri uri = data.getData();
                mainimageUri = uri;
                profileImageView.setImageURI(uri);
                profilePicSelected = true;
            } else if (resultCode == 64) {
                // The image picker reports its errors with result code 64
                Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
            } else {
                // Any code other than success or the picker error, such as a cancel, ends here and
                // leaves the earlier picture, if any, in place.
                Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Order matters here: the views are bound and the watchers attached before the Firestore reads
     * are started. The click handlers are registered after the reads begin, and they only run on
     * user input.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(Register_Old1.this);

        // The same check is repeated in onResume, so it runs twice on a fresh launch.
        internetConnectionHelper.showNoConnectionDialog();
        firebaseAuth = FirebaseAuth.getInstance();

        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        registerLayout = findViewById(R.id.reg_layout);
        // The form stays hidden unless the Users lookup below completes with no document. With no
        // signed-in user neither lookup runs, so the form is never shown.
        registerLayout.setVisibility(View.GONE);

        // The HUD cannot be cancelled by the user; it is closed only through the dismiss calls
        // below.
        KProgressHUD progress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please Wait ... ")

                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
        .show();

        uploadPicView = findViewById(R.id.uploadpic);
        profileImageView = findViewById(R.id.profilepic);
        edtname = (EditText) findViewById(R.id.name);
        edtemail = (EditText) findViewById(R.id.email);
        edtdob = (EditText) findViewById(R.id.dob);
        radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);
        radioSexGroup1 = (RadioGroup) findViewById(R.id.radioSex1);
        searchableSpinner = (SearchableSpinner) findViewById(R.id.searchDistrict);
        searchableSpinner_seek = (SearchableSpinner) findViewById(R.id.searchSeek);
        searchableSpinner_color = (SearchableSpinner) findViewById(R.id.searchColor);
        // Only the district spinner is given a dialog title; the seek and color spinners keep
        // their defaults.
        searchableSpinner.setTitle("Select District");
        edtnumber = (EditText) findViewById(R.id.number);
        edtcode = (EditText) findViewById(R.id.code);
        edtlocation = (EditText) findViewById(R.id.location);
        edtinterests = (EditText) findViewById(R.id.interests);
        edtabout_you = (EditText) findViewById(R.id.about_you);

        edtname.addTextChangedListener(nameWatcher);
        edtemail.addTextChangedListener(emailWatcher);
        edtnumber.addTextChangedListener(phoneWatcher);

        appHelper = ConfigHelperProvider.create(this);
        // The callback rebuilds the date string from the numbers it receives, replacing the
        // library's own date argument, and computes age from the same values. Year Y, month M and
        // day D therefore give the text "Y-M-D" and age calculateAge(D, M, Y).
        final DatePickerDialog datePickerDialog = new DatePickerDialog.DatePickerBuilder(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth, String date) {
                date  = year+"-"+month+"-"+dayOfMonth;
                age = calculateAge(dayOfMonth,month,year);
                edtdob.setText(date);
            }
        })
                .textConfirm("SET DATE")
                .textCancel("X")
                .buttonTextSize(18)
                .viewTextSize(32)
                .colorCancel(Color.parseColor("#999999"))
                .colorConfirm(Color.parseColor("#009900"))
                .minYear(1920)
                .maxYear(2050)
                .initialDate("1993-11-11")
                .build();

                // Tapping the date field hides any keyboard first, then opens the picker popup
                // anchored to this activity.
                edtdob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                datePickerDialog.showPopup(Register_Old1.this);
            }
        });

        // The first of two independent reads; their callbacks may arrive in either order. A failed
        // read of the constants document has no else branch, so it changes nothing.
        if (firebaseAuth.getCurrentUser() != null) {

            String current_user_id = firebaseAuth.getCurrentUser().getUid();

        firebaseFirestore.collection("payments").document("constants")
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if(task.isSuccessful()){

                        DocumentSnapshot documentSnapshot= task.getResult();
                        if (documentSnapshot.exists()) {
                        // String.valueOf turns a missing field into the text "null". That text
                        // never equals "true", so a missing flag never redirects.
                        String paymentWallets = String.valueOf(documentSnapshot.getData().get("reg_enabled"));

                            setRegistrationEnabled(paymentWallets);

                            // The current user is read again inside the callback, because sign-in
                            // state may have changed while the read was pending.
                            if(getFirebaseAuth().getCurrentUser()!= null) {
                                final String current_user_id = getFirebaseAuth().getCurrentUser().getUid();

                                getFirebaseFirestore().collection("PaidUsers").document(current_user_id)
                                        .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {


                                        if (task.isSuccessful()) {

                                            DocumentSnapshot documentSnapshot = task.getResult();
                                            // Redirects only when all three conditions hold: the
                                            // user has no PaidUsers document, the flag is set, and
                                            // the flag reads "true" ignoring case (for example
                                            // "TRUE"). Any other combination leaves the screen as
                                            // it is.
                                            if (!documentSnapshot.exists() &&
                                                    getRegistrationEnabled() != null) {
                                                if(getRegistrationEnabled().equalsIgnoreCase("true")) {
                                                    Intent welcomeIntent = new Intent(Register_Old1.this, WelcomeActivity.class);
                                                    startActivity(welcomeIntent);

                                                    finish();

                                                }

                                            }
                                        } else {

                                                String error = task.getException().getMessage();
                                            ToastHelper.showError(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG,true).show();

                                        }

                                    }
                                });
                            }
                        }
                    }
                }
            });
        }


        // The second read decides between an existing profile, which goes straight to
        // MainActivity, and a new user, who gets the form.
        if (firebaseAuth.getCurrentUser() != null) {

            String current_user_id = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("Users").document(current_user_id)
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {


                    if (task.isSuccessful()) {

                        DocumentSnapshot documentSnapshot = task.getResult();

                        if (documentSnapshot.exists()) {
                            Intent login_intent = new Intent(Register_Old1.this,
                                    MainActivity.class);
                            startActivity(login_intent);

                            finish();
                        }
                        else{
                            // This branch is the only place where the form becomes visible.
                            progress.dismiss();
                            registerLayout.setVisibility(View.VISIBLE);
                        }

                        progress.dismiss();

                    } else {

                        progress.dismiss();
                        String error = task.getException().getMessage();
                        ToastHelper.showError(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG,true).show();

                    }

                }
            });
        }


        // This runs as soon as both reads have been issued, before their callbacks. The callbacks
        // above dismiss the same HUD again when they finish.
        progress.dismiss();


        final Button register;
        register = findViewById(R.id.register);



        // Submission validates the form, then runs a chain of callbacks: main upload, main URL,
        // thumbnail upload, thumbnail URL, profile write. Each failure stage dismisses the HUD and
        // shows a toast.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {


                // The checked buttons are looked up and stored; the map written below takes the
                // gender from the first group's button.
                int selectedId = getRadioSexGroup().getCheckedRadioButtonId();
                setRadioSexButton((RadioButton) findViewById(selectedId));

                int selectedId1 = getRadioSexGroup1().getCheckedRadioButtonId();
                setRadioSexButton1((RadioButton) findViewById(selectedId1));

                // The && chain stops at the first failing check, so only that check's message
                // appears. Email, number, location, interests and about text are not checked here;
                // their watchers only mark errors.
                if (validateProfilePicture() && validateName() && validateDob() &&
                        validateDistrict() && validateSeek() && validateColor()
                        ) {

                    // Values are copied into fields so that the callbacks that run after this
                    // handler returns read the submitted form, not later edits.
                    setDob(getEdtdob().getText().toString());
                    setName(getEdtname().getText().toString());
                    setEmail(getEdtemail().getText().toString());
                    setMobile(getEdtnumber().getText().toString());

                    // The spinner checks above have already rejected a null selection, so toString
                    // is called only on a chosen item.
                    setHomeDistrict(getSearchableSpinner().getSelectedItem().toString());
                    setSeek(getSearchableSpinnerSeek().getSelectedItem().toString());
                    setColor(getSearchableSpinnerColor().getSelectedItem().toString());
                    setLocation(getEdtlocation().getText().toString());
                    setInterests(getEdtinterests().getText().toString());
                    setAboutU(getEdtaboutYou().getText().toString());

                    // This HUD is a new local that shadows the one from onCreate. Every nested
                    // callback closes over this one, and each success or failure path dismisses
                    // it.
                    KProgressHUD progress = KProgressHUD.create(Register_Old1.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Registering, Please wait ... ")

                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();


                    // A signed-in user is required here. The uid names both Storage files and the
                    // Users document, so a repeat submission by the same user replaces them.
                    final String user_id = getFirebaseAuth().getCurrentUser().getUid();
                    File thumb_filepath = new File(getMainimageUri().getPath());

                    try {
                        // The main image is scaled to fit 720x720 at quality 50. If compression
                        // throws, the HUD is dismissed and nothing is uploaded.
                        setCompressedImageFile(new ImageCompressor(Register_Old1.this)
                                .setMaxWidth(720)
                                .setMaxHeight(720)
                                .setQuality(50)
                                .compressToBitmap(thumb_filepath));

                    } catch (IOException e) {
                        e.printStackTrace();
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The compressed bitmap is re-encoded as JPEG at quality 100. The size
                    // reduction therefore comes from the compressor settings above, not from this
                    // step.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    getCompressedImageFile().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    final byte[] imagedata = baos.toByteArray();

                    // The upload goes to profile_images/<uid>.jpg; the thumbnail uses the same
                    // name under profile_images/thumbs.
                    final StorageReference filepath = getStorageReference().child("profile_images").child(user_id + ".jpg");
                    final UploadTask uploadTask = filepath.putBytes(imagedata);
                    uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                            // The main image URL is requested as soon as the upload completes,
                            // before its success is checked. The thumbnail chain waits for this
                            // request and stores its URL before the profile is written.
                            final Task<Uri> mainUrlTask = filepath.getDownloadUrl();
                            mainUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    setImageDownloadUri(uri.toString());

                                }
                            });

                            // The thumbnail is built from the same source file, scaled to fit
                            // 100x100 at compressor quality 1. It is uploaded only after the main
                            // upload succeeds.
                            if (task.isSuccessful()) {

                                File thumb_filepath = new File(getMainimageUri().getPath());

                                try {
                                    setCompressedImageFile(new ImageCompressor(Register_Old1.this)
                                            .setMaxWidth(100)
                                            .setMaxHeight(100)
                                            .setQuality(1)
                                            .compressToBitmap(thumb_filepath));

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                getCompressedImageFile().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                final byte[] imagedata = baos.toByteArray();

                                final StorageReference filepaththumb = getStorageReference().
                                        child("profile_images/thumbs").child(user_id + ".jpg");

                                final UploadTask uploadTask = filepaththumb.putBytes(imagedata);
                                // The URL steps and the profile write start only when the
                                // thumbnail upload succeeds. A thumbnail failure goes to the
                                // failure listener attached below.
                                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                        mainUrlTask.continueWithTask(new Continuation<Uri, Task<Uri>>() {
                                            @Override
                                            public Task<Uri> then(@NonNull Task<Uri> mainTask) {
                                                // getResult throws if the main URL request failed.
                                                // The Task API then fails the continued task, so the
                                                // failure listener attached after the success
                                                // listener dismisses the HUD and shows the error.
                                                setImageDownloadUri(mainTask.getResult().toString());
                                                return filepaththumb.getDownloadUrl();
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {

                                                // By this point both URLs have been stored, so the
                                                // map below never reads an unset thumbnail URL.
                                                setImagethumbDownloadUri(uri.toString());

                                                final Map<String, Object> usermap = new HashMap<>();
                                                // This reads the main image URL stored from the
                                                // main URL request before the thumbnail URL was
                                                // requested.
                                                usermap.put("image_url", getImageDownloadUri());
                                                usermap.put("image_thumb", getImagethumbDownloadUri());
                                                usermap.put("name", getName());
                                                usermap.put("dob", getDob());
                                                // age holds the value computed when the date was
                                                // picked, as a string such as "29".
                                                usermap.put("age", age);
                                                // Gender is the label text of the first group's
                                                // checked button, looked up when submit was pressed.
                                                usermap.put("gender", radioSexButton.getText().toString());
                                                usermap.put("email", getEmail());
                                                usermap.put("phonenumber", getMobile());
                                                // Local form of the sign-in number: the four-character country prefix becomes "0"
                                                usermap.put("reg_phonenumber", "0" + getFirebaseAuth().getCurrentUser().getPhoneNumber().substring(4));

                                                usermap.put("district", getHomeDistrict());
                                                usermap.put("seek", getSeek());
                                                usermap.put("color", getColor());
                                                // Both timestamps are filled in by the Firestore
                                                // server at write time, so they share the write's
                                                // server time rather than the device clock.
                                                usermap.put("timestamp", FieldValue.serverTimestamp());
                                                usermap.put("last_login", FieldValue.serverTimestamp());
                                                usermap.put("user_id", user_id);
                                                usermap.put("interests", getInterests());
                                                usermap.put("about_u", getAboutU());
                                                usermap.put("status", "active");
                                                usermap.put("location", getLocation());


                                                // set replaces the whole document at Users/<uid>.
                                                // The existence check in onCreate reads this
                                                // document to send returning users to MainActivity.
                                                getFirebaseFirestore().collection("Users").document(user_id).set(usermap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                        if (task.isSuccessful()) {

                                                            ToastHelper.showSuccess(Register_Old1.this, "Register_Old1ed Succesfully",
                                                                    Toast.LENGTH_SHORT,true).show();
                                                            // The session is created only after the profile
                                                            // write succeeds, just before MainActivity is opened
                                                            // and this screen is finished.
                                                            session.createSession();

                                                            Intent settingsintent = new Intent(Register_Old1.this, MainActivity.class);
                                                            startActivity(settingsintent);

                                                            finish();

                                                        } else {


                                                            progress.dismiss();

                                                            String error = task.getException().getMessage();
                                                            Toast.makeText(getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();

                                                        }
                                                        // This runs on both outcomes, so the HUD is also
                                                        // dismissed after a successful write and after the
                                                        // failure branch's own dismissal.
                                                        progress.dismiss();

                                                    }
                                                });


                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                progress.dismiss();
                                                Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        progress.dismiss();
                                        Toast.makeText(getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                progress.dismiss();
                                String error = task.getException().getMessage();
                                Toast.makeText(getApplicationContext(), "IMAge Error: " + error, Toast.LENGTH_LONG).show();

                            }

                            // This repeats the failure dismissal for the same condition as the
                            // else branch above.
                            if (!task.isSuccessful()) {
                                progress.dismiss();
                            }

                        }
                    });


                }
            }
        });

        // The "login now" link opens MainActivity and finishes this screen, while the
        // forgot-password link below opens LoginActivity.
        TextView login_now_link = findViewById(R.id.login_now);

        login_now_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                startActivity(new Intent(Register_Old1.this,
                        MainActivity.class));
                finish();
            }
        });

        TextView forgot_pass = findViewById(R.id.forgot_pass);

        forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                startActivity(new Intent(Register_Old1.this,
                        LoginActivity.class));
                finish();
            }
        });


        // Storage read and write permissions are requested through Dexter. A rationale request
        // simply continues. The picker starts only when every permission is granted, cropping,
        // compressing, capping size at 1080x1920 and limiting the gallery to PNG and JPEG, and its
        // result returns to onActivityResult.
        uploadPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View presView) {
                Dexter.withActivity(Register_Old1.this)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            ImagePicker.with(Register_Old1.this)
                                    .crop()
                                    .compress(256)
                                    .maxResultSize(1080, 1920)
                                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                    .start(CAMERA_GALLERY_IMAGE_REQ_CODE);

                        }

                        // Checked separately from the grant check, so a partial grant with a
                        // permanent denial shows only this message and does not open the picker.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Snackbar snackbar = Snackbar.make(presView, "Kindly grant Required Permission",
                                    Snackbar.LENGTH_LONG)
                                    .setAction("Allow", null);
                            snackbar.show();

                        }

                    }

                }).onSameThread().check();

            }
        });


    }

    /**
     * Requests focus before asking the input manager, because showSoftInput acts on the focused
     * view.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManagers = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();

        inputMethodManagers.showSoftInput(view, 0);
    }
    /**
     * Repeats the connectivity check each time the screen returns to the foreground, in addition
     * to the call in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(Register_Old1.this);
        internetConnectionHelper.showNoConnectionDialog();
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * The private accessors below wrap the fields that the register handler fills and its
     * callbacks read. Each getter returns the last value its setter stored.
     */
    private String getSeek() {
        return seek;
    }

    private void setSeek(String seek) {
        this.seek = seek;
    }

    private SearchableSpinner getSearchableSpinnerSeek() {
        return searchableSpinner_seek;
    }

    private String getColor() {
        return color;
    }

    private void setColor(String color) {
        this.color = color;
    }

    private SearchableSpinner getSearchableSpinnerColor() {
        return searchableSpinner_color;
    }

    private String getLocation() {
        return location;
    }

    private void setLocation(String location) {
        this.location = location;
    }

    private FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    private EditText getEdtlocation() {
        return edtlocation;
    }

    private String getInterests() {
        return interests;
    }

    private void setInterests(String interests) {
        this.interests = interests;
    }

    private EditText getEdtinterests() {
        return edtinterests;
    }

    private String getAboutU() {
        return about_u;
    }

    private void setAboutU(String about_u) {
        this.about_u = about_u;
    }

    private EditText getEdtaboutYou() {
        return edtabout_you;
    }

    private Uri getMainimageUri() {
        return mainimageUri;
    }

    private Bitmap getCompressedImageFile() {
        return compressedImageFile;
    }

    private void setCompressedImageFile(Bitmap compressedImageFile) {
        this.compressedImageFile = compressedImageFile;
    }

    private StorageReference getStorageReference() {
        return storageReference;
    }

    private String getImageDownloadUri() {
        return image_downloadUri;
    }

    private void setImageDownloadUri(String image_downloadUri) {
        this.image_downloadUri = image_downloadUri;
    }

    private String getImagethumbDownloadUri() {
        return imagethumb_downloadUri;
    }

    private void setImagethumbDownloadUri(String imagethumb_downloadUri) {
        this.imagethumb_downloadUri = imagethumb_downloadUri;
    }

    private FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }

    private EditText getEdtdob() {
        return edtdob;
    }

    private RadioGroup getRadioSexGroup() {
        return radioSexGroup;
    }

    /**
     * Each validate method delegates to its check counterpart, so the order and messages are set
     * by the check methods.
     */
    private boolean validateProfilePicture() {
        return checkProfilePicture();
    }

    /**
     * Stores and returns the same button. The submit handler ignores the return value and keeps
     * only the stored field.
     */
    private RadioButton setRadioSexButton(RadioButton radioSexButton) {
        this.radioSexButton = radioSexButton;
        return radioSexButton;
    }

    private boolean validateName() {
        return checkName();
    }

    private RadioGroup getRadioSexGroup1() {
        return radioSexGroup1;
    }
    private RadioButton setRadioSexButton1(RadioButton radioSexButton1) {
        this.radioSexButton1 = radioSexButton1;
        return radioSexButton1;
    }

    private boolean validateDob() {
        return checkDob();
    }

    private boolean validateDistrict() {
        return checkDistrict();
    }

    private boolean validateSeek() {
        return checkSeek();
    }

    private boolean validateColor() {
        return checkColor();
    }

    private String getDob() {
        return dob;
    }

    private void setDob(String dob) {
        this.dob = dob;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private EditText getEdtname() {
        return edtname;
    }

    private String getEmail() {
        return email;
    }

    /**
     * Like the other setters that return a value, this one returns its argument unchanged after
     * storing it.
     */
    private String setEmail(String email) {
        this.email = email;
        return email;
    }

    /**
     * Null until the constants document has been read. The PaidUsers callback tests for null
     * before comparing it with "true".
     */
    private String getRegistrationEnabled() {
        return registration_enabled;
    }

    private EditText getEdtemail() {
        return edtemail;
    }

    private String setRegistrationEnabled(String registration_enabled) {
        this.registration_enabled = registration_enabled;
        return registration_enabled;
    }

    private String getMobile() {
        return mobile;
    }

    private String setMobile(String mobile) {
        this.mobile = mobile;
        return mobile;
    }

    private EditText getEdtnumber() {
        return edtnumber;
    }

    private String getHomeDistrict() {
        return home_district;
    }

    /**
     * Stores the district spinner's chosen text, which is written as "district" in the profile
     * map.
     */
    private String setHomeDistrict(String home_district) {
        this.home_district = home_district;
        return home_district;
    }

    private SearchableSpinner getSearchableSpinner() {
        return searchableSpinner;
    }

}
