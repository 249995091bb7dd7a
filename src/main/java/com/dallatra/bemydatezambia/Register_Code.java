/*
 * Runs phone-number sign-up. On creation it reads the Firestore document payments/constants, which
 * supplies the local-verify flag, the API token and the consent toggle. For each send, resend and
 * Next tap, the entered number and dial code decide the path: either the app server
 * (SendPasscodeTask and VerifyPasscodeTask, then a custom-token sign-in) or Firebase phone auth
 * (verificationCallbacks, then a credential sign-in). Both paths share the progressHud field,
 * which each step replaces with its own spinner, and both rely on values stored by earlier steps:
 * payment_token and local_verify from the read, local_phonenumber from the send, and
 * verificationId from onCodeSent. A successful sign-in saves the login in SessionManager, opens
 * GenderActivity and finishes this screen.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.hbb20.CountryCodePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;

import app.connectivity.InternetConnectionHelper;
import app.dialogs.DataPolicyDialog;
import app.resources.ToastHelper;
import session.SessionManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the widgets, the Firestore settings and the per-step request state for the code flow. Most
 * fields are written by one callback and read by a later one, so they only hold a usable value
 * once the step that writes them has run.
 */
public class Register_Code extends AppCompatActivity {
    public VerifyPasscodeTask verifyPasscodeTask;
    private Button next, sendcode,resendcode;
    public CheckBox consentCheckBox;
    private SessionManager session;
    public TextView termsTextView;
    /**
     * check holds the latest text seen by phoneTextWatcher. mobile is set by the send and resend
     * handlers for their length check.
     */
    private String name,mobile,check,profile,password,email,registration_enabled;
    public ConstraintLayout tosLayout;
    private EditText edtnumber,edtcode;
    public KProgressHUD progressHud;
    public ApiRequestProcessor apiClient;
    public InternetConnectionHelper connectionHelper;
    private String country_code;
    private TextView timeout_txtview;
    private CountryCodePicker ccp;
    /**
     * countryDialCode is "+" plus the picker's numeric code, for example "+260". verificationId is
     * written only in onCodeSent and read by verifyFirebaseCode.
     */
    public String countryDialCode,verificationId;
    /**
     * Set to true once the constants document has been read and found to exist.
     */
    public Boolean tosLoaded = false;
    private FirebaseAuth firebaseAuth;
    /**
     * authInstance and firebaseAuth both hold FirebaseAuth.getInstance(); both sign-in methods go
     * through authInstance.
     */
    public FirebaseAuth authInstance;
    private StorageReference storageReference;
    public SendPasscodeTask sendPasscodeTask;
    /**
     * These values come from Firestore through String.valueOf. A missing key therefore becomes the
     * four-letter text "null" rather than a Java null, so local_verify only routes to the server
     * when it reads "true" in any letter case.
     */
    private String local_tos,local_verify;
    /**
     * payment_token is sent with every server request. local_phonenumber is the number captured at
     * send time, and the server verify step posts that number rather than the field's current
     * text.
     */
    private String payment_token,local_phonenumber;
    /**
     * Both request objects are rebuilt on every send or verify, so a new call never reuses fields
     * from the previous one.
     */
    public JSONObject passcodeRequest = null;
    public JSONObject verifyRequest = null;
    /**
     * Recomputed at startup, on every country change and on every send or resend tap, so it
     * reflects the dial code in force at the time of the tap.
     */
    public Boolean isLocalCountry = false;
    private FirebaseFirestore firebaseFirestore;
    private String local_privacy_policy_link,local_terms_conditions_link;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code_new);


        // Shows the data policy dialog every time the activity is created. Accepting runs no code
        // here.
        final DataPolicyDialog dialog = new DataPolicyDialog(this, new DataPolicyDialog.AcceptListener() {
            @Override
            public void onAccept() {

            }
        });


        dialog.show();


        // Blocks the screen until the constants read finishes. Later steps assign a new HUD to
        // this same field, so every dismiss call closes whichever spinner was created last.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Getting Started ...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // Connectivity and API helpers
        connectionHelper = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(Register_Code.this);
        authInstance = FirebaseAuth.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        tosLayout = findViewById(R.id.relativeTOS);
        // Reads asynchronously. The listener runs on the main thread after onCreate returns, so
        // consentCheckBox and tosLayout are already assigned by the time it uses them.
        DocumentReference documentReference = firebaseFirestore.collection("payments").document("constants");
        documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()){
                    DocumentSnapshot snapshot = task.getResult();
                    if (snapshot.exists()){
                        // getData() returns the document as a map. Each value is turned into text
                        // so that the later string comparisons can run on it.
                        local_verify = String.valueOf(snapshot.getData().get("local_verify"));

                        payment_token = String.valueOf(snapshot.getData().get("payment_token"));
                        local_privacy_policy_link = String.valueOf(snapshot.getData().get("local_privacy_policy_link"));
                        local_terms_conditions_link = String.valueOf(snapshot.getData().get("local_terms_conditions_link"));
                        local_tos = String.valueOf(snapshot.getData().get("local_tos"));
                        tosLoaded = true;
                        // Because of String.valueOf, an absent local_tos key gives "null", which
                        // is non-empty. In that case the box is still pre-checked and the terms
                        // layout shown.
                        if (!local_tos.isEmpty()){
                            local_tos.equalsIgnoreCase("true");
                            consentCheckBox.setChecked(true);
                            tosLayout.setVisibility(View.VISIBLE);
                        }


                    }
                }
                // This is the only dismissal of the "Getting Started" HUD, which the user
                // cannot cancel. It runs whether or not the read succeeded.
                progressHud.dismiss();
            }
        });
        // Used only on successful sign-in, to store the login.
        session = new  SessionManager(getApplicationContext());

        // Check for network connectivity
        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(this);
        // Checked here and again in onResume, so on first launch the check runs twice in a row.
        internetConnectionHelper.showNoConnectionDialog();
        // Requests storage and phone-state access. The only reaction is a caution toast when any
        // of these is permanently denied; granting or a plain denial changes nothing here.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                }
                // check for permanent denial of any permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                    // permission is denied permanently, ask the user to grant it
                    ToastHelper.showCautionToast(getApplicationContext(), "Please grant all required permissions to access app! ", Toast.LENGTH_LONG, true).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Skips any custom rationale UI and goes straight on to the system prompt.
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
        // Second, separate request for coarse, fine and background location. Its report is not
        // acted on in either outcome.
        Dexter.withActivity(this)
                .withPermissions(

                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                }
                // check for permanent denial of any permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();



        edtnumber = (EditText) findViewById(R.id.number);
        edtcode = (EditText) findViewById(R.id.code);

        ccp = (CountryCodePicker) findViewById(R.id.ccp);


        // The watcher is attached before the prefill, so the prefill itself triggers it. "+260" is
        // 4 characters, under 10, so the hint error appears at once.
        edtnumber.addTextChangedListener(phoneTextWatcher);
        // Prefills the field with the dial code, for example "+260", so the typed number always
        // carries the international prefix.
        edtnumber.setText("+" + String.valueOf(ccp.getSelectedCountryCode()));
        // Moves the cursor past the prefix so that typing appends digits.
        edtnumber.setSelection(edtnumber.getText().length());

        consentCheckBox = findViewById(R.id.cbConsent);
        termsTextView = findViewById(R.id.textViewtcpp);
        // fromHtml turns the two anchors into link spans.
        termsTextView.setText(Html.fromHtml("By Clicking 'Login' means you have read, understood and accepted our <a href='https://datingapp.example/terms_and_conditions.html'>Terms and Conditions</a> and <a href='https://datingapp.example/privacy_policy.html'>Privacy Policy</a>"));
        termsTextView.setClickable(true);
        // Without LinkMovementMethod the spans would render but taps on them would do nothing.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        countryDialCode = "+" + ccp.getSelectedCountryCode();

        // Local means the dial code is +260 or +256 and the field does not hold one specific
        // excluded number. At startup the field holds only the prefix, so a "+260" default gives
        // true.
        if (!edtnumber.getText().toString().equalsIgnoreCase("+256700000000")&&((countryDialCode.equalsIgnoreCase("+260"))||(countryDialCode.equalsIgnoreCase("+256")))){
            isLocalCountry = true;
        }else {
            isLocalCountry = false;
        }


        // Changing country replaces the whole field with the new prefix and discards any digits
        // already typed, then recomputes the local flag.
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {

                edtnumber.setText("+" + String.valueOf(ccp.getSelectedCountryCode()));
                edtnumber.setSelection(edtnumber.getText().length());
                countryDialCode = "+" + ccp.getSelectedCountryCode();
                if (!edtnumber.getText().toString().equalsIgnoreCase("+256700000000")&&((countryDialCode.equalsIgnoreCase("+260"))||(countryDialCode.equalsIgnoreCase("+256")))){
                    isLocalCountry = true;
                }else {
                    isLocalCountry = false;
                }

            }
        });

        next = (Button) findViewById(R.id.next_button);

        // Verifies the entered code. This button becomes visible only after a code has been sent
        // by either path.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Terms Check start

                if (consentCheckBox.isChecked()) {



                     // Takes the server path only when the number is local and the Firestore flag
                     // reads "true". Otherwise the code is checked against the verificationId from
                     // Firebase.
                     if ((isLocalCountry)&&(local_verify.equalsIgnoreCase("true"))){
                        // Verify on server
                        if (!local_phonenumber.isEmpty()){
                            verifyWithServer();
                        }
                    }else {
                        verifyFirebaseCode();
                    }

                } else {

                    ToastHelper.showErrorToast(getApplicationContext(), "Ensure that you read our Terms and conditions plus privacy policy before you proceed", Toast.LENGTH_LONG).show();
                }
                // Terms Check end
            }
        });
        sendcode = (Button) findViewById(R.id.sendcode_button);
        resendcode = (Button) findViewById(R.id.resendcode_button);
        timeout_txtview = (TextView) findViewById(R.id.txtviewtimeout);

        // Same checks and routing as send, but it keeps the terms text visible. The button is
        // shown only when the 60-second countdown ends.
        resendcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mobile = edtnumber.getText().toString();
                // Rejects short input, for example a bare "+260" of 4 characters.
                if (mobile.length() < 6) {
                    edtnumber.setError("Enter Correct WhatsApp number");
                    edtnumber.requestFocus();
                    return;
                }

                // Terms Check start
                if (consentCheckBox.isChecked()) {
                    progressHud = KProgressHUD.create(Register_Code.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Resending Code ...")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();

                    // Here the field holds the full typed number, so the exclusion can match. The
                    // excluded number goes through Firebase even though its dial code is +256.
                    if (!edtnumber.getText().toString().equalsIgnoreCase("+256700000000")&&((countryDialCode.equalsIgnoreCase("+260"))||(countryDialCode.equalsIgnoreCase("+256")))){
                        isLocalCountry = true;
                    }else {
                        isLocalCountry = false;
                    }
                    if ((isLocalCountry)&&(local_verify.equalsIgnoreCase("true"))){

                        sendServerPasscode();
                    }else {
                        sendFirebaseCode();
                    }


                } else {
                    ToastHelper.showErrorToast(getApplicationContext(), "Ensure that you read our Terms and conditions plus privacy policy before you proceed", Toast.LENGTH_LONG).show();
                }
                // Terms Check end
            }
        });

        sendcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mobile = edtnumber.getText().toString();
                if (mobile.length() < 6) {
                    edtnumber.setError("Enter Correct WhatsApp number");
                    edtnumber.requestFocus();
                    return;
                }


                // Terms Check start
                if (consentCheckBox.isChecked()) {
                    // Opened before routing. On the server path it is closed by the task or by an
                    // early return, and on the Firebase path by onCodeSent or
                    // onVerificationFailed.
                    progressHud = KProgressHUD.create(Register_Code.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Sending Code ...")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    // Hides the terms text once the first send starts.
                    termsTextView.setVisibility(View.GONE);
                    if (!edtnumber.getText().toString().equalsIgnoreCase("+256700000000")&&((countryDialCode.equalsIgnoreCase("+260"))||(countryDialCode.equalsIgnoreCase("+256")))){
                        isLocalCountry = true;
                    }else {
                        isLocalCountry = false;
                    }
                    if ((isLocalCountry)&&(local_verify.equalsIgnoreCase("true"))){

                         sendServerPasscode();
                    }else {
                        sendFirebaseCode();
                    }


                } else {
                    ToastHelper.showErrorToast(getApplicationContext(), "Ensure that you read our Terms and conditions plus privacy policy before you proceed", Toast.LENGTH_LONG).show();
                }
                // Terms Check end
            }
        });

    }

    /**
     * Starts Firebase phone verification for the number exactly as typed, with its "+" prefix. It
     * uses a 120-second timeout bound to this activity, and results arrive in
     * verificationCallbacks.
     */
    public final void sendFirebaseCode() {
        String phoneNumber = edtnumber.getText().toString();
        // Recorded on both paths.
        local_phonenumber = edtnumber.getText().toString();
        if (phoneNumber.isEmpty()) {
            edtnumber.setError("Phone number is required");
            edtnumber.requestFocus();
            return;
        }
        country_code = ccp.getSelectedCountryCode();

        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120L, TimeUnit.SECONDS, this, verificationCallbacks);
        // Hides resend until the next countdown finishes, and clears any previously typed code.
        resendcode.setVisibility(View.GONE);
        edtcode.setText("");
    }

    /**
     * Sends a passcode through the app server. It requires at least 12 characters, so "+260" plus
     * 9 digits (13) passes and "+26097" (6) is rejected. Each early return closes the HUD that the
     * click handler opened.
     */
    public final void sendServerPasscode() {
        String phoneNumber = edtnumber.getText().toString();
        local_phonenumber = edtnumber.getText().toString();
        if (phoneNumber.isEmpty()) {
            edtnumber.setError("Phone number is required");
            edtnumber.requestFocus();
            progressHud.dismiss();
            return;
        }
        if (phoneNumber.length() < 12) {
            edtnumber.setError("Please enter a valid phone number");
            edtnumber.requestFocus();
            progressHud.dismiss();
            return;
        }
        country_code = ccp.getSelectedCountryCode();
        passcodeRequest = new JSONObject();
        // The payload carries the number and a fixed app name. A JSON error is only logged, and
        // the request is still sent.
        try { passcodeRequest.put("phonenumber", phoneNumber);  passcodeRequest.put("appname", "BMD Zambia");  } catch (JSONException e) { e.printStackTrace(); }
        // Initiate the AsyncTask to make the API request and process the response
        sendPasscodeTask = new SendPasscodeTask(passcodeRequest);
        // doInBackground performs the network call off the main thread, and onPostExecute updates
        // the UI back on it.
        sendPasscodeTask.execute((Void) null);

        resendcode.setVisibility(View.GONE);
        edtcode.setText("");
    }

    /**
     * Exchanges the token returned by the server verify step for a Firebase sign-in. The listener
     * is scoped to this activity.
     */
    public final void signInWithCustomToken(String token) {
        authInstance.signInWithCustomToken(token).addOnCompleteListener(Register_Code.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Firebase authentication successful
                    ToastHelper.showSuccessToast(getApplicationContext(), "Verification Successful", Toast.LENGTH_LONG).show();
                    // saveLogin receives the number field's text first and the entered code
                    // second.
                    String name = edtnumber.getText().toString();
                    String phone = edtcode.getText().toString();
                    session.saveLogin(name, phone);
                    // Firebase Auth progress hud dismiss
                    progressHud.dismiss();

                    Intent intent1 = new Intent(Register_Code.this, GenderActivity.class);
                    startActivity(intent1);
                    // Finishing removes this screen, so Back from GenderActivity does not return
                    // to code entry.
                    finish();

                } else {
                    // Firebase authentication failed
                    ToastHelper.showErrorToast(getApplicationContext(), "Verification Failed", Toast.LENGTH_LONG).show();
                    progressHud.dismiss();
                }
            }
        });
    }

    /**
     * Completes the Firebase path. An invalid-credentials failure is reported as a wrong code; any
     * other failure gets a generic message.
     */
    public final void signInWithCredential(PhoneAuthCredential phoneAuthCredential) {
        authInstance.signInWithCredential(phoneAuthCredential).addOnCompleteListener(Register_Code.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Verified, save the login and continue
                    String name = edtnumber.getText().toString();
                    String phone = edtcode.getText().toString();
                    session.saveLogin(name, phone);
                    // Firebase Auth progress hud dismiss
                    progressHud.dismiss();


                    Intent intent1 = new Intent(Register_Code.this, GenderActivity.class);
                    startActivity(intent1);
                    finish();

                } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                    ToastHelper.showWarningToast(getApplicationContext(), "Incorrect Verification Code", Toast.LENGTH_LONG, true).show();
                    progressHud.dismiss();
                } else {
                    ToastHelper.showErrorToast(getApplicationContext(), "Verification Failed", Toast.LENGTH_LONG).show();
                    progressHud.dismiss();
                }
            }
        });
    }

    /**
     * Builds a credential from the stored verificationId and the typed code, then signs in. Any
     * exception while building it is caught, closes the new HUD and is reported as a wrong code.
     */
    public final void verifyFirebaseCode() {
        String code = edtcode.getText().toString();
        try {
            progressHud = KProgressHUD.create(Register_Code.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Verifying ...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            // verify token
            PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(phoneAuthCredential);

        } catch (Exception e) {
            Log.i("exception", e.toString());

            progressHud.dismiss();
            ToastHelper.showFailureToast(getApplicationContext(), "Verification Code is wrong", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the stored number and the typed passcode to the server. An empty passcode returns
     * before any HUD is created, so the tap has no visible effect.
     */
    public final void verifyWithServer() {
        String passcode = edtcode.getText().toString();
        if (passcode.isEmpty()) {
            return;
        }
        try {
            progressHud = KProgressHUD.create(Register_Code.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Verifying ...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // verify token
            verifyRequest = new JSONObject();
            try { verifyRequest.put("phonenumber", local_phonenumber);  verifyRequest.put("passcode", passcode); } catch (JSONException e) { e.printStackTrace(); }
            // Initiate the AsyncTask to make the API request and process the response
            verifyPasscodeTask = new VerifyPasscodeTask(verifyRequest);
            verifyPasscodeTask.execute((Void) null);

        } catch (Exception e) {
            Log.i("exception", e.toString());
            progressHud.dismiss();
            ToastHelper.showFailureToast(getApplicationContext(), "Verification Code is wrong", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles Firebase's replies to verifyPhoneNumber. onVerificationCompleted has no body, so an
     * auto-verified number does not sign in on its own; the user still has to enter the code and
     * tap Next.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Closes the send HUD on any failure to send, so the user can tap send again.
            progressHud.dismiss();
            ToastHelper.showErrorToast(getApplicationContext(), "Could not send code, please try again", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);

            ToastHelper.showInfoToast(getApplicationContext(), "Code Sent", Toast.LENGTH_LONG, true).show();

            // Stored for verifyFirebaseCode. A later resend replaces it, so only the newest code's
            // ID is used.
            verificationId = s;

            // Sign in progress hud dismiss
            progressHud.dismiss();

            timeout_txtview.setVisibility(View.VISIBLE);
            // The countdown runs 60 s with 1 s ticks, which is shorter than the 120 s verification
            // timeout. The display truncates, so 42700 ms left shows "42 seconds left".
            new CountDownTimer(60000, 1000) {

                public void onTick(long millisUntilFinished) {
                    timeout_txtview.setText(millisUntilFinished / 1000 + " seconds left");

                }

                public void onFinish() {
                    // When the countdown ends, resend is revealed and the countdown text hidden.
                    resendcode.setVisibility(View.VISIBLE);
                    timeout_txtview.setVisibility(View.GONE);
                    int i = 0;
                    for (i = 0; i < 3; i++) {
                    }
                }

            }.start();
            // Switches to code entry by locking the number field, which keeps the number used for
            // the send, and revealing the code field and Next.
            next.setVisibility(View.VISIBLE);
            sendcode.setVisibility(View.GONE);
            edtnumber.setEnabled(false);
            edtnumber.setFocusable(false);
            edtcode.setVisibility(View.VISIBLE);
            edtcode.setFocusable(true);


        }
    };
    /**
     * Only afterTextChanged acts. It flags the field while the text is shorter than 10 characters.
     */
    public TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();
            // The nested checks reduce to length < 10. Exactly 10 characters, for example
            // "+260971234", shows no error.
            if (check.length() <= 10) {
                if (check.length() < 10) {
                    edtnumber.setError("* Code will be sent to it. ");
                }
            }
        }
    };

    /**
     * Posts the passcode request to generate_passcode_bmd with the token from Firestore. It runs
     * once per instance, so each send creates a new task.
     */
    public class SendPasscodeTask extends AsyncTask<Void, Void, String> {
        public JSONObject payload;

        public SendPasscodeTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            return apiClient.postRequest(payload, "generate_passcode_bmd", payment_token);
        }

        @Override
        public void onPostExecute(final String response) {

            // Clears the field so it no longer points at a finished task.
            sendPasscodeTask = null;
            // A case-insensitive substring test on the raw reply decides whether to parse it. The
            // code screen opens only when status_code is "100"; any other code just closes the
            // HUD.
            if (response.toLowerCase().contains("success")){
                try {
                    JSONObject jObject = new JSONObject(response);
                    String status_code = jObject.getString("status_code");
                    if (status_code.equalsIgnoreCase("100")){

                        ToastHelper.showInfoToast(getApplicationContext(), "Code Sent", Toast.LENGTH_LONG, true).show();

                        progressHud.dismiss();

                        timeout_txtview.setVisibility(View.VISIBLE);
                        // Same 60-second countdown and screen switch as the Firebase onCodeSent
                        // path.
                        new CountDownTimer(60000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                timeout_txtview.setText(millisUntilFinished / 1000 + " seconds left");

                            }

                            public void onFinish() {
                                resendcode.setVisibility(View.VISIBLE);
                                timeout_txtview.setVisibility(View.GONE);
                                int i = 0;
                                for (i = 0; i < 3; i++) {
                                }
                            }

                        }.start();
                        next.setVisibility(View.VISIBLE);
                        sendcode.setVisibility(View.GONE);
                        edtnumber.setEnabled(false);
                        edtnumber.setFocusable(false);
                        edtcode.setVisibility(View.VISIBLE);
                        edtcode.setFocusable(true);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                    // Both branches show the raw reply text as a caution toast.
                    if (response.toLowerCase().contains("error")){
                        ToastHelper.showCautionToast(getApplicationContext(),response , Toast.LENGTH_LONG, true).show();
                    }else{
                        ToastHelper.showCautionToast(getApplicationContext(),response , Toast.LENGTH_LONG, true).show();
                    }
            }
            // Runs for every reply, including after the earlier dismiss in the success branch.
            progressHud.dismiss();
        }

        /**
         * Called instead of onPostExecute if the task is cancelled, so it clears the field and
         * closes the spinner itself.
         */
        @Override
        public void onCancelled() {
            sendPasscodeTask = null;
            progressHud.dismiss();
        }
    }
    /**
     * Posts the number and passcode to verify_passcode_bmd_ke. With status_code "100" it takes the
     * returned token and hands it to signInWithCustomToken.
     */
    public class VerifyPasscodeTask extends AsyncTask<Void, Void, String> {
        public JSONObject payload;

        public VerifyPasscodeTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            return apiClient.postRequest(payload, "verify_passcode_bmd_ke", payment_token);
        }

        @Override
        public void onPostExecute(final String response) {
            verifyPasscodeTask = null;
            if (response.toLowerCase().contains("success")){
                try {
                    JSONObject jObject = new JSONObject(response);
                    String status_code = jObject.getString("status_code");
                    if (status_code.equalsIgnoreCase("100")){
                        String token = jObject.getString("token");
                         signInWithCustomToken(token);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // An "error" substring is shown as an incorrect code. Any other non-success reply
                // is shown verbatim.
                if (response.toLowerCase().contains("error")){
                    ToastHelper.showWarningToast(getApplicationContext(), "Incorrect Verification Code", Toast.LENGTH_LONG, true).show();
                }else{
                    ToastHelper.showCautionToast(getApplicationContext(),response , Toast.LENGTH_LONG, true).show();
                }

            }

            // Runs right after the custom-token sign-in has started, so the spinner closes before
            // that sign-in reports back.
            progressHud.dismiss();
        }

        @Override
        public void onCancelled() {
            verifyPasscodeTask = null;
            progressHud.dismiss();
        }
    }
    /**
     * For request code 1000 with RESULT_OK and non-null data, it opens the returned content URI
     * and closes it at once without reading. An IOException, which includes FileNotFoundException,
     * is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {

                //data.getData returns the content URI
                if (data != null) {
                    try {
                        Uri ab = data.getData();
                        getContentResolver().openInputStream(ab).close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows the no-connection dialog each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Check for network connectivity
        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(this);
        internetConnectionHelper.showNoConnectionDialog();
    }

}
