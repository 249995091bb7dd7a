/*
 * Registers a user by phone: a 10-digit local number is checked, Firebase phone auth sends an SMS
 * code to it with a +254 prefix, and the code the user types is used to sign in. Control runs from
 * the send-code click through checkNumberLength and startPhoneVerification to
 * verificationCallbacks.onCodeSent, which stores verificationId and reveals the Next button; Next
 * then runs verifyEnteredCode and signInWithCredential. A successful sign-in saves the number and
 * code to the session and opens GenderActivity. The progressHud field is shared: each step creates
 * it and a later callback dismisses it. On creation the activity also requests permissions, checks
 * connectivity and, for a signed-in user, reads a registration flag from Firestore.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

import session.SessionManager;

public class Register_Code_Old1 extends AppCompatActivity {

    public FirebaseAuth auth;
    private SessionManager session;
    private Button next;
    private Button sendcode;
    private EditText edtcode;
    private EditText edtnumber;

    /**
     * These fields are declared but no shown method reads them; only mobile is written, by
     * setMobile.
     */
    private String profile;
    private String name;
    private String mobile;
    private String email;
    private String password;

    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    public KProgressHUD progressHud;
    private FirebaseAuth firebaseAuth;
    /**
     * Holds the "reg_enabled" value from Firestore as text; String.valueOf turns a missing field
     * into "null".
     */
    private String registration_enabled;

    /**
     * Shared by the watcher and checkNumberLength, each of which overwrites it with the current
     * field text.
     */
    private String checkedNumber;
    /**
     * Set by onCodeSent and read by verifyEnteredCode, so a code can only be checked after a send
     * has succeeded.
     */
    public String verificationId;


    /**
     * Re-checks the number on every edit and sets an error message on the field when its length is
     * not exactly 10.
     */
    public TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkedNumber = s.toString();
            // The three branches split by length: 11 or more gets the too-long message, exactly 10
            // sets no error, and anything shorter (including empty) gets the format hint.
            if (checkedNumber.length() > 10) {
                getNumberField().setError("Number cannot be grated than 10 digits");
            }else if (checkedNumber.length() >= 10) {

            }else {
                getNumberField().setError("Enter Active and Valid Kenyan Mobile number registered on WhatsApp eg 0789771122");
            }
        }
    };

    public Button getSendCodeButton() {
        return sendcode;
    }

    public EditText getCodeField() {
        return edtcode;
    }

    private EditText getNumberField() {
        return edtnumber;
    }

    /**
     * Returns true only for a length of exactly 10, e.g. "0789771122"; both shorter and longer
     * input return false.
     */
    public final boolean checkNumberLength() {
        checkedNumber = edtnumber.getText().toString();
        Log.e("inside number", checkedNumber.length() +" ");
        if (checkedNumber.length() > 10) {
            return false;
        }else return checkedNumber.length() >= 10;
    }

    private Button getNextButton() {
        return next;
    }

    public SessionManager getSession() {
        return session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code);
        auth = FirebaseAuth.getInstance();
        session = new SessionManager(getApplicationContext());
        // Shows a dialog if the device is offline; onResume repeats this each time the screen
        // returns.
        new InternetConnectionHelper(this).showNoConnectionDialog();

        // Asks for storage and phone-state permissions; the listener only warns when some
        // permission is permanently denied and does not block the flow.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                multiplePermissionsReport.areAllPermissionsGranted();
                // check for permanent denial of any permission
                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()){
                    ToastHelper.warning(getApplicationContext(), "Please grant all required permissions to access app! ", Toast.LENGTH_LONG, true).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                // Continuing the request lets the system dialog appear again instead of showing a
                // custom rationale.
                permissionToken.continuePermissionRequest();
            }
        }).onSameThread().check();


        edtnumber = findViewById(R.id.number);
        edtcode = findViewById(R.id.code);
        // The watcher must be attached after findViewById, since it writes errors through
        // getNumberField.
        edtnumber.addTextChangedListener(numberWatcher);

        next = findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyEnteredCode();
            }
        });


        sendcode = findViewById(R.id.sendcode_button);
        sendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens on an invalid length; the watcher's error message is the only
                // feedback.
                if (checkNumberLength()) {
                    setMobile(getNumberField().getText().toString());
                     // The hud is not cancellable, so it stays until onCodeSent or
                     // onVerificationFailed dismisses it.
                     progressHud = KProgressHUD.create(Register_Code_Old1.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Sending Code ...")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    startPhoneVerification();

                }
            }
        });

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // The Firestore read happens only for an already signed-in user, and registration_enabled
        // stays null if the read fails or the document is missing.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()){
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()){
                            registration_enabled = String.valueOf(documentSnapshot.getData().get("reg_enabled"));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request code 1000 by opening and closing the returned content stream; an
        // IOException is only logged.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                getContentResolver().openInputStream(uri).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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

    private void setMobile(String m) {
        this.mobile = m;
    }

    /**
     * Receives the outcome of verifyPhoneNumber; the success and failure paths both dismiss the
     * hud created by the send-code click.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            ToastHelper.success(getApplicationContext(), "Code Sent", Toast.LENGTH_LONG, true).show();
            verificationId = s;
            progressHud.dismiss();
            // Swaps the UI to the code-entry stage: Next appears, Send Code disappears and the
            // number field is locked so the number used for the code stays fixed.
            getNextButton().setVisibility(View.VISIBLE);
            getSendCodeButton().setVisibility(View.GONE);
            getNumberField().setEnabled(false);
            getNumberField().setFocusable(false);
            getCodeField().setVisibility(View.VISIBLE);
            getCodeField().setFocusable(true);
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // On failure the send button remains visible, so the user can try again with the same
            // or a new number.
            Log.w("MyTag", "onVerificationFailed", e);
            progressHud.dismiss();
            ToastHelper.error(getApplicationContext(), "Could not send verification code, please try again", Toast.LENGTH_LONG, true).show();

            if (e instanceof FirebaseAuthInvalidCredentialsException){
            }

            if (e instanceof FirebaseTooManyRequestsException){
            }
        }
    };

    /**
     * Builds a credential from verificationId and the typed code, then hands it to
     * signInWithCredential, which dismisses the hud when sign-in completes.
     */
    public final void verifyEnteredCode() {

        String code = getCodeField().getText().toString();

        try {
            progressHud = KProgressHUD.create(Register_Code_Old1.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Verifying ...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential);
        }catch (Exception e){
            Log.i("exception", e.toString());
            progressHud.dismiss();
            ToastHelper.normal(getApplicationContext(), "Verification Code is wrong", Toast.LENGTH_LONG).show();
        }


    }

    public final void startPhoneVerification() {

        String mobilenumber = getNumberField().getText().toString();

        // The empty and short checks repeat the click handler's guard, so this method can also be
        // called on its own.
        if (mobilenumber.isEmpty()) {
            getNumberField().setError("Phone number is required");
            getNumberField().requestFocus();
            return;
        }
        if (mobilenumber.length() < 10) {
            getNumberField().setError("Please enter a valid phone");
            getNumberField().requestFocus();
            return;
        }
        //we need to add country code.
        // Replace the leading 0 from the number
        String number = "+254" + mobilenumber.substring(1);

        // Passing this activity ties the callbacks to its lifecycle; the 60-second value is the
        // auto-retrieval timeout.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                60,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks
        );
    }

    /**
     * Completes the flow: success stores the number and code in the session before moving on, and
     * failure picks a toast by exception type.
     */
    public final void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            // Reads both fields again at completion time; the number field is
                            // already locked by onCodeSent, so it matches the number the code was
                            // sent to.
                            String mobile = getNumberField().getText().toString();
                            String code = getCodeField().getText().toString();

                            getSession().saveCredentials(mobile, code);

                            progressHud.dismiss();

                            Intent intent = new Intent(Register_Code_Old1.this, GenderActivity.class);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack so Back from
                            // GenderActivity does not return to registration.
                            finish();

                        } else {
                            // An invalid-credentials exception means the typed code did not match,
                            // so it gets its own message; any other failure gets the generic retry
                            // message.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                ToastHelper.error(getApplicationContext(), "Incorrect Verification Code", Toast.LENGTH_LONG, true).show();
                            } else {
                                ToastHelper.error(getApplicationContext(), "Verification failed, please try again", Toast.LENGTH_LONG, true).show();
                            }
                            progressHud.dismiss();
                        }
                    }
                });
    }


}
