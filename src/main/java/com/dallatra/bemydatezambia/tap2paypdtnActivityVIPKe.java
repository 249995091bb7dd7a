/*
 * Runs a KES mobile-money VIP subscription checkout. It loads fees and payment settings from the
 * Firestore document payments/constants, lets the user pick a day, week, fortnight or month plan,
 * and starts an Mpesa charge through the Rave non-UI manager. The charge outcome arrives through
 * the MpesaPaymentCallback methods, and each of them starts a VerifyPaymentTask that posts the
 * transaction reference to the server. If the server's reply names that reference and reports
 * success, a subscriber document is written under the user's uid and the app process restarts into
 * MainActivity. The fee strings, plan flags, transactionRef and the two progress dialogs are
 * shared across these callbacks, and the charge depends on settings that exist only after the
 * constants read completes.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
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
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The activity is both the checkout screen and the MpesaPaymentCallback handed to
 * MpesaPaymentManager, so payment results come back to its own onSuccessful, onError and
 * showProgressIndicator.
 */
public class tap2paypdtnActivityVIPKe extends AppCompatActivity implements MpesaPaymentCallback {


    private static final String TAG = "tap2paypdtnActivityVIPKe";
    /**
     * The settings and fee texts are filled only in onCreate's Firestore callback, and each goes
     * through String.valueOf, so a field absent from the document becomes the text "null" rather
     * than a Java null. amount, phoneNumber and transactionRef are captured when Save is clicked.
     */
    public String publicKey, encryptionKey, email, paymentId, paymentToken, countryCode, currency, dayFee,weekFee, fortnightFee, monthFee, weekSave, fortnightSave,
            monthSave, phoneNumber, amount, transactionRef;
    /**
     * Each radio case and the initial load set one of these true and the rest false, so at most
     * one is ever true. onPostExecute reads them to choose the plan code and day count for the
     * subscriber record.
     */
    public Boolean  isDayPlan =false, isWeekPlan = false, isFortnightPlan = false, isMonthPlan = false;
    private SessionManager session;
    private String mToken;
    public Boolean  hasInternet = false;
    public ProgressBar progressBar;
    public ScrollView scrollView;

    /**
     * Holds the verification task currently running. onPostExecute and onCancelled clear it.
     */
    public VerifyPaymentTask verifyTask;

    public Spinner networkSpinner;

    public String pendingError;

    private FirebaseAuth firebaseAuth;

    private FirebaseFirestore firebaseFirestore;
    public ApiRequestProcessor dialogHelper;
    public Calendar calendar = Calendar.getInstance();

    /**
     * loadingDialog spans the time from the charge until verification answers. subscribingDialog
     * spans the Firestore write that follows a successful verification.
     */
    public KProgressHUD loadingDialog;

    public KProgressHUD subscribingDialog;



    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private RadioButton radioDay;
    private RadioButton radioWeek;

    private RadioButton  radioFortnight;
    private RadioButton radioMonth;

    private StorageReference storageReference;



    private EditText amountTil;
    private EditText voucherTil;
    public MpesaPaymentManager mpesaManager;

    public Button saveButton;
    public Map<String, String> pendingDetails = new HashMap<>(), extras = new HashMap<>(),
            pendingValues = new HashMap<>();

    private EditText phoneTil;

    private String network_username;
    public InternetConnectionHelper connectionHelper;

    private TextView phone_verification;

    public Pattern safaricomPattern = Pattern.compile("^07[6-8]\\d{7}$");

    /**
     * Each pattern used in validation accepts exactly ten digits beginning with 0. For example,
     * 011 plus seven digits passes, and so does 074, then one of 0,1,2,3,5,6,8, then six digits,
     * as in 0741234567.
     */
    public Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
    public Pattern safaricomPrefixPattern = Pattern.compile("^07[0129]\\d{7}$");
    public Pattern airtelPrefixPattern = Pattern.compile("^074[0123568]\\d{6}$");
    public Pattern equitelPrefixPattern = Pattern.compile("^075[789]\\d{6}$");
    public Pattern faidiPrefixPattern = Pattern.compile("^076[89]\\d{6}$");



    /**
     * Static accessors take the activity explicitly. The anonymous listeners and VerifyPaymentTask
     * reach the form views and Firebase handles through them.
     */
    public static EditText getVoucherTil(tap2paypdtnActivityVIPKe tap2payActivity) {
        return tap2payActivity.voucherTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityVIPKe tap2paypdtnActivityVIPKe) {
        return tap2paypdtnActivityVIPKe.phone_verification;
    }


    public static EditText getAmountTil(tap2paypdtnActivityVIPKe tap2payActivity) {
        return tap2payActivity.amountTil;
    }

    public static EditText getPhoneTil(tap2paypdtnActivityVIPKe tap2payActivity) {
        return tap2payActivity.phoneTil;
    }



    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPKe tap2payActivity){
        return tap2payActivity.firebaseAuth;

    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPKe tap2PayPdtnActivityVIPKe){
        return  tap2PayPdtnActivityVIPKe.firebaseFirestore;

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        //Toolbar
        Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbarTop);
        ActionBar ab = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = (TextView) toolbarTop.findViewById(R.id.toolbar_title);

        connectionHelper = new InternetConnectionHelper(this);
        dialogHelper = new ApiRequestProcessor(this);
        // Connectivity is sampled once at creation. The Save handler samples it again before
        // charging.
        hasInternet = connectionHelper.isConnected();

        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(this);
        internetConnectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());


        saveButton = (Button) findViewById(R.id.btnSave);

        voucherTil = (EditText) findViewById(R.id.rave_Voucher);

        amountTil = (EditText) findViewById(R.id.rave_amountTil);

        phone_verification = (TextView) findViewById(R.id.phone_verification);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);


        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        // The network names come from a string-array resource, and the selection position, not the
        // text, drives later logic.
        ArrayAdapter<CharSequence> networkSpinnerAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);
        networkSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkSpinnerAdapter);
        // Position 1 is preselected and the spinner is locked, so the user cannot change network.
        // The Save handler rejects position 0 and charges only when position 1 is selected.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);



        // Both handled positions hide the voucher field. Any other position leaves it as the
        // layout set it.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == 0) {

                    getVoucherTil(tap2paypdtnActivityVIPKe.this).setVisibility(View.GONE);
                }

                if (position == 1) {

                    getVoucherTil(tap2paypdtnActivityVIPKe.this).setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                ToastHelper.warning(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }

        });



        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton)findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);




        ab.setDisplayShowCustomEnabled(true);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = simpleDateFormat.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Fees and keys load only when a user is signed in. Otherwise the settings stay null and
        // this code never makes the Save button visible.
        if(firebaseAuth.getCurrentUser() != null){
            String uid = firebaseAuth.getCurrentUser().getUid();


            final DocumentReference documentReference = firebaseFirestore.collection("payments")
                    .document("constants");

            documentReference.get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>(){

                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // A failed read, or a document that does not exist, leaves every
                            // setting null and changes nothing on screen.
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();

                                if (documentSnapshot.exists()) {


                                    // Numbers stored in the document become their text form, so 50
                                    // becomes "50" and 50.0 becomes "50.0". Double.parseDouble
                                    // accepts both forms at charge time.
                                    paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                                    paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));
                                    countryCode = String.valueOf(documentSnapshot.getData().get("ke_country_code"));
                                    currency = String.valueOf(documentSnapshot.getData().get("ke_currency"));
                                    encryptionKey = String.valueOf(documentSnapshot.getData().get("ekey"));
                                    publicKey = String.valueOf(documentSnapshot.getData().get("pkey"));
                                    email = String.valueOf(documentSnapshot.getData().get("email"));
                                    dayFee = String.valueOf(documentSnapshot.getData().get("ke_day_vip_fee"));
                                    weekFee = String.valueOf(documentSnapshot.getData().get("ke_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(documentSnapshot.getData().get("ke_fortnight_vip_fee"));
                                    monthFee = String.valueOf(documentSnapshot.getData().get("ke_new_month_vip_fee"));
                                    weekSave = String.valueOf(documentSnapshot.getData().get("ke_save_week"));
                                    fortnightSave = String.valueOf(documentSnapshot.getData().get("ke_save_fortnight"));
                                    monthSave = String.valueOf(documentSnapshot.getData().get("ke_save_month"));


                                    // Defaults the form to the day plan, so the amount field and
                                    // the flags are set even if no radio button is tapped. Save
                                    // becomes visible only here, after the keys, currency and
                                    // email the charge needs are present.
                                    getPhoneVerification(tap2paypdtnActivityVIPKe.this).setText("Service Charge + \n 1 day Subscription of KES "
                                            + dayFee);
                                    getAmountTil(tap2paypdtnActivityVIPKe.this).setText(dayFee);
                                    isDayPlan = true;
                                    isWeekPlan = false;
                                    isMonthPlan = false;
                                    isFortnightPlan = false;
                                    saveButton.setVisibility(View.VISIBLE);



                                }

                            }

                        }
                    });

        }



        // Each case copies the chosen plan's fee into the amount field, which the charge later
        // reads, and leaves exactly one plan flag true. For example, choosing radioWeek with
        // weekFee "350" shows KES 350 plus the weekSave text and puts 350 in the amount field.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch(checkedId){

                    case R.id.radioDay:

                        getPhoneVerification(tap2paypdtnActivityVIPKe.this).setText("Service Charge + \n 1 day Subscription of KES "
                                + dayFee);
                        getAmountTil(tap2paypdtnActivityVIPKe.this).setText(dayFee);
                        isDayPlan = true;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = false;


                        break;
                    case R.id.radioWeek:

                        getPhoneVerification(tap2paypdtnActivityVIPKe.this).setText("Service Charge + \n 7 days Subscription of KES "
                                + weekFee + "\n " + weekSave);
                        getAmountTil(tap2paypdtnActivityVIPKe.this).setText(weekFee);
                        isDayPlan = false;
                        isWeekPlan = true;
                        isMonthPlan = false;
                        isFortnightPlan = false;


                        break;

                    case R.id.radioMonth:

                        getPhoneVerification(tap2paypdtnActivityVIPKe.this).setText("Service Charge + \n 30 days Subscription of KES "
                                + monthFee + "\n " + monthSave);
                        getAmountTil(tap2paypdtnActivityVIPKe.this).setText(monthFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = true;
                        isFortnightPlan = false;


                        break;
                    case R.id.radiofortnight:
                        getPhoneVerification(tap2paypdtnActivityVIPKe.this).setText("Service Charge + \n 14 days Subscription of KES "
                                + fortnightFee + "\n " + fortnightSave);
                        getAmountTil(tap2paypdtnActivityVIPKe.this).setText(fortnightFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = true;


                        break;


                }
            }
        });



        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {




                // Both values are read at click time, so the charged amount is whatever the amount
                // field holds, normally the fee written by the plan selection.
                amount = getAmountTil(tap2paypdtnActivityVIPKe.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString();

                pendingError = "";

                View focusView = null;
                boolean cancel = false;



                // The checks run in sequence and each failure overwrites focusView, so the last
                // failing field gets focus. With both amount and phone empty, the phone field is
                // focused.
                if (((networkSpinner.getSelectedItemPosition() == 0))) {
                    ToastHelper.warning(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = getAmountTil(tap2paypdtnActivityVIPKe.this);
                    cancel = true;
                }





                // The number must fully match one of the five patterns. 0712345678 passes as 07,
                // then 1, then seven digits. 712345678, with no leading 0, fails every pattern and
                // is flagged.
                if(!(landlinePattern.matcher(getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString()).matches()
                || safaricomPrefixPattern.matcher(getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString()).matches()
                || airtelPrefixPattern.matcher(getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString()).matches()
                || equitelPrefixPattern.matcher(getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString()).matches()
                 ||faidiPrefixPattern.matcher(getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString()).matches()
                )) {
                    getPhoneTil(tap2paypdtnActivityVIPKe.this).setError("Enter a valid Mpesa number");
                    focusView = getPhoneTil(tap2paypdtnActivityVIPKe.this);
                    cancel = true;

                }




                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityVIPKe.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityVIPKe.this);
                    cancel = true;
                }

                // An empty phone also fails the pattern check above. The required-field message
                // set here replaces the earlier one, so it is the error shown.
                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil(tap2paypdtnActivityVIPKe.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityVIPKe.this);
                    cancel = true;
                }





                // If any check failed, no charge starts and nothing is sent.
                if (cancel) {
                    // focus the form field with an error.
                    focusView.requestFocus();

                } else {

                    // Connectivity is checked again at the moment of paying, since the onCreate
                    // value may no longer hold. Offline, the method returns before any dialog or
                    // charge is created.
                    hasInternet = connectionHelper.isConnected();
                    if (!hasInternet) {
                        dialogHelper.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    // A non-cancellable HUD covers the screen from here until onPostExecute,
                    // onCancelled or onDestroy dismisses it.
                    loadingDialog = KProgressHUD.create(tap2paypdtnActivityVIPKe.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Enter your PIN " + "and wait for payment verification to complete ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    // Each attempt gets a fresh random reference. It is sent with the charge, sent
                    // again in the verification body, must appear in the server's reply, and is
                    // stored as transaction_id.
                    transactionRef = UUID.randomUUID().toString();


                    // Builds the charge from the click-time amount and phone plus the settings
                    // loaded from Firestore. Double.parseDouble turns a fee text such as "50" into
                    // 50.0. onStagingEnv(false) selects the non-staging environment.
                    RaveNonUIManager payloadBuilder = new RaveNonUIManager()
                            .setAmount(Double.parseDouble(amount))
                            .setPhoneNumber(phoneNumber)
                            .setCurrency(currency)
                            .setEmail(email)
                            .setfName("Example")
                            .setlName("Merchant Inc")
                            .setNarration("Examplemerchant")
                            .setPublicKey(publicKey)
                            .setEncryptionKey(encryptionKey)
                            .setTxRef(transactionRef)
                            .onStagingEnv(false)
                            .initialize();

                    // Passing this activity as the callback routes the outcome to onSuccessful or
                    // onError below.
                    mpesaManager = new MpesaPaymentManager(payloadBuilder, tap2paypdtnActivityVIPKe.this);


                    // Validation has already stopped position 0, so this condition limits the
                    // charge to the one network position the screen supports.
                    if (networkSpinner.getSelectedItemPosition() == 1) {
                        mpesaManager.charge();
                    }



                }

            }


        });

    }

    @Override
    public void onDestroy() {

        // Dismisses any HUD still showing, so no dialog stays attached to the destroyed activity,
        // and drops the references.
        if ((loadingDialog != null) && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog = null;

        if ((subscribingDialog != null) && subscribingDialog.isShowing())
            subscribingDialog.dismiss();
        subscribingDialog = null;


        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The callback result is not acted on directly. The reference is logged, and the server's
     * verify reply, fetched by VerifyPaymentTask, decides the outcome.
     */
    @Override
    public void onSuccessful(String flwRef) {

        Log.d("VERIFICATION MESSAGE", flwRef);


        JSONObject jsonObject = new JSONObject();
        try {

            // Only txRef and currency are sent. The flwRef passed to this callback is logged and
            // not included.
            jsonObject.put("txRef", transactionRef);
            jsonObject.put("currency", currency);

        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }


        verifyTask = new VerifyPaymentTask(jsonObject);
        verifyTask.execute((Void) null);

    }

    /**
     * Takes the same verification path as onSuccessful, so a charge the callback reports as failed
     * is still checked with the server. What the user sees depends on the verify reply, not on
     * status.
     */
    @Override
    public void onError(String status, @Nullable String message) {
        Log.d("ERROR MESSAGE", status);


        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("txRef", transactionRef);
            jsonObject.put("currency", currency);

        } catch (Throwable e) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }



        verifyTask = new VerifyPaymentTask(jsonObject);
        verifyTask.execute((Void) null);
    }

    /**
     * Only logs. The activity relies on its own loadingDialog and ignores the active flag.
     */
    @Override
    public void showProgressIndicator(boolean active) {
        Log.d("SHOW MESSAGE", "showing ");
    }



    /**
     * Runs the server verification off the main thread and handles the reply back on it. Each
     * callback creates a new instance and executes it once, as AsyncTask requires.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject requestBody;

        public VerifyPaymentTask(JSONObject flwResponse) {
            this.requestBody = flwResponse;
        }

        @Override
        public String doInBackground(Void... params) {

            // Posts the txRef and currency body to the verify path, with paymentToken passed
            // alongside. onPostExecute searches the returned string as plain text.
            return dialogHelper.postRequest(requestBody, "example_merchant/ke_verify", paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {

            // Cleared first, so the field no longer points at a finished task.
            verifyTask = null;

            Log.d("PASSX", response);

            // Lowercasing makes the match case-insensitive, and transactionRef is a UUID string in
            // lowercase hex, so it still matches. A reply that names this reference and contains
            // "success" counts as paid. A reply that names it without "success" counts as
            // declined. Any other reply is shown raw.
            if (response.toLowerCase().contains(transactionRef)) {

                if (response.toLowerCase().contains("success")) {

                    ToastHelper.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();

                    // The subscription record is written only for a signed-in user, keyed by that
                    // user's uid.
                    if (getFirebaseAuth(tap2paypdtnActivityVIPKe.this).getCurrentUser() != null) {
                        String uid = getFirebaseAuth(tap2paypdtnActivityVIPKe.this).getCurrentUser().getUid();

                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        subscribingDialog = KProgressHUD.create(tap2paypdtnActivityVIPKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Subscribing to VIP, App will need to restart ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        // Subscriber record. Firestore fills the two serverTimestamp values on
                        // write, and the blank strings keep their fields present in the document.
                        Map<String, Object> chat_finder = new HashMap<>();
                        chat_finder.put("user_id", uid);
                        chat_finder.put("paid_timestamp", FieldValue.serverTimestamp());
                        chat_finder.put("transaction_type", "KES");
                        chat_finder.put("transaction_id", transactionRef);
                        chat_finder.put("txRef", "");
                        chat_finder.put("amount", getAmountTil(tap2paypdtnActivityVIPKe.this).getText().toString());
                        chat_finder.put("charged_fee", "");
                        chat_finder.put("phone_number", getPhoneTil(tap2paypdtnActivityVIPKe.this).getText().toString());
                        chat_finder.put("status", "active");
                        chat_finder.put("diff_timestamp", "");
                        chat_finder.put("last_login", FieldValue.serverTimestamp());

                        // With at most one flag true, at most one block runs and sets the plan
                        // code and day count: month 1 and 30, week 2 and 7, fortnight 3 and 14,
                        // day 4 and 1.
                        if (isMonthPlan) {
                            chat_finder.put("expiry_timestamp", 1);
                            chat_finder.put("days_left", 30);
                        }

                        if (isWeekPlan) {
                            chat_finder.put("expiry_timestamp", 2);
                            chat_finder.put("days_left", 7);
                        }

                        if (isFortnightPlan) {
                            chat_finder.put("expiry_timestamp", 3);
                            chat_finder.put("days_left", 14);
                        }

                        if (isDayPlan) {
                            chat_finder.put("expiry_timestamp", 4);
                            chat_finder.put("days_left", 1);
                        }





                        // set() replaces the whole document for this uid, so a new purchase
                        // overwrites the previous record instead of merging with it.
                        getFirebaseFirestore(tap2paypdtnActivityVIPKe.this)
                                .collection("VIPPaidSubscribers")
                                .document(uid)
                                .set(chat_finder)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {

                                            ToastHelper.successWithIcon(tap2paypdtnActivityVIPKe.this, "VIP Subscription successfully, App is Updating Now ... ", Toast.LENGTH_LONG, true).show();
                                            // After 6000 ms the HUD is dismissed and
                                            // ProcessPhoenix restarts the app process with
                                            // MainActivity as the first screen.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {

                                                    if (subscribingDialog != null)
                                                        subscribingDialog.dismiss();
                                                    Intent restartIntent = new Intent(tap2paypdtnActivityVIPKe.this, MainActivity.class);
                                                    ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKe.this, restartIntent);


                                                }
                                            }, 6000);


                                        } else {
                                            if (subscribingDialog != null)
                                                subscribingDialog.dismiss();
                                            // The message of the failed write is shown as is, and
                                            // the app is not restarted.
                                            String errorMessage = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                        }
                                    }
                                });

                    }


                } else {


                    // The reply names this transaction but lacks "success": the wait HUD is
                    // released and a decline is reported.
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();


                    ToastHelper.warning(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG).show();
                }
            }else {

                // Both branches only dismiss the HUD. In either case the raw server reply is then
                // shown as a toast.
                if (response.toLowerCase().contains("incorrect") ) {

                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();

                } else {

                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
            }
        }


            /**
             * Runs instead of onPostExecute when the task is cancelled. It clears the task and
             * releases the HUD so the screen is not left covered.
             */
            @Override
            public void onCancelled ()
            {
                verifyTask = null;
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();


            }

    }
}
