/*
 * Collects a one-time registration fee through a mobile-money request. On open it reads the fee
 * and an API token from the Firestore document payments/constants, shows the fee and pre-fills the
 * amount field. The save button checks the phone number against fixed prefix patterns, builds a
 * JSON payload with a fresh UUID reference and runs PaymentRequestTask in the background. When the
 * reply contains that reference and "success", the task writes a PaidUsers record for the
 * signed-in user, tags the device in OneSignal, updates the session and opens MainActivity. The
 * click handler and the task share paymentToken, transactionRef and the progressDialog field, so
 * the fee lookup has to finish before a request can carry a token.
 */
package com.dallatra.bemydatezambia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;
import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

/**
 * Activity behind the payment screen; its fields carry state between onCreate, the save click
 * handler and the inner task.
 */
public class tap2paypdtnActivityKeNew2 extends AppCompatActivity {
    private static final String TAG = tap2paypdtnActivityKeNew2.class.getSimpleName();

    /*
        Payment Api
     */
    public ApiRequestProcessor paymentApi;

    /**
     * Holds whichever progress HUD is showing. It is reassigned when a payment starts, and the
     * task and onDestroy dismiss it through this field.
     */
    public KProgressHUD progressDialog;

    // UI references.
    private EditText amountTil , phoneTil;
    private TextView phone_verification , payment_instructions;
    public Button saveButton;
    public Spinner  networkSpinner;

    private StorageReference storageReference;

    /**
     * paymentId, paymentToken and registrationFee come from the Firestore lookup; transactionRef
     * is set once per save click and later matched against the API reply.
     */
    public String amount , paymentNote  , phoneNumber  , transactionRef, paymentId ,paymentToken,registrationFee;
    private String mToken , mtn_username;
    public InternetConnectionHelper networkChecker;
    public Boolean isConnected = false;

    public PaymentRequestTask paymentTask;

    public ProgressBar progressBar;
    public ScrollView scrollView;

    public Calendar calendar = Calendar.getInstance();


    public Map<String, String> pendingTags = new HashMap<>();
    public Map<String, String> dataMap = new HashMap<>();
    public Map<String, String> extraDataMap = new HashMap<>();


    /**
     * Each pattern matches a whole 10-digit number. For example "0758123456" is 075, then 8 from
     * [789], then six digits.
     */
    public Pattern pattern0757To0759 = Pattern.compile("^075[789]\\d{6}$"); // 0757 - 0759
    public Pattern pattern076To078 = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * The class [0129] takes one digit, so "0712345678" matches but "0732345678" does not.
     */
    public Pattern pattern070To079 = Pattern.compile("^07[0129]\\d{7}$"); // 070, 071, 072 or 079

    /**
     * The fourth digit must be one of 0,1,2,3,5,6,8, so "0745123456" matches and "0747123456" does
     * not.
     */
    public Pattern pattern0745To0748 = Pattern.compile("^074[0123568]\\d{6}$");


    public Pattern pattern0768To0769 = Pattern.compile("^076[89]\\d{6}$");
    /**
     * "011" followed by exactly seven digits.
     */
    public Pattern pattern011 = Pattern.compile("^011\\d{7}$");


    /**
     * Static accessors that return the given instance's field; the callbacks and the inner task
     * read the views and services through them.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityKeNew2 instance) {
        return instance.phoneTil;
    }
    public static TextView getPhoneVerification(tap2paypdtnActivityKeNew2 instance) {
        return instance.phone_verification;
    }
    public static EditText getAmountTil(tap2paypdtnActivityKeNew2 instance) {
        return instance.amountTil;
    }


    /*
                    FIREBASE INITIALIZATION CODES HERE
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityKeNew2 instance) {
        return instance.firebaseAuth;
    }
    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityKeNew2 instance) {
        return instance.firebaseFirestore;
    }


    /*

        SESSION VARIABLES
     */
    private SessionManager session;


    public static SessionManager getSessionManager(tap2paypdtnActivityKeNew2 instance) {
        return instance.session;
    }

    /**
     * The keyboard is hidden through the window token of the focused view; with no focused view it
     * does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);


        // Keeps the soft keyboard closed when the screen first opens, even though the form has
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        // GET HOLD OF THE TOOLBAR, SET AS SUPPORT ACTION BAR AND GET HOLD OF THE TEXT VIEW
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        /* ENABLE THE HOME BUTTON */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Instantiate to get hold of the id for the toolbar title
        final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // isConnected is taken once here, and the save handler checks it again at click time.
        networkChecker = new InternetConnectionHelper(tap2paypdtnActivityKeNew2.this);
        paymentApi = new ApiRequestProcessor(tap2paypdtnActivityKeNew2.this);
        isConnected = networkChecker.isConnected();

        // Start the progress dialog here
        progressDialog = KProgressHUD.create(tap2paypdtnActivityKeNew2.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // A second helper instance whose only use is to show the no-connection dialog at startup.
        final InternetConnectionHelper connectionHelper = new InternetConnectionHelper(tap2paypdtnActivityKeNew2.this);
        connectionHelper.showNoConnectionDialog();


                /*
                        FIREBASE INITIALIZATION
         */
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();


        /*
                       SESSION INSTANTIATION
        */
        // Session class instance
        session = new SessionManager(getApplicationContext());

        // Assign the save button
        saveButton = (Button) findViewById(R.id.btnSave);

        // Amount to pay
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);

        payment_instructions = (TextView) findViewById(R.id.payment_instructions);

        // The link text is underlined over its full length, from 0 to content.length().
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);


        // The account number
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        // Select network network
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter1.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter1);
        // The network choice is fixed to position 1 of the array and the user cannot change it.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);


        //  CUSTOM VIEW FOR TOOL BAR
        actionBar.setDisplayShowCustomEnabled(true);

        // Instructions dialog; its OK button moves focus to the phone field so the user can start
        // typing the number.
        final FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsregister)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        phoneTil = getPhoneTil(tap2paypdtnActivityKeNew2.this);
                        phoneTil.requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();

        // The dialog opens at once on launch and again each time the instructions link is tapped.
        alertDialog.show();

        // SHOW DIALOG IF CLICKED
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.show();
            }
        });


        /*
                    CALENDER - USED TO GET THE DATE
         */

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String strDate = sdf.format(c.getTime());


        /* FIREBASE INITIALIZATION */
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        /* CHECK IF USER IS LOGGED IN AND GET USERS ID */
        if (firebaseAuth.getCurrentUser() != null) {
            String UserID = firebaseAuth.getCurrentUser().getUid();
            //instantiate the reference
            DocumentReference documentReference = firebaseFirestore.collection("payments").document("constants");
            documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // String.valueOf turns a field that is absent from the document into
                            // the text "null".
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            registrationFee = String.valueOf(document.getData().get("ke_reg_fee"));

                            getPhoneVerification(tap2paypdtnActivityKeNew2.this).setText("Service Charge + \n One time payment of KES " + registrationFee);

                            // The amount field is pre-filled with the fee, and the save handler
                            // reads it back as the amount to charge.
                            getAmountTil(tap2paypdtnActivityKeNew2.this).setText(registrationFee);

                            // The save button is only made visible after the fee and token have
                            // loaded.
                            saveButton.setVisibility(View.VISIBLE);

                            progressDialog.dismiss();

                        }
                    }
                    // When the task failed, the || short-circuits, so getResult() is only called
                    // on a successful task. The message shows on failure or when the document does
                    // not exist.
                    if (!task.isSuccessful() || !task.getResult().exists()) {
                        progressDialog.dismiss();
                        ToastHelper.error(getApplicationContext(), "Could not load payment details. Please try again.", Toast.LENGTH_LONG, true).show();
                    }
                }
            });
        } else {
            progressDialog.dismiss();
        }


        // Validates the form, then sends the payment request if the device is online.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                amount = getAmountTil(tap2paypdtnActivityKeNew2.this).getText().toString();

                phoneNumber = getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString();

                paymentNote = "";


                // CONFIRM THAT THE DETAILS ARE CORRECT
                tap2paypdtnActivityKeNew2.hideKeyboard(tap2paypdtnActivityKeNew2.this);
                // Every failing check sets cancel and overwrites focusView, so the last failing
                // field gets focus. The phone checks come last, so they win over an empty amount.
                boolean cancel = false;
                View focusView = null;


                // Check that an amount was entered.
                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityKeNew2.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityKeNew2.this);
                    cancel = true;
                }



                // Check that a phone number was entered.
                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil(tap2paypdtnActivityKeNew2.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityKeNew2.this);
                    cancel = true;
                }

                // matchers
                Matcher matcher011 = pattern011.matcher(getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString());
                Matcher matcher070To079 = pattern070To079.matcher(getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString());
                Matcher matcher074To078 = pattern0745To0748.matcher(getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString());
                Matcher matcher0757To0759 = pattern0757To0759.matcher(getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString());
                Matcher matcher0768To0769 = pattern0768To0769.matcher(getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString());

                // Accepting any one of the five prefix families is enough; a number outside all of
                // them blocks submission.
                if(matcher011.matches() || matcher070To079.matches() || matcher074To078.matches() || matcher0757To0759.matches() || matcher0768To0769.matches()){
                    // USER IS ON MPESA
                    // pass - We will send input to the API at the end here
                }
                else{
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = getPhoneTil(tap2paypdtnActivityKeNew2.this);
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // perform the payment request.

                    isConnected = networkChecker.isConnected();
                    // Connectivity is checked again at click time, so a connection lost after the
                    // screen opened is still caught.
                    if (isConnected) {

                        /*
                                             Payment Request Body / Payload
                        */

                        JSONObject paymentPayload = new JSONObject();

                        try {
                            paymentPayload.put("amount", amount);

                            // add the country code here if the first one is a 0 - Kenya
                            String firstChar = String.valueOf(phoneNumber.charAt(0));
                            if(firstChar.equals("0")){
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                paymentPayload.put("partyId", phoneNumber);
                            }
                            paymentPayload.put("payeeNote", "ExamplePay");
                            paymentPayload.put("payerMessage", "ExamplePay");

                            //Canbe any other unique data
                            UUID uuid = UUID.randomUUID();
                            // A new random reference for each attempt. The reply is matched
                            // against it, and it is stored as the transaction_id.
                            transactionRef = String.valueOf(uuid);
                            paymentPayload.put("ref_id", transactionRef);

                            System.out.println(paymentPayload);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }


                        // Call api with payload to initiate payment here

                        //Get the activity indicator
                        progressDialog = KProgressHUD.create(tap2paypdtnActivityKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Initialize Payment Task
                        paymentTask = new PaymentRequestTask(paymentPayload);
                        // The task is kept in paymentTask and cleared again in onPostExecute or
                        // onCancelled.
                        paymentTask.execute((Void) null);


                    }
                    else {
                        // Offline: nothing is sent and an alert is shown instead.
                        paymentApi.showAlert("Internet Connection", "Internet is Required!");
                    }
                }


            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing before the activity goes away prevents Android's leaked-window error for a
        // HUD still attached to this window.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();

        }
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Represents an asynchronous payment task used to contact the payment api
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        /**
         * The payload built by the save handler, posted unchanged to the API.
         */
        public JSONObject payload;

        public PaymentRequestTask(JSONObject amount3) {
            payload = amount3;
        }

        /**
         * Runs off the main thread. It posts to the "kecollect2" endpoint with the token loaded
         * from Firestore and returns the raw reply text.
         */
        @Override
        public String doInBackground(Void... params) {

            //initiate the payment here at the server-side
            return paymentApi.postRequest(payload, "kecollect2", paymentToken);
        }

        @Override
        public void onPostExecute(final String output) {

            paymentTask = null;

            // The reply is lower-cased before the search. UUID.toString() gives lowercase hex, so
            // a reply that echoes the reference in any case still matches.
            if (output.toLowerCase().contains(transactionRef)) {

                if(output.toLowerCase().contains("success")){
                    if (getFirebaseAuth(tap2paypdtnActivityKeNew2.this).getCurrentUser() != null) {

                        String UserID = getFirebaseAuth(tap2paypdtnActivityKeNew2.this).getCurrentUser().getUid();

                        // The request spinner is closed first, then a local HUD named
                        // progressDialog hides the field for the rest of this block.
                        if (progressDialog != null) progressDialog.dismiss();
                        final KProgressHUD progressDialog = KProgressHUD.create(tap2paypdtnActivityKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        Map<String, Object> mapData = new HashMap<>();
                        mapData.put("user_id", UserID);

                        // Firestore fills in the server's own time on write, not the device clock.
                        mapData.put("donated_timestamp", FieldValue.serverTimestamp());

                        // SIMPLE DONATED STATUS
                        mapData.put("status", "donated");
                        mapData.put("transaction_type", "KES");
                        mapData.put("transaction_id", transactionRef);
                        mapData.put("txRef", "");

                        mapData.put("amount", getAmountTil(tap2paypdtnActivityKeNew2.this).getText().toString());
                        mapData.put("charged_fee", "");
                        mapData.put("phone_number",getPhoneTil(tap2paypdtnActivityKeNew2.this).getText().toString());

                        // set() on the document keyed by the user id replaces any earlier record,
                        // so each user has one PaidUsers entry.
                        getFirebaseFirestore(tap2paypdtnActivityKeNew2.this).collection("PaidUsers").document(UserID)
                                .set(mapData)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {

                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // On a successful write the device is tagged as
                                        // registered, the session is updated and the user goes to
                                        // MainActivity. finish() removes this screen from the back
                                        // stack.
                                        if (task.isSuccessful()) {

                                            // Send OneSignal tags
                                            JSONObject tags = new JSONObject();
                                            try {
                                                tags.put("registered", "true");

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            OneSignal.sendTags(tags);



                                            ToastHelper.success(tap2paypdtnActivityKeNew2.this,"Registration Fee received! You can now register.",Toast.LENGTH_LONG,true).show();

                                            getSessionManager(tap2paypdtnActivityKeNew2.this).updateSession();

                                            Intent intent1 = new Intent(tap2paypdtnActivityKeNew2.this, MainActivity.class);
                                            startActivity(intent1);
                                            finish();

                                        } else {
                                            progressDialog.dismiss();
                                            // Shows the message from the failed write's exception.
                                            String error = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG,true).show();

                                        }
                                        progressDialog.dismiss();
                                    }
                                });

                    }
                }
                else{
                    // The reply carried the reference but no "success", so its text is shown to
                    // the user as the error.
                    ToastHelper.error(getApplicationContext(),output, Toast.LENGTH_LONG,true).show();
                    if (progressDialog != null) progressDialog.dismiss();
                }



            } else {
                // Any reply without the reference is treated as a failure, and its text is shown
                // to the user.
                if (output.toLowerCase().contains("incorrect")) {
                }
                if (progressDialog != null) progressDialog.dismiss();
                ToastHelper.error(getApplicationContext(), output, Toast.LENGTH_LONG,true).show();
            }



        }

        @Override
        public void onCancelled() {
            paymentTask = null;
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
