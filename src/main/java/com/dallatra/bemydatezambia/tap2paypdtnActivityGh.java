/*
 * Collects a Ghana mobile money payment for a registration fee and, once a server-side check
 * confirms it, records the user as paid. On creation the activity reads the fee, currency and
 * payment keys from the Firestore document payments/constants, fills the form and reveals the save
 * button. The click handler validates the form, builds a RaveNonUIManager with a fresh UUID
 * transaction reference and charges the chosen network. Whichever callback the payment manager
 * fires, onSuccessful or onError, starts a VerifyPaymentTask that posts that reference to a
 * verification endpoint. The task's result, matched against the same reference, decides whether a
 * PaidUsers record is written, the session marked paid and the main screen opened.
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.ghmobilemoney.GhanaMobileMoneyPaymentCallback;
import com.flutterwave.raveandroid.rave_presentation.ghmobilemoney.GhanaMobileMoneyPaymentManager;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import app.connectivity.InternetConnectionHelper;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;
import app.resources.ToastHelper;

/**
 * Acts as its own GhanaMobileMoneyPaymentCallback, so the manager built in the click handler
 * reports back through onSuccessful, onError, showAuthenticationWebPage and showProgressIndicator
 * below.
 */
public class tap2paypdtnActivityGh extends AppCompatActivity implements GhanaMobileMoneyPaymentCallback  {

    private static final String TAG = "tap2paypdtnActivityGh";

    private String mtn_username;
    private String mToken;
    public String amount;
    public String phoneNumber;
    public String email;

    public String voucher;
    /**
     * These values come only from the payments/constants document read in onCreate, and stay null
     * until that read succeeds. If a field is absent from the document, String.valueOf turns it
     * into the text "null".
     */
    public String paymentId;
    public String paymentToken;
    public String publicKey;
    public String encryptionKey;
    public String registrationFee;
    public String currency;
    public String countryCode;

    /**
     * Set to a new random UUID on each payment attempt. The same value is sent for verification
     * and then searched for in the response, so it must not change between charging and verifying.
     */
    public String txRef;
    private TextView phone_verification;
    private EditText amountTil, phoneTil, voucherTil ;
    public String chargedFee;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    public Spinner networkSpinner;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    public Calendar calendar = Calendar.getInstance();
    public Button saveButton;
    public KProgressHUD progressHud;
    /**
     * Holds the verification task while it runs; the task clears this field itself when it
     * finishes or is cancelled.
     */
    public VerifyPaymentTask verifyTask;
    public GhanaMobileMoneyPaymentManager paymentManager;
    public Map<String, String> paramMap = new HashMap<>();
    public Map<String, String> pendingParams = new HashMap<>();
    public Map<String, String> extraParams = new HashMap<>();

    private SessionManager session;



    //    Connectivity manager
    public InternetConnectionHelper connectivityChecker;
    public ApiRequestProcessor apiClient;
    public Boolean connected = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_gh);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitleTextView =  toolbar.findViewById(R.id.toolbar_title);



        // Connectivity is sampled once here; the click handler samples it again before charging.
        connectivityChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        connected = connectivityChecker.isConnected();
        new InternetConnectionHelper(this).showNoConnectionDialog();



        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Used only after a verified payment, to mark the user as paid.
        session = new SessionManager(getApplicationContext());

        saveButton = (Button) findViewById(R.id.btnSave);
        voucherTil = (EditText) findViewById(R.id.rave_Voucher);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);

        // The click handler treats position 0 of this array as no choice, and maps positions 1 to
        // 3 to chargeMtn, chargeTigo and chargeVodafone. Reordering the array resource changes
        // which network is charged.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.gh_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(0);
        networkSpinner.setEnabled(true);
        networkSpinner.setClickable(true);


        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Positions 0 to 2 hide the voucher field, and position 3 shows it with a reminder
            // toast; any position beyond 3 leaves the field's visibility unchanged.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The voucher field is only shown for the network at position 3
                if(pos == 0){
                    //set gone
                    voucherTil.setVisibility(View.GONE);
                }
                if(pos == 3){
                    ToastHelper.info(getApplicationContext(), "Ensure you fill the Voucher", Toast.LENGTH_LONG).show();
                    //set visible
                    voucherTil.setVisibility(View.VISIBLE);
                }
                if(pos == 2){
                    //set gone
                    voucherTil.setVisibility(View.GONE);
                }
                if(pos == 1){
                    //set gone
                    voucherTil.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                ToastHelper.info(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        actionBar.setDisplayShowCustomEnabled(true);
        Calendar calendar =  Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new  SimpleDateFormat("yyyy-MM-dd");
        String strDate=  simpleDateFormat.format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Without a signed-in user the constants are never read, so the fee text, the amount and
        // the payment keys all stay unset.
        if(firebaseAuth.getCurrentUser() != null) {

            String userId = firebaseAuth.getCurrentUser().getUid();

            DocumentReference docUserId =  firebaseFirestore.collection("payments").document("constants");

            docUserId.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // A failed read or a missing document leaves the form unchanged, and no error
                    // is shown.
                    if(task.isSuccessful()){
                        DocumentSnapshot document = task.getResult();
                        if(document.exists()){
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            countryCode = String.valueOf(document.getData().get("gh_country_code"));
                            currency = String.valueOf(document.getData().get("gh_currency"));
                            encryptionKey = String.valueOf(document.getData().get("ekey"));
                            publicKey = String.valueOf(document.getData().get("pkey"));
                            email = String.valueOf(document.getData().get("email"));
                            registrationFee = String.valueOf(document.getData().get("gh_reg_fee"));
                            // For example, a gh_reg_fee of 50 gives the label Service Charge + ,
                            // then a line break, then One time payment of GHS 50.
                            String infoFee =  "Service Charge + \n One time payment of GHS "+registrationFee;
                            phone_verification.setText(infoFee);
                            // Pre-fills the amount with the fee. The user can still edit it, and
                            // the click handler charges whatever text the field holds.
                            amountTil.setText(registrationFee);
                            // The click handler reads the currency, keys and email from the fields
                            // set above, so the button is revealed only once they are loaded.
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                chargedFee = "";
                boolean cancel = false;
                // Every check runs, and each failing one overwrites focusView, so focus lands on
                // the last failing field. For example, an empty amount and an empty phone number
                // leave focus on the phone field.
                View focusView = null;

                // Check that a network is selected.
                if (networkSpinner.getSelectedItemPosition() == 0){
                    ToastHelper.info(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    // A missing network has no field of its own, so the amount field serves as the
                    // focus target.
                    focusView = amountTil;
                    cancel = true;
                }

                if (networkSpinner.getSelectedItemPosition() == 3){
                    // The voucher is read only for position 3; for other networks this field keeps
                    // whatever value it last held.
                    voucher = voucherTil.getText().toString();
                    if (TextUtils.isEmpty(voucher)) {
                        voucherTil.setError(getString(R.string.error_field_required));
                        focusView = voucherTil;
                        cancel = true;
                    }
                }
                // Check for a valid amount.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // Check for a valid phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt payment and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Nothing is charged unless this fresh check passes. Otherwise only an alert
                    // appears and the form keeps its values.
                    connected = connectivityChecker.isConnected();
                    if(!connected){
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }else{
                        // proceed with payment
                        progressHud =  KProgressHUD.create(tap2paypdtnActivityGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Each attempt gets a fresh reference, so a retry is verified apart from
                        // any earlier one. The non-cancellable HUD shown just above stays up until
                        // verification answers.
                        txRef = UUID.randomUUID().toString();
                        // The amount must be text that Double.parseDouble accepts; for example,
                        // "50" becomes 50.0. The currency, email and keys are the values loaded
                        // from the constants document, and onStagingEnv is called with false.
                        RaveNonUIManager flutterwaveNonUiManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Example")
                                .setlName("Merchant LTD")
                                .setNarration("Examplepay")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();

                        // This activity is passed as the callback, so results arrive in
                        // onSuccessful or onError. Exactly one charge starts, chosen by spinner
                        // position; position 0 never reaches here because validation cancels it,
                        // and only the voucher path passes extra input.
                        paymentManager = new GhanaMobileMoneyPaymentManager(flutterwaveNonUiManager, tap2paypdtnActivityGh.this);
                        if(networkSpinner.getSelectedItemPosition() == 1){
                            paymentManager.chargeMtn();
                        }
                        if(networkSpinner.getSelectedItemPosition() == 2){
                            paymentManager.chargeTigo();
                        }
                        if(networkSpinner.getSelectedItemPosition() == 3){
                            paymentManager.chargeVodafone(voucher);
                        }
                    }

                }

            }
        });

    }

    @Override
    public void onDestroy() {

        // Dismissing here keeps the dialog from outliving the activity if it closes while a
        // payment or verification is still pending.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;

        super.onDestroy();
    }

    @Override
    public void onError(String s, @Nullable String s1) {
        Log.d("ERROR MESSAGE", s);
        JSONObject payload =  new JSONObject();
        try{
            payload.put("txRef", txRef);
            payload.put("currency", "GHS");
        }catch(Throwable t){
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(payload);
        // execute runs doInBackground off the main thread and then onPostExecute back on it.
        verifyTask.execute((Void) null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onSuccessful(String s) {
        Log.d("VERIFICATION MESSAGE", s);
        JSONObject payload =  new JSONObject();
        try{
            payload.put("txRef", txRef);
            payload.put("currency", currency);
        }catch(Throwable t){
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(payload);
        verifyTask.execute((Void) null);

    }

    @Override
    public void showAuthenticationWebPage(String s) {
        // The URL is only logged; no web page is opened here.
        Log.d("AUTHENTICATION MESSAGE", s);
    }

    @Override
    public void showProgressIndicator(boolean b) {
        // The flag is ignored, since this screen shows its own HUD from the click until
        // verification ends.
        Log.d("SHOW MESSAGE", "showing ");
    }


    /**
     * Runs one verification request for a single payload. A new instance is made for each callback
     * because an AsyncTask can execute only once.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;



        public VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {

            // Sends the payload together with paymentToken to the gh_verify path. Whatever string
            // postRequest returns is handed unchanged to onPostExecute.
            return apiClient.postRequest(payload,  "example_pay/gh_verify", paymentToken);


        }

        @Override
        public void onPostExecute(final String s) {
            // Clearing the field marks that no verification is running.
            verifyTask = null;

            Log.d("PASSX", s);

            // the response refers to this transaction
            if(s.toLowerCase().contains(txRef)){
                // Any occurrence of success in the lowercased text counts, so a body containing
                // Status: SUCCESS passes. A response with the reference but without that word is
                // shown as FAILED.
                if(s.toLowerCase().contains("success")){
                    ToastHelper.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    // register user
                    if(firebaseAuth.getCurrentUser() != null){
                        String uid = firebaseAuth.getCurrentUser().getUid();

                        // Destroy Progress
                        if (progressHud != null) {
                            // The payment HUD is swapped for a registration HUD while the record
                            // is written.
                            progressHud.dismiss();
                        }
                        KProgressHUD newHud =  KProgressHUD.create(tap2paypdtnActivityGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Registration loading ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        //upload data
                        Map<String, Object> values = new HashMap<>();

                        values.put("user_id", uid);
                        // Uses Firestore's server time rather than the device clock.
                        values.put("donated_timestamp", FieldValue.serverTimestamp());
                        values.put("status", "donated");

                        values.put("transaction_type", "GH");
                        // The payment reference is stored under transaction_id, while the txRef
                        // field is written empty.
                        values.put("transaction_id", txRef);
                        values.put("txRef", "");
                        // The amount and phone number are read from the form again, not from the
                        // fields set at click time.
                        values.put("amount", amountTil.getText().toString());
                        values.put("charged_fee", "");
                        values.put("phone_number", phoneTil.getText().toString());


                        // Adding to firebase
                        firebaseFirestore.collection("PaidUsers").document(uid)
                                .set(values).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // set replaces any existing PaidUsers document for this user, so a
                                // later payment overwrites the earlier record.
                                if(task.isSuccessful()){
                                    // Create One signal tag
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("registered", "true");
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Sends the registered=true tag for this device.
                                    OneSignal.sendTags(json);
                                    ToastHelper.successWithIcon(tap2paypdtnActivityGh.this, "Registration Fee received!", Toast.LENGTH_SHORT, true).show();

                                    //set session item as paid
                                    //send to dashboard
                                    session.markPaid();

                                    // The session is marked paid before MainActivity opens, and
                                    // finish removes this screen from the back stack, so going
                                    // back doesn't return to payment.
                                    startActivity(new Intent(tap2paypdtnActivityGh.this, MainActivity.class));
                                    finish();
                                } else {
                                    newHud.dismiss();
                                    String errorMessage = task.getException().getMessage();
                                    ToastHelper.errorWithIcon(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                }
                                // Runs for both outcomes, so the registration HUD is closed
                                // whatever the write result.
                                newHud.dismiss();
                            }
                        });
                    }
                } else{
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    ToastHelper.error(getApplicationContext(), "FAILED", Toast.LENGTH_LONG).show();
                }
            } else{
                // Whether or not the text mentions incorrect, the payment HUD is closed and the
                // raw response is shown as a long toast.
                if(s.toLowerCase().contains("incorrect")){
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                }else {
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                }
            }

        }

        @Override
        public void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled, clearing the same state so
            // the HUD doesn't stay on screen.
            verifyTask = null;
            if(progressHud != null && progressHud.isShowing()){
                progressHud.dismiss();
            }
        }
    }

    /**
     * Matches ten digits that begin 07 followed by 6, 7 or 8. For example, 0771234567 matches,
     * while 0751234567 and the nine-digit 077123456 don't.
     */
    public Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");



}
