/*
 * Takes a one-time registration fee by card through the Flutterwave Rave payment screen, then
 * checks the payment with a server before recording it. onCreate reads keys, email, token and fee
 * from the Firestore document payments/constants and fills the amount field. The save button then
 * validates input, stores a new UUID in txRef and launches Rave. onActivityResult passes the
 * result to CardVerifyTask, which posts txRef to the verify endpoint. A matching success answer
 * writes PaidUsers/{uid}, tags the user in OneSignal, clears the session and opens MainActivity.
 * txRef, paymentToken and progressHud are shared across these asynchronous steps, so the constants
 * must load before a payment can be verified.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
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
import com.dallatra.payments.RaveConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import app.resources.ToastHelper;
import app.connectivity.InternetConnectionHelper;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

/**
 * Most fields are public and mutable because the inner task and the anonymous listeners read and
 * write them between asynchronous steps.
 */
public class tap2paypdtnActivityKeCard1 extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityKeCard1";
    public ScrollView scrollView;

    /**
     * These hold String.valueOf of Firestore values, so a field missing from the constants
     * document becomes the four-letter text null rather than a Java null.
     */
    public String publicKey;
    public String encryptionKey;
    public String email;
    public String currency;
    public String phone, amount;
    /**
     * Created in onCreate; CardVerifyTask posts through it and the submit handler uses it to show
     * the no-internet alert.
     */
    public ApiRequestProcessor apiClient;

    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();

    public Pattern prefix076To078Pattern = Pattern.compile("^07[6-8]\\d{7}$");     // prefixes: 076, 077 and 078
    public Pattern landlinePattern = Pattern.compile("^011\\d{7}$");   // prefix: 011
    public Pattern prefix070Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    public Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    public Pattern prefix0757Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    public Pattern prefix0768Pattern = Pattern.compile("^076[8||9]\\d{6}$");

    /*
     =======================================================
      Our Declarations & Activity Requests
     =======================================================
    */
    public String paymentId, countryCode, paymentToken, txRef, voucherCode, registrationFee;
    public Calendar calendar = Calendar.getInstance();
    /**
     * Holds the verification task in flight; onActivityResult assigns it, and onPostExecute and
     * onCancelled set it back to null.
     */
    public CardVerifyTask verifyTask;
    public ProgressBar progressBar;
    /**
     * The single on-screen HUD, reused across phases: "Checking Cost" in onCreate, then "Verifying
     * Payment" in onActivityResult. onDestroy nulls it, which is why several callbacks check it
     * for null before dismissing.
     */
    public KProgressHUD progressHud;

    public InternetConnectionHelper connectionChecker;
    /**
     * Refreshed in onCreate and again on every submit tap, so a lost connection is detected at tap
     * time.
     */
    public Boolean hasInternet = false;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private SessionManager session;
    public Button saveButton;

    private TextView phone_verification;
    private StorageReference storageReference;
    public Spinner networkSpinner;
    private EditText voucherTil, amountTil, phoneTil;

    private String mToken;
    private String mtn_username;


    /*
     ===============================================
      Accessors for the views and services
     ===============================================
    */
    public static EditText getVoucherTil(tap2paypdtnActivityKeCard1 instance) {
        // These static accessors return private fields of the given instance; the listeners and
        // the inner task call them with tap2paypdtnActivityKeCard1.this.
        return instance.voucherTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityKeCard1 instance) {
        return instance.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityKeCard1 instance) {
        return instance.amountTil;
    }

    public static EditText getPhoneTil(tap2paypdtnActivityKeCard1 instance) {
        return instance.phoneTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityKeCard1 instance) {
        return instance.firebaseAuth;
    }

    public static SessionManager getSession(tap2paypdtnActivityKeCard1 instance) {
        return instance.session;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityKeCard1 instance) {
        return instance.firebaseFirestore;
    }


    /**
     ===============
     *     Tasks
     ===============
     */
    public class CardVerifyTask extends AsyncTask<Void, Void, String> {
        /**
         * The JSON body for the verify request, built by onActivityResult from txRef and the fixed
         * currency USD.
         */
        public JSONObject payload;

        public CardVerifyTask(JSONObject jsonObject) {
            this.payload = jsonObject;
        }

        @Override
        public String doInBackground(Void... params) {
            // Runs off the main thread and returns the raw response text for onPostExecute.
            // paymentToken comes from the constants document and is still null if that load has
            // not finished.
            return apiClient.postRequest(payload, "example_pay/ke_card_verify", paymentToken);
        }

        @Override
        public void onPostExecute(final String success) {
            // Clearing the reference marks that no verification is running.
            verifyTask = null;
            Log.d("PASSX", success);

            // The response must contain the txRef generated for this attempt. UUID.toString gives
            // lowercase hex, so lowercasing the response keeps a genuine match.
            if ((success.toLowerCase().contains(txRef))){
                // Any occurrence of "success" counts, for example "Success" or "successful", once
                // the text is lowercased.
                if((success.toLowerCase().contains("success"))){
                    ToastHelper.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();

                    // Save transaction in db
                    if (getFirebaseAuth(tap2paypdtnActivityKeCard1.this).getCurrentUser() != null) {
                        String key = getFirebaseAuth(tap2paypdtnActivityKeCard1.this).getCurrentUser().getUid();

                       // The verifying HUD is closed before the registration HUD opens, so only
                       // one is on screen.
                       if (progressHud != null)
                           progressHud.dismiss();
                        final KProgressHUD registrationHud = KProgressHUD.create(tap2paypdtnActivityKeCard1.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Registration loading ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The record's amount and phone come from the EditTexts as they read now,
                        // not from the amount and phone captured when the button was tapped.
                        Map<String, Object> saveTransaction = new HashMap<String, Object>();
                        saveTransaction.put("user_id", key);
                        // The server fills in serverTimestamp at write time, so the device clock
                        // plays no part.
                        saveTransaction.put("donated_timestamp", FieldValue.serverTimestamp());
                        saveTransaction.put("status", "donated");
                        saveTransaction.put("transaction_type", "USD");
                        saveTransaction.put("transaction_id", txRef);
                        saveTransaction.put("txRef", "");
                        saveTransaction.put("amount", getAmountTil(tap2paypdtnActivityKeCard1.this).getText().toString());
                        saveTransaction.put("charged_fee","");
                        saveTransaction.put("phone_number", getPhoneTil(tap2paypdtnActivityKeCard1.this).getText().toString());

                        // set() without merge replaces the whole document keyed by uid, so a later
                        // payment by the same user overwrites the earlier record.
                        getFirebaseFirestore(tap2paypdtnActivityKeCard1.this).collection("PaidUsers").document(key).set(saveTransaction)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {

                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("registered", "true");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Marks this device's OneSignal user with
                                            // registered=true once the record is stored.
                                            OneSignal.sendTags(jsonObject);

                                            ToastHelper.successWithIcon(tap2paypdtnActivityKeCard1.this, "Registration Fee received; You can register now!", Toast.LENGTH_LONG, true).show();

                                            // The session is cleared and this activity finished,
                                            // so Back from MainActivity does not return to the
                                            // payment screen.
                                            getSession(tap2paypdtnActivityKeCard1.this).clearSession();
                                            Intent startRegistration = new Intent(tap2paypdtnActivityKeCard1.this, MainActivity.class);
                                            startActivity(startRegistration);
                                            tap2paypdtnActivityKeCard1.this.finish();

                                        } else {
                                            registrationHud.dismiss();
                                            //display the error message
                                            String message = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                        }
                                        // This runs after either branch, so the HUD is dismissed
                                        // on the success path too.
                                        registrationHud.dismiss();
                                    }
                                });
                    }

                } else {
                    // The response names this txRef but does not say success, so the payment is
                    // treated as failed.
                    if (progressHud != null && progressHud.isShowing())
                        progressHud.dismiss();
                    ToastHelper.warning(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG).show();
                }
            } else {
                // This branch handles responses that do not mention txRef at all; the HUD is
                // closed whether or not the text contains "incorrect".
                if (success.toLowerCase().contains("incorrect")) {
                    if (progressHud != null && progressHud.isShowing())
                        progressHud.dismiss();
                } else {
                    if (progressHud != null && progressHud.isShowing())
                        progressHud.dismiss();
                }
            // The raw server text is shown so the user sees why verification did not match.
            Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            // On cancellation the HUD is closed, because onPostExecute will not run to close it.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing())
                progressHud.dismiss();
        }
    }


    public Map<String, String> metadata = new HashMap<>();


    /*
     ===================================
      onActivityResult() = Listens for results
     ===================================
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the Rave request code that carry data are handled here; everything
        // else, including a null data Intent, goes to super.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");

            // Success and error both go to server verification with the same payload, so the
            // server's answer, not the payment screen's code, decides the outcome.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("txRef", txRef);
                    jsonObject.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                // The HUD cannot be cancelled, so it stays up until onPostExecute or onCancelled
                // dismisses it.
                progressHud = KProgressHUD.create(tap2paypdtnActivityKeCard1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
                verifyTask = new CardVerifyTask(jsonObject);
                // execute starts the background request; the result comes back on the main thread
                // in onPostExecute.
                verifyTask.execute((Void) null);

            } else if (resultCode == RavePayActivity.RESULT_ERROR) {


                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("txRef", txRef);
                    jsonObject.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                progressHud = KProgressHUD.create(tap2paypdtnActivityKeCard1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
                verifyTask = new CardVerifyTask(jsonObject);
                verifyTask.execute((Void) null);

            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                // A cancelled payment only warns the user; nothing is verified or saved.
                ToastHelper.warning(getApplicationContext(), "CANCELLED", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /********************************************************************************
     * =================================================================== *
     *                      >>>>  onCreate() <<<<                          *
     * =================================================================== *
     ********************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_ke_card);
        // The keyboard stays hidden when the screen opens, even though it has input fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);


        /*
           * =================================================================== *
           *           ***  Adding the toolbar to the activity *
           * =================================================================== *
         */
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        // Enables the up arrow, which onOptionsItemSelected handles by finishing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        final TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Setup connection checker
        connectionChecker = new InternetConnectionHelper(this);
        // The request processor is tied to this activity, which it may use for its alert dialogs.
        apiClient = new ApiRequestProcessor(tap2paypdtnActivityKeCard1.this);

        // Check for connection
        hasInternet = connectionChecker.isConnected();

        // This HUD covers the constants load; each completion path, or the no-user branch below,
        // dismisses it.
        progressHud = KProgressHUD.create(tap2paypdtnActivityKeCard1.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        new InternetConnectionHelper(tap2paypdtnActivityKeCard1.this).showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        // Initialize  Buttons
        saveButton = findViewById(R.id.btnSave);

        /**
         * Initialize edittexts
         */
        voucherTil = findViewById(R.id.rave_Voucher);

        // The constants callback fills the amount field with the fee, and the submit handler reads
        // it back.
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // Entries come from the ke_mobile_money_networks array resource, and one layout is used
        // for both the closed and drop-down views.
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getApplicationContext(),
                        R.array.ke_mobile_money_networks,
                        R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // The spinner is fixed at index 2 and disabled, so the user cannot move it to index 0,
        // which the submit check rejects.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        // Positions 0 and 2 hide the voucher field; any other position leaves its visibility as it
        // is.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // The voucher field stays hidden
                    getVoucherTil(tap2paypdtnActivityKeCard1.this).setVisibility(View.GONE);
                }
                if (position == 2) {
                    getVoucherTil(tap2paypdtnActivityKeCard1.this).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Warns the user if the spinner reports no selection.
                ToastHelper.warning(tap2paypdtnActivityKeCard1.this.getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        // make sure that the title is appearing in the toolbar.
        ab.setDisplayShowCustomEnabled(true);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        // getInstance returns the default app's shared instances, so these reassignments keep the
        // same objects.
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();


        /**
         ================
          * Get constants
         ================
         */

        if (firebaseAuth.getCurrentUser() != null) {
            String key = firebaseAuth.getCurrentUser().getUid();
            // A single shared document holds the payment keys, token, email and the Kenyan card
            // fee.
            DocumentReference docRef = firebaseFirestore.collection("payments").document("constants");
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // String.valueOf turns a missing key into the text null; if
                            // card_ke_reg_fee is absent, the label ends "USD null" and the amount
                            // field reads null.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            countryCode = String.valueOf(document.getData().get("ke_country_code"));
                            currency = String.valueOf(document.getData().get("ke_currency"));
                            encryptionKey = String.valueOf(document.getData().get("ekey"));
                            publicKey = String.valueOf(document.getData().get("pkey"));
                            email = String.valueOf(document.getData().get("email"));
                            registrationFee = String.valueOf(document.getData().get("card_ke_reg_fee"));

                            // The fee is shown in the label and put in the amount field, which is
                            // what the user is charged.
                            getPhoneVerification(tap2paypdtnActivityKeCard1.this).setText("Service Charge + \n One time payment of USD " + registrationFee);
                            getAmountTil(tap2paypdtnActivityKeCard1.this).setText(registrationFee);

                            // The early return skips the error toast below, which is meant only
                            // for failed loads.
                            progressHud.dismiss();
                            saveButton.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    // Reached when the read failed or the document does not exist.
                    if (progressHud != null)
                        progressHud.dismiss();
                    ToastHelper.error(getApplicationContext(), "Could not load payment details", Toast.LENGTH_LONG, true).show();
                }
            });
        } else {
            // Without a signed-in user the constants are never loaded and this code never makes
            // the save button visible.
            progressHud.dismiss();
        }


        /*
          =============================
           Submission button
          =============================
         */
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Amount and phone are captured at tap time; voucherCode is reset to empty for
                // every attempt.
                amount = getAmountTil(tap2paypdtnActivityKeCard1.this).getText().toString();
                phone = getPhoneTil(tap2paypdtnActivityKeCard1.this).getText().toString();
                voucherCode = "";

                View focusView = null;
                Boolean cancel = false;

                // We check for network first
                if (networkSpinner.getSelectedItemPosition() == 0) {
                    ToastHelper.warning(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = getAmountTil(tap2paypdtnActivityKeCard1.this);
                    cancel = true;
                }

                // Check amount
                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityKeCard1.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityKeCard1.this);
                    cancel = true;
                }

                // focusView is the field from the last failed check; both checks point to the
                // amount field.
                if (cancel) {
                    // There was an error; don't attempt anything while we have an error
                    focusView.requestFocus();
                } else {
                    // Check connection
                    hasInternet = connectionChecker.isConnected();
                    // When offline, the handler shows an alert and returns before any payment
                    // starts.
                    if (!hasInternet) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    } else {
                        // Each tap makes a new reference and stores it in the field, so
                        // onActivityResult and onPostExecute compare against the latest attempt.
                        txRef = UUID.randomUUID().toString();
                        RaveUiManager raveUiManager = new RaveUiManager(tap2paypdtnActivityKeCard1.this);
                        // The amount is parsed as a double ("12.50" gives 12.5) and charged in
                        // USD, whatever ke_currency was loaded. onStagingEnv(false) targets the
                        // live environment. initialize opens the payment screen, whose result
                        // comes back to onActivityResult.
                        raveUiManager.setAmount(Double.parseDouble(amount))
                                .setCurrency("USD")
                                .setEmail(email)
                                .setfName("Example")
                                .setlName("Merchant")
                                .setNarration("Examplepay")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .setPhoneNumber("0700000000", false)
                                .acceptAccountPayments(true)
                                .acceptCardPayments(true)
                                .allowSaveCardFeature(false)
                                .onStagingEnv(false)
                                .shouldDisplayFee(true)
                                .showStagingLabel(false)
                                .withTheme(R.style.FlutterwaveCustomTheme)
                                .initialize();

                        switch (networkSpinner.getSelectedItemPosition()) {
                            case 2:
                                break;
                        }
                    }

                }

            }


        });
    }

    @Override
    public void onDestroy() {
        // A showing HUD is dismissed before the window goes away; nulling it lets the callbacks'
        // null checks skip it later.
        if (progressHud != null && progressHud.isShowing())
            progressHud.dismiss();

        progressHud = null;

        super.onDestroy();
    }

    /**
     * Closes the activity when the toolbar's home button is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Getting the index of the clicked menu item
        final int idd = item.getItemId();
        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (idd == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
