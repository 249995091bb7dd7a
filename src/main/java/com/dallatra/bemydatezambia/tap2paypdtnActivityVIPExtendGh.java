/*
 * Lets a signed-in user pay for a VIP extension by Ghana mobile money, then moves the subscription
 * expiry forward in Firestore. onCreate loads the keys, fees and savings text from the
 * payments/constants document. A radio group picks one of four periods, which sets the amount and
 * a matching flag, and the save button validates the form and starts a Rave charge on the network
 * picked in the spinner. Both Rave callbacks start a VerifyPaymentTask, which posts the txRef to
 * the backend and, on a matching success reply, rewrites paid_timestamp and expiry_timestamp.
 * txRef, currency, paymentToken and the period flags are fields shared by all these steps.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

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
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import session.SessionManager;

/**
 * Implements the Rave Ghana mobile money callback so that charge results come back to this
 * activity, which passes itself as the callback when it builds the payment manager in the save
 * handler.
 */
public class tap2paypdtnActivityVIPExtendGh extends AppCompatActivity implements  GhanaMobileMoneyPaymentCallback{


    private static final String TAG = tap2paypdtnActivityVIPExtendGh.class.getSimpleName();
    public ProgressBar progressBar;
    public ScrollView scrollView;
    private EditText voucherTil;
    private EditText amountTil;
    private EditText phoneTil;
    public InternetConnectionHelper networkChecker;
    public Spinner networkSpinner;
    public KProgressHUD progressHud;
    public VerifyPaymentTask verifyTask;
    public ApiRequestProcessor apiClient;
    /**
     * After the constants load or any radio change, exactly one of these four flags is true; the
     * verify step reads them to choose how many days to add.
     */
    public Boolean daySelected = false;
    public Boolean weekSelected = false;
    public Boolean fortnightSelected = false;
    public Boolean monthSelected = false;
    public Map<String, String> params = new HashMap<>();
    public Boolean connected = false;
    private String mToken;
    public Calendar cal = Calendar.getInstance();
    public Map<String, String> requestParams = new HashMap<>();
    public Map<String, String> responseParams = new HashMap<>();
    private RadioGroup radioGroup;

    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioButton;
    public String dayFee;
    public String weekFee;
    public String fortnightFee;
    public String monthFee;
    public String weekSavings;
    public String fortnightSavings;
    public String monthSavings;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private SessionManager session;
    /**
     * Except for amount, phoneNumber and voucherNumber, which come from the form, these are filled
     * from the constants document; the keys configure the Rave charge and paymentToken goes with
     * the backend verify request.
     */
    public String paymentId,paymentToken,countryCode,currency,encryptionKey,publicKey, amount, email, phoneNumber, voucherNumber;
    public Button saveButton;
    private TextView phone_verification;
    public Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");
    private String network_username;
    /**
     * Extension length in milliseconds, set in the verify step from the selected period plus the
     * stored days_left.
     */
    public long extensionMillis;

    // payment vars
    public String lastVoucher;
    /**
     * Fresh random UUID for each charge attempt; it is sent to Rave and to the backend, and the
     * verify step looks for it in the backend reply.
     */
    public String txRef;

    public GhanaMobileMoneyPaymentManager paymentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_gh);
        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar setactionbar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        networkChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // This reading is only the starting value; the save handler checks connectivity again
        // before charging.
        connected = networkChecker.isConnected();
        InternetConnectionHelper ich = new InternetConnectionHelper(this);
        ich.showNoConnectionDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        
        saveButton = findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // Spinner entries come from gh_mobile_money_networks. The save handler rejects position 0
        // and maps positions 1, 2 and 3 to chargeMtn, chargeTigo and chargeVodafone.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.gh_mobile_money_networks,
                R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(0);
        networkSpinner.setEnabled(true);
        networkSpinner.setClickable(true);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Only position 3 shows the voucher field, because only that branch of the save
                // handler reads the voucher, requires it and passes it to chargeVodafone.
                if(position == 0){
                    voucherTil.setVisibility(View.GONE);
                }
                if(position == 3){
                    ToastHelper.makeInfoToast(getApplicationContext(),"Ensure you fill the Voucher",Toast.LENGTH_LONG).show();
                    voucherTil.setVisibility(View.VISIBLE);
                }
                if(position == 2){
                    voucherTil.setVisibility(View.GONE);
                }
                if(position == 1){
                    voucherTil.setVisibility(View.GONE);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                ToastHelper.makeInfoToast(getApplicationContext(),"Nothing",Toast.LENGTH_SHORT).show();

            }
        });

        //load amount and extend
        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);
        setactionbar.setDisplayShowCustomEnabled(true);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateandTime = dateFormat.format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Fees and keys load only for a signed-in user, and the save button is made visible only
        // after this load succeeds and finds the document.
        if (firebaseAuth.getCurrentUser() != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();
                    DocumentReference paymentReference = firebaseFirestore.collection("payments").document("constants");
                    paymentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if(task.isSuccessful()){
                                DocumentSnapshot document = task.getResult();
                                if(document.exists()){
                                    // String.valueOf turns a missing key into the text "null", not
                                    // a null reference, so an absent fee would show as "GHS null"
                                    // in the label.
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    countryCode = String.valueOf(document.getData().get("gh_country_code"));
                                    currency = String.valueOf(document.getData().get("gh_currency"));
                                    encryptionKey = String.valueOf(document.getData().get("ekey"));
                                    publicKey = String.valueOf(document.getData().get("pkey"));
                                    email = String.valueOf(document.getData().get("email"));
                                    dayFee = String.valueOf(document.getData().get("gh_day_vip_fee"));
                                    weekFee = String.valueOf(document.getData().get("gh_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(document.getData().get("gh_fortnight_vip_fee"));
                                    monthFee = String.valueOf(document.getData().get("gh_new_month_vip_fee"));
                                    weekSavings = String.valueOf(document.getData().get("gh_save_week"));
                                    fortnightSavings = String.valueOf(document.getData().get("gh_save_fortnight"));
                                    monthSavings = String.valueOf(document.getData().get("gh_save_month"));
                                    // Preselects the one-day plan, so a user who never touches the
                                    // radios pays dayFee and gets a one-day extension.
                                    phone_verification.setText("Service Charge + \n 1 day Subscription of GHS "+dayFee);
                                    amountTil.setText("" + dayFee);
                                    daySelected = true;
                                    weekSelected = false;
                                    monthSelected = false;
                                    fortnightSelected = false;
                                    saveButton.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    });
        }
        // Each case writes the label, copies the period's fee into the amount field and sets the
        // flags. The charge later reads the amount field's text, not the fee fields.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of GHS "+dayFee);
                        amountTil.setText("" + dayFee);
                        daySelected = true;
                        weekSelected = false;
                        fortnightSelected = false;
                        monthSelected = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of GHS "+ weekFee +" \n" + weekSavings);
                        amountTil.setText("" + weekFee);
                        daySelected = false;
                        weekSelected = true;
                        monthSelected = false;
                        fortnightSelected = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of GHS "+ fortnightFee+ "\n " + fortnightSavings);
                        amountTil.setText("" + fortnightFee);
                        daySelected = false;
                        weekSelected = false;
                        fortnightSelected = true;
                        monthSelected = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of GHS "+ monthFee +"\n " + monthSavings);
                        amountTil.setText("" + monthFee);
                        daySelected = false;
                        weekSelected = false;
                        monthSelected = true;
                        fortnightSelected = false;
                        break;
                    default :
                        break;
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs, and focusView ends on the last failing field in the order
                // network, voucher, amount, phone. For example, an empty amount and an empty phone
                // both get errors, and focus goes to the phone field.
                View focusView = null;
                boolean cancel = false;
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                lastVoucher = "";

                // validation
                if(networkSpinner.getSelectedItemPosition() == 0){
                    focusView = amountTil;
                    cancel = true;
                    ToastHelper.makeInfoToast(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                }
                // The voucher is read and required only for spinner position 3; for other
                // positions voucherNumber keeps its earlier value.
                if(networkSpinner.getSelectedItemPosition() == 3){
                    voucherNumber = voucherTil.getText().toString();
                    if (TextUtils.isEmpty(voucherNumber)) {
                        voucherTil.setError(getString(R.string.error_field_required));
                        focusView = voucherTil;
                        cancel = true;
                    }
                }

                // Check for an amount
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // Check for a phone number
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                } 

                if (cancel) {
                    // There was an error; focus the last checked form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner and start the mobile money charge.
                    connected = networkChecker.isConnected();
                    // Checks connectivity again at click time, since the value read in onCreate
                    // can be out of date.
                    if(!connected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        // A HUD the user cannot cancel covers the screen while the user approves
                        // the charge on the phone. It is dismissed in onPostExecute, onCancelled
                        // or onDestroy.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // A new reference for every click keeps each charge apart, so a backend
                        // reply about an earlier attempt will not contain this txRef.
                        txRef = UUID.randomUUID().toString();
                        // The amount text must parse as a decimal number, e.g. "25" becomes 25.0;
                        // otherwise parseDouble throws NumberFormatException. onStagingEnv(false)
                        // sends the charge to the live environment.
                        RaveNonUIManager raveNonUIManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Trade Co")
                                .setNarration("Acmetrade")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();
                        // The manager takes the Rave configuration and this activity as its
                        // callback. Exactly one charge method below runs, picked by spinner
                        // position, because validation has already rejected position 0.
                        paymentManager = new GhanaMobileMoneyPaymentManager(raveNonUIManager, tap2paypdtnActivityVIPExtendGh.this);
                        if(networkSpinner.getSelectedItemPosition() == 1){
                            paymentManager.chargeMtn();
                        }
                        if(networkSpinner.getSelectedItemPosition() == 2){
                            paymentManager.chargeTigo();
                        }
                        if(networkSpinner.getSelectedItemPosition() == 3){
                            paymentManager.chargeVodafone(voucherNumber);
                        }
                    }
                }

            }
        });
    }


    // verifies the transaction with the backend and extends the VIP subscription
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        /**
         * JSON body holding txRef and currency, built by onSuccessful or onError.
         */
        public JSONObject payload;

        public VerifyPaymentTask(JSONObject p) {
            payload = p;
        }

        @Override
        public String doInBackground(Void... params) {

            // Runs off the main thread and posts the payload to the gh_verify path with
            // paymentToken. The string that postRequest returns is what onPostExecute parses.
            return apiClient.postRequest(payload, "acme_trade/gh_verify", paymentToken);
        }

        @Override
        public void onPostExecute(final String success) {
            // Clears the task field so that the next callback can start a new task.
            verifyTask = null;
            Toast toast;
            Log.d("PASSX", success);

            // The reply is lowercased before matching. This still finds txRef because
            // UUID.toString always produces lowercase hex. The extension path runs only when the
            // reply contains both this txRef and "success".
            if (success.toLowerCase().contains(txRef)) {
                if(success.toLowerCase().contains("success")){
                    ToastHelper.makeSuccessToast(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    if(firebaseAuth.getCurrentUser() != null) {
                        String user_id = firebaseAuth.getCurrentUser().getUid();
                        if(progressHud != null && progressHud.isShowing()) {
                            progressHud.dismiss();
                        }
                        KProgressHUD extendHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Extending VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // The first write stamps paid_timestamp with the server's clock. As a
                        // Firestore update, it fails if the user has no VIPPaidSubscribers
                        // document.
                        Map<String, Object> vipPaidData = new HashMap<>();
                        vipPaidData.put("user_id", user_id);
                        vipPaidData.put("paid_timestamp", FieldValue.serverTimestamp());
                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(vipPaidData)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            // Reads the document back, because the server
                                            // timestamp's real value is known only after the write
                                            // has completed.
                                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get()
                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if(task.isSuccessful()){
                                                                DocumentSnapshot document = task.getResult();
                                                                if(document.exists()){
                                                                    Date expiryDate = document.getTimestamp("paid_timestamp").toDate();
                                                                    long expiryTimestamp = expiryDate.getTime();
                                                                    // days_left is read as a Long and turned into
                                                                    // milliseconds; for example, 3 days gives 3 ×
                                                                    // 86,400,000 = 259,200,000 ms.
                                                                    long extraDays = (Long) document.getData().get("days_left") * 24 * 60 * 60 * 1000L;
                                                                    long extensionTimestamp;
                                                                    // Adds the selected period to the carried-over days.
                                                                    // For example, week selected with days_left 3 gives
                                                                    // (7 + 3) × 86,400,000 = 864,000,000 ms after
                                                                    // paid_timestamp.
                                                                    if (monthSelected) {
                                                                        extensionTimestamp = 30 * 24 * 60 * 60 * 1000L + extraDays;
                                                                        extensionMillis = extensionTimestamp;
                                                                    }
                                                                    if (weekSelected) {
                                                                        extensionTimestamp = 7 * 24 * 60 * 60 * 1000L + extraDays;
                                                                        extensionMillis = extensionTimestamp;
                                                                    }
                                                                    if (fortnightSelected) {
                                                                        extensionTimestamp = 14 * 24 * 60 * 60 * 1000L + extraDays;
                                                                        extensionMillis = extensionTimestamp;
                                                                    }
                                                                    if (daySelected) {
                                                                        extensionTimestamp = 1 * 24 * 60 * 60 * 1000L + extraDays;
                                                                        extensionMillis = extensionTimestamp;
                                                                    }
                                                                    Map<String, Object> vipPaidData = new HashMap<>();
                                                                    // expiry_timestamp is stored as a plain
                                                                    // epoch-milliseconds number, not as a Firestore
                                                                    // Timestamp like paid_timestamp.
                                                                    vipPaidData.put("expiry_timestamp", (expiryTimestamp + extensionMillis));
                                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(vipPaidData)
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){
                                                                                        ToastHelper.makeSuccessToastWithFlag(tap2paypdtnActivityVIPExtendGh.this,
                                                                                                "VIP Subscription extended successfully!",
                                                                                                Toast.LENGTH_SHORT, true).show();
                                                                                        // CLEAR_TOP brings back an existing MainActivity and
                                                                                        // removes the activities above it. finish() then
                                                                                        // closes this screen.
                                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendGh.this, MainActivity.class);
                                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                        extendHud.dismiss();
                                                                                    } else {
                                                                                        extendHud.dismiss();
                                                                                        String errorMessage = task.getException().getMessage();
                                                                                        ToastHelper.makeErrorToastWithFlag(getApplicationContext(),
                                                                                                "Error: " + errorMessage,
                                                                                                Toast.LENGTH_LONG, true).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            } else {
                                                                String errorMessage = task.getException().getMessage();
                                                                ToastHelper.makeErrorToastWithFlag(getApplicationContext(),
                                                                        "Error: " + errorMessage,
                                                                        Toast.LENGTH_LONG, true).show();
                                                                extendHud.dismiss();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            extendHud.dismiss();
                                            String errorMessage = task.getException().getMessage();
                                            ToastHelper.makeErrorToastWithFlag(getApplicationContext(),
                                                    "Error: " + errorMessage,
                                                    Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });
                    }
                } else {
                    // The reply names this txRef but lacks "success", so the charge is reported as
                    // failed and no Firestore write happens.
                    toast = ToastHelper.makeFailedToast(getApplicationContext(), "FAILED", Toast.LENGTH_LONG);
                    if(progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    toast.show();
                }
            } else {
                // Both branches show the raw backend reply as the toast text and dismiss the
                // charge HUD.
                if (success.toLowerCase().contains("incorrect")) {
                    toast = Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG);
                    if(progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                     } else {
                    toast = Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG);
                    if(progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                     }
                toast.show();
            }


        }

        @Override
        public void onCancelled() {
            // Dismisses the charge HUD when the task is cancelled, since onPostExecute will not
            // run.
            verifyTask = null;
            if(progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Closes this activity when the toolbar's up arrow is pressed.
        if (item.getItemId() == android.R.id.home)
        {

            finish();
            return true;
        }



        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the HUD before destruction so that the dialog is not left on a destroyed
     * activity's window.
     */
    @Override public void onDestroy() {
        if (progressHud!= null && progressHud.isShowing()) progressHud.dismiss();
        progressHud = null;
        super.onDestroy();
    }

    // ghana mobile money callbacks
    /**
     * Override this method to know when the mobile money merchant has sent a request to your user
     * to authorize the payment
     */
    @Override
    public void showAuthenticationWebPage(@Nullable String url) {
        // Only logs the URL; no web page is opened.
        Log.d("AUTHENTICATION MESSAGE", url);
    }

    /**
     * Override this method to know when you should show a progress indicator.
     */
    @Override
    public void showProgressIndicator(boolean active) {
        // Only logs; the HUD shown in the save handler is the only progress indicator.
        Log.d("SHOW MESSAGE", "showing ");
    }

    /**
     * This method will contain the response message from rave showing a successful payment
     * @param message The message from rave showing the response was a success
     */
    @Override
    public void onSuccessful(@NonNull String message) {
        // Rave's success message is only logged; the backend verify call on txRef and the loaded
        // currency decides whether the VIP is extended.
        Log.d("VERIFICATION MESSAGE", message);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("txRef", txRef);
            jsonRequest.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(jsonRequest);
        verifyTask.execute((Void) null);

    }

    /**
     * This method will contain the error message returned from rave.
     * @param message   The response message that explains what error occurred.
     */
    @Override
    public void onError(@NonNull String message, @Nullable String transactionReference) {
        // Runs the same backend verification as onSuccessful, but with currency fixed to "GHS".
        // The user sees whatever the backend reply says, not Rave's error message.
        Log.d("ERROR MESSAGE", message);
        JSONObject failedRequest = new JSONObject();
        try {
            failedRequest.put("txRef", txRef);
            failedRequest.put("currency", "GHS");
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(failedRequest);
        verifyTask.execute((Void) null);

    }
}
