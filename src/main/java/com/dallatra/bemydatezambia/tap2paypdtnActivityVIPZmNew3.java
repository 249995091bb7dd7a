/*
 * Lets a signed-in user buy a VIP subscription by mobile-money payment. On creation it shows a
 * blocking spinner and reads fees and a payment token from the Firestore document
 * payments/constants. It then preselects the one-day plan and reveals the pay button; the radio
 * buttons switch the shown fee and four plan flags, and a spinner sets the provider id. Pressing
 * pay validates the amount, provider and phone number, builds a JSON request with a fresh random
 * reference id, and runs SubscriptionPaymentTask, which posts it off the UI thread. When the reply
 * echoes that reference with a success status, a subscriber record keyed by the user's uid is
 * written to VIPPaidSubscribers, and the app process is restarted into MainActivity after six
 * seconds.
 */
package com.dallatra.bemydatezambia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityVIPZmNew3 extends AppCompatActivity {


    private String mtn_username;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public String paymentId;

    /**
     * Token read from the constants document in onCreate and passed with every payment request; it
     * stays null until that read succeeds.
     */
    public String paymentToken;




    // UI references.
    private EditText phoneTil;
    private EditText amountTil;
    private StorageReference storageReference;

    /**
     * Random UUID text made on each pay press that reaches the send step; the reply handler checks
     * replies against whatever value this holds when the reply arrives.
     */
    public String transactionRefId;

    public Spinner networkSpinner;

    public Button saveButton;
    /**
     * Holds the number as typed until the send step rewrites its leading 0 into international form
     * for the request body.
     */
    public String phoneNumber;

    /**
     * Fee and savings texts are copied with String.valueOf from the constants document, so a
     * missing key becomes the text "null" rather than a null reference; they fill the plan
     * description and the amount field.
     */
    public String dayFee;
    public String weekFee;
    public String fortnightFee;
    public String monthFee;
    public String weekSavings;
    public String monthSavings;
    public String fortnightSavings;



    public String memo;
    public String amount;
    /**
     * The HUD currently on screen: the price-loading HUD from onCreate, then a payment-wait HUD on
     * each press; the reply handler, onCancelled and onDestroy dismiss it.
     */
    public KProgressHUD progressDialog;

    /**
     * Set when a request starts and cleared to null when it finishes or is cancelled.
     */
    public SubscriptionPaymentTask paymentRequestTask = null;

    private SessionManager session;

    public ProgressBar progressBar;
    /**
     * Chosen network id; the literal string "null", not a null reference, means no network is
     * chosen, and the pay handler refuses to send while it holds that value.
     */
    public String providerId;
    public ScrollView scrollView;
    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioFortnight, radioMonth, radioButton;
    private TextView phone_verification,payment_instructions;

    /**
     * After the prices load or any radio change exactly one of these four flags is true; the
     * success handler reads them to pick the days_left and expiry_timestamp values it writes.
     */
    public Boolean dailyPlanSelected = false;
    public Boolean weeklyPlanSelected = false;
    public Boolean fortnightPlanSelected = false;
    public Boolean monthlyPlanSelected = false;
    private String mToken;

    /**
     * Accepts exactly ten digits starting with 0 and a non-zero second digit: "0971234567" passes,
     * while "0071234567" and "971234567" fail. Passing it guarantees the leading 0 that the send
     * step rewrites.
     */
    public Pattern mobileNumberPattern =
            Pattern.compile("^0[1-9]\\d{8}$");
    /**
     * Used again on each pay press, so connectivity is checked at send time and not only at
     * startup.
     */
    public InternetConnectionHelper networkChecker;

    public Map<String, String> subscriptionParams = new HashMap<String, String>();
    private static final String TAG = "tap2paypdtnActivityVIPZmNew3";
    public ApiRequestProcessor apiClient;
    public Boolean internetAvailable = false;
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> pendingParams = new HashMap<String, String>();
    public Map<String, String> responseCache = new HashMap<String, String>();
    public Pattern prefix076To078Pattern = Pattern.compile("^07[6-8]\\d{7}$");
    public Pattern prefix011Pattern = Pattern.compile("^011\\d{7}$");
    public Pattern prefix070To072Or079Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    public Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    public Pattern prefix075Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    public Pattern prefix076Pattern = Pattern.compile("^076[8||9]\\d{6}$");


    /**
     * Returns the given instance's phone field; the listeners and the inner task reach the private
     * views and Firebase handles through these static accessors.
     */
    public static EditText getPhoneField(tap2paypdtnActivityVIPZmNew3 instance) {
        return instance.phoneTil;
    }
    public static TextView getPhoneVerificationView(tap2paypdtnActivityVIPZmNew3 instance) {
        return instance.phone_verification;
    }
    public static EditText getAmountField(tap2paypdtnActivityVIPZmNew3 instance) {
        return instance.amountTil;
    }
    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPZmNew3 instance) {
        return instance.firebaseAuth;
    }
    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPZmNew3 instance) {
        return instance.firebaseFirestore;
    }

    /**
     * Wires the whole screen at once, while prices arrive later from an asynchronous Firestore
     * read, so the fee texts and the pay button's visibility depend on that read finishing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the soft keyboard closed when the screen opens, so the instructions dialog shows
        // unobstructed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new InternetConnectionHelper(tap2paypdtnActivityVIPZmNew3.this);
        apiClient = new ApiRequestProcessor(tap2paypdtnActivityVIPZmNew3.this);
        internetAvailable = networkChecker.isConnected();
        // Blocking, non-cancellable HUD that stays up until the constants read completes or is
        // skipped for want of a signed-in user; both branches below dismiss it.
        progressDialog =
        KProgressHUD.create(tap2paypdtnActivityVIPZmNew3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();
        InternetConnectionHelper internetHelper = new InternetConnectionHelper(tap2paypdtnActivityVIPZmNew3.this);
        internetHelper.showNoConnectionDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        saveButton = (Button) findViewById(R.id.btnSave);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        payment_instructions = (TextView) findViewById(R.id.payment_instructions);
        // Underlines the whole instruction text so it reads as a link; tapping it reopens the
        // instructions dialog built below.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.zm_mobile_money_networks3, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        // Starts with no network chosen, matching spinner position 0.
        providerId = "null";
        networkSpinner.setSelection(0);
        // Spinner positions 1, 2 and 3 each select one network id, and position 0 or an empty
        // selection restores "null"; any other position leaves the previous id unchanged.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0){    providerId = "null";};
                if (i == 1){    providerId = "airtel_zm";};
                if (i == 2){    providerId = "mtn_zm";};
                if (i == 3){    providerId = "zamtel_zm";};
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                providerId = "null";
            }
        });
        //radio group
        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        // set custom layout
        actionBar.setDisplayShowCustomEnabled(true);
        // Built once and reused: it is shown when the screen opens and again on each tap of the
        // underlined text, and its positive button moves focus to the phone field before closing.
        FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, final Dialog dialog) {
                        getPhoneField(tap2paypdtnActivityVIPZmNew3.this).requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        alertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.show();
            }
        });

        //Get Todays Date
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        final String strDate = formatter.format(today.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Prices load only for a signed-in user; with no user the HUD is dismissed at once and the
        // pay button's visibility is not changed here.
        if (firebaseAuth.getCurrentUser() != null){
            final String userID =firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // On a failed read or a missing document the fee fields stay null, but the HUD
                    // is still dismissed below.
                    if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()){

                                paymentId = String.valueOf(document.getData().get("payment_id"));
                                paymentToken = String.valueOf(document.getData().get("payment_token"));
                                dayFee = String.valueOf(document.getData().get("zm_day_vip_fee"));
                                weekFee = String.valueOf(document.getData().get("zm_new_week_vip_fee"));
                                fortnightFee = String.valueOf(document.getData().get("zm_fortnight_vip_fee"));
                                monthFee = String.valueOf(document.getData().get("zm_new_month_vip_fee"));

                                weekSavings = String.valueOf(document.getData().get("zm_save_week"));
                                fortnightSavings = String.valueOf(document.getData().get("zm_save_fortnight"));
                                monthSavings = String.valueOf(document.getData().get("zm_save_month"));

                                // Once prices arrive the daily plan becomes the default: its fee
                                // fills the amount field and its flag is the only one set; the
                                // radio buttons' checked state is not touched here.
                                getPhoneVerificationView(tap2paypdtnActivityVIPZmNew3.this).setText("Service Charge + \n 1 day Subscription of ZMW Kwacha "+dayFee);
                                getAmountField(tap2paypdtnActivityVIPZmNew3.this).setText(dayFee);

                                dailyPlanSelected = true;
                                weeklyPlanSelected = false;
                                monthlyPlanSelected = false;
                                fortnightPlanSelected = false;
                                saveButton.setVisibility(View.VISIBLE);
                            }
                    }
                    // Runs for every outcome of the read, so the loading HUD does not outlive it.
                    progressDialog.dismiss();
                }
            });

        } else {
            progressDialog.dismiss();
        }
        // Each plan button writes its description, copies its fee into the amount field and sets
        // only its own flag; the day counts 1, 7, 14 and 30 in these texts match the days_left
        // values written on success. Any other id matches no case and changes nothing.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // find which radio button is selected
                switch (checkedId) {
                    case R.id.radiofortnight:
                        getPhoneVerificationView(tap2paypdtnActivityVIPZmNew3.this).setText("Service Charge + \n "+14 +" days Subscription of ZMW Kwacha "+fortnightFee + "\n "+fortnightSavings);
                        getAmountField(tap2paypdtnActivityVIPZmNew3.this).setText(fortnightFee);
                        dailyPlanSelected = false;
                        weeklyPlanSelected = false;
                        monthlyPlanSelected = false;
                        fortnightPlanSelected = true;
                        break;
                    case R.id.radioDay:
                        getPhoneVerificationView(tap2paypdtnActivityVIPZmNew3.this).setText("Service Charge + \n "+1 +" day Subscription of ZMW Kwacha "+dayFee);
                        getAmountField(tap2paypdtnActivityVIPZmNew3.this).setText(dayFee);
                        dailyPlanSelected = true;
                        weeklyPlanSelected = false;
                        monthlyPlanSelected = false;
                        fortnightPlanSelected = false;

                        break;
                    case R.id.radioWeek:
                        getPhoneVerificationView(tap2paypdtnActivityVIPZmNew3.this).setText("Service Charge + \n "+7 +" days Subscription of ZMW Kwacha "+weekFee+ "\n "+weekSavings);
                        getAmountField(tap2paypdtnActivityVIPZmNew3.this).setText(weekFee);
                        dailyPlanSelected = false;
                        weeklyPlanSelected = true;
                        monthlyPlanSelected = false;
                        fortnightPlanSelected = false;

                        break;
                    case R.id.radioMonth:
                        getPhoneVerificationView(tap2paypdtnActivityVIPZmNew3.this).setText("Service Charge + \n "+30 +" days Subscription of ZMW Kwacha "+monthFee+ "\n "+monthSavings);
                        getAmountField(tap2paypdtnActivityVIPZmNew3.this).setText(monthFee);
                        dailyPlanSelected = false;
                        weeklyPlanSelected = false;
                        monthlyPlanSelected = true;
                        fortnightPlanSelected = false;

                        break;

                }
            }
        });

        // Every check runs in turn and each failure sets cancel, so several errors can show at
        // once; the focus target is the last failing field. For example, an empty amount together
        // with a bad phone number leaves focus on the phone field.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                boolean cancel = false;
                // The amount sent is whatever the field holds: the plan selection fills it, but
                // the user can still edit it.
                amount = getAmountField(tap2paypdtnActivityVIPZmNew3.this).getText().toString();
                phoneNumber = getPhoneField(tap2paypdtnActivityVIPZmNew3.this).getText().toString();
                memo = "";
                hideKeyboard(tap2paypdtnActivityVIPZmNew3.this);

                if (TextUtils.isEmpty(amount)){
                    getAmountField(tap2paypdtnActivityVIPZmNew3.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountField(tap2paypdtnActivityVIPZmNew3.this);
                    cancel = true;
                }

                // A missing network only raises a toast and gives no field to focus.
                if (providerId.equalsIgnoreCase("null")){
                    ToastHelper.normal(tap2paypdtnActivityVIPZmNew3.this.getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                // An empty number also fails the pattern below, so this error text is then
                // replaced by the validity message.
                if (TextUtils.isEmpty(phoneNumber)){
                    getPhoneField(tap2paypdtnActivityVIPZmNew3.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneField(tap2paypdtnActivityVIPZmNew3.this);
                    cancel = true;
                }
                Matcher phoneLenValidation = mobileNumberPattern.matcher(getPhoneField(tap2paypdtnActivityVIPZmNew3.this).getText().toString());
                if (!phoneLenValidation.matches()){
                    getPhoneField(tap2paypdtnActivityVIPZmNew3.this).setError("Enter a valid Mobile money number");
                    focusView = getPhoneField(tap2paypdtnActivityVIPZmNew3.this);
                    cancel = true;

                }

                if (cancel) {
                    // There was an error; don't send the payment request and focus the
                    // form field with an error, if any.
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {

                    // Connectivity is checked again just before sending; with no connection an
                    // alert is shown and nothing is sent.
                    internetAvailable = networkChecker.isConnected();
                    if (!internetAvailable){
                        tap2paypdtnActivityVIPZmNew3.this.apiClient.
                                showAlert("Internet Connection", "Internet is Required!");

                        return;
                    }

                    JSONObject myData = new JSONObject();
                    try {
                        // A fresh reference for each attempt lets the reply handler tell this
                        // request's reply from others.
                        UUID refUUID = UUID.randomUUID();
                        transactionRefId = String.valueOf(refUUID);
                        myData.put("ref_id", transactionRefId);
                        myData.put("provider_id", providerId);
                        // Validation has already guaranteed the leading 0, so partyId is always
                        // set; replaceFirst swaps only the first 0, so "0971234567" becomes
                        // "260971234567".
                        if (phoneNumber.startsWith("0")) {
                            phoneNumber = phoneNumber.replaceFirst("(0)", "260");
                            myData.put("partyId", phoneNumber);
                        }
                        myData.put("currency", "ZMW");
                        myData.put("amount", amount);
                        myData.put("payerMessage", "Acmepay");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Non-cancellable, so the user cannot leave the wait until the reply handler
                    // or onCancelled dismisses it.
                    progressDialog =
                   KProgressHUD.create(tap2paypdtnActivityVIPZmNew3.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(.5f)
                            .show();
                    // An AsyncTask instance can run only once, so each press creates a new task
                    // around its own request body.
                    paymentRequestTask = new SubscriptionPaymentTask(myData);
                    paymentRequestTask.execute((Void) null);
                }


            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; if no view has focus,
     * nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }




    /**
     * Dismisses a still-showing HUD so it is not left attached to the window of a finishing
     * activity.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        progressDialog = null;
        super.onDestroy();
    }
    /**
     * Posts one payment request on a background thread and handles the reply on the UI thread; as
     * an inner class it reads and writes the activity's fields directly, including
     * transactionRefId, progressDialog and the plan flags.
     */
    public class SubscriptionPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject requestBody;

        public SubscriptionPaymentTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public String doInBackground(Void... params) {
            // The token loaded from the constants document goes with the body; the returned text
            // is handed unchanged to onPostExecute.
            return apiClient.postRequest(requestBody,"dusupay_zmpdtn",paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {

            paymentRequestTask = null;
            String status_code;
            String responseValue;
            String refId;
            String msg;
            // The reply is lowercased before searching because UUID text is lowercase hex, so the
            // reference still matches if the server echoes it in uppercase. Replies that lack the
            // reference go to the text-based error branch at the end.
            if (response.toLowerCase().contains(transactionRefId)) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    status_code = jsonObj.getString("status_code");
                    msg = jsonObj.getString("message");
                    refId = jsonObj.getString("ref_id");
                    responseValue =  jsonObj.getString("response");
                    // Success needs status_code "100" and response "success", both compared
                    // ignoring case; a failing reply whose ref_id equals this attempt's reference
                    // shows the server message as warnings instead.
                    if (status_code.equalsIgnoreCase("100") && responseValue.equalsIgnoreCase("success")){
                            if (response.toLowerCase().contains("success")){

                                // Two long toasts queue back to back, keeping the server message
                                // on screen for twice one toast's duration.
                                for (int i = 0; i<2; i++){
                                    ToastHelper.success(getApplicationContext(), ""+msg, Toast.LENGTH_LONG, true).show();
                                }



                                // The record is keyed by the current user's uid, so each
                                // successful payment writes to the same document for that user.
                                if (getFirebaseAuth(tap2paypdtnActivityVIPZmNew3.this).getCurrentUser() != null){
                                    String userID = getFirebaseAuth(tap2paypdtnActivityVIPZmNew3.this).getCurrentUser().getUid();



                                    // The payment-wait HUD is swapped for a processing HUD that
                                    // stays until the Firestore write finishes.
                                    if (progressDialog != null) progressDialog.dismiss();


                                    //UPLOAD USER DATA TO FIREBASE.


                                   final KProgressHUD finalP = KProgressHUD.create(tap2paypdtnActivityVIPZmNew3.this)
                                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                            .setLabel("Processing ... ")
                                            .setCancellable(false)
                                            .setAnimationSpeed(1)
                                            .setDimAmount(.5f)
                                            .show();

                                    // FieldValue.serverTimestamp has Firestore fill paid_timestamp
                                    // and last_login with server time at write. Amount and phone
                                    // are read again from the fields, so the phone is stored as
                                    // typed with its leading 0, not in the rewritten form sent in
                                    // the request.
                                    Map<String, Object> user = new HashMap<>();
                                    user.put("user_id", userID);
                                    user.put("paid_timestamp", FieldValue.serverTimestamp());
                                    user.put("transaction_type", "ZMW");
                                    user.put("transaction_id", transactionRefId);
                                    user.put("txRef", "");
                                    user.put("amount", getAmountField(tap2paypdtnActivityVIPZmNew3.this).getText().toString());
                                    user.put("charged_fee","");
                                    user.put("phone_number", getPhoneField(tap2paypdtnActivityVIPZmNew3.this).getText().toString());
                                    user.put("status","active");
                                    user.put("diff_timestamp", "");
                                    user.put("last_login", FieldValue.serverTimestamp());

                                    // Since exactly one flag is true, exactly one pair is written;
                                    // for example, the weekly plan stores expiry_timestamp 2 and
                                    // days_left 7.
                                    if (monthlyPlanSelected){     user.put("expiry_timestamp", 1); user.put("days_left", 30);};
                                    if (weeklyPlanSelected){    user.put("expiry_timestamp", 2); user.put("days_left", 7);};
                                    if (fortnightPlanSelected){user.put("expiry_timestamp", 3); user.put("days_left", 14);};
                                    if (dailyPlanSelected){user.put("expiry_timestamp", 4); user.put("days_left", 1);};

                                    // set() without merge options replaces any existing document
                                    // for this uid rather than merging into it.
                                    getFirebaseFirestore(tap2paypdtnActivityVIPZmNew3.this).collection("VIPPaidSubscribers").document(userID)
                                            .set(user)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // On success the toast shows first; after 6000 ms
                                                            // the HUD closes and ProcessPhoenix restarts the app
                                                            // process, opening MainActivity in the new process.
                                                            if (task.isSuccessful()) {
                                                                //start MainActivity
                                                                ToastHelper.success(tap2paypdtnActivityVIPZmNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                                                new Handler().postDelayed(new Runnable(){
                                                                    public void run(){
                                                                        finalP.dismiss();
                                                                        Intent logout = new   Intent(tap2paypdtnActivityVIPZmNew3.this, MainActivity.class);
                                                                        ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPZmNew3.this, logout);
                                                                    }
                                                                }, 6000);
                                                            } else {
                                                                        // On a failed write the processing HUD closes and
                                                                        // the exception message is shown; the user stays on
                                                                        // this screen.
                                                                        finalP.dismiss();
                                                                String message = task.getException().getMessage();
                                                                ToastHelper.error(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                                            }
                                                        }
                                                    });


                                }


                            }
                            else{

                                // Reached only when the outer success test passed but the raw text
                                // lacks "success" in lowercase form.
                                ToastHelper.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                                if (progressDialog != null) progressDialog.dismiss();
                            }


                    }
                    else if (refId.equalsIgnoreCase(""+transactionRefId)){
                        //return error message
                        for (int i = 0; i<3; i++){
                            // Three long toasts queue, keeping the server's failure message up for
                            // three toast durations before the HUD closes.
                            ToastHelper.warning(getApplicationContext(), ""+msg, Toast.LENGTH_LONG, true).show();
                        }
                        if (progressDialog != null) progressDialog.dismiss();

                    }



                } catch (JSONException e) {
                    // getString throws when a key is absent, so a reply that contains the
                    // reference but lacks any of the four keys lands here; the HUD closes and the
                    // parser message is shown.
                    e.printStackTrace();
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastHelper.error(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
            else {

                // Replies without this attempt's reference are sorted by their text: one
                // containing "incorrect" gets code A909, and anything else gets X909; both close
                // the HUD.
                if (response.toLowerCase().contains("incorrect")){
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastHelper.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();
                }
                else {
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastHelper.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
                }

            }

        }



        @Override
        public void onCancelled() {
            // Clears the task reference and closes the payment-wait HUD, as a finished reply
            // would.
            paymentRequestTask = null;
            if (progressDialog != null) progressDialog.dismiss();

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button was enabled as an up arrow in onCreate; it closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
