/*
 * Sells a time-limited VIP subscription paid through the Flutterwave Rave checkout and records it
 * in Firestore. onCreate reads the fee and key constants from the payments/constants document,
 * then the radio group copies the chosen plan's fee into the amount field and sets one of four
 * plan flags. The save button checks the form, makes a fresh transaction reference and opens the
 * Rave screen. onActivityResult hands that reference to VerifyPaymentTask, which asks the backend
 * to verify it. On a verified success the task writes the subscriber document keyed by the user's
 * uid and restarts the app into MainActivity.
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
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
import com.dallatra.payments.RaveConstants;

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
 * The fields are shared between onCreate, the click and radio listeners, onActivityResult and
 * VerifyPaymentTask. Most are assigned in onCreate or in its Firestore callback, so they stay null
 * until those have run.
 */
public class tap2paypdtnActivityVIPKeCard1 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPKeCard1";



    // Payment constants loaded from Firestore
    public String paymentId, paymentToken;
    /**
     * These fields and paymentToken above are filled only in the Firestore callback in onCreate,
     * each through String.valueOf. A key missing from the document therefore becomes the text
     * "null" rather than a Java null. publicKey, encryptionKey and email go to the Rave checkout,
     * and paymentToken goes to the verify request.
     */
    public String countryCode, currency, encryptionKey, publicKey,email;
    /**
     * Fee strings for each plan. The radio listener copies one into the amount field, which later
     * goes through Double.parseDouble, so each must be a plain decimal such as 2.5.
     */
    public String dayFee,weekFee,fortnightFee,monthFee;
    /**
     * Extra text added on a new line under the week, fortnight and month prices. The day plan
     * shows none.
     */
    public String weekSaving,fortnightSaving,monthSaving;

    //Input Fields Requirement strings
    public String amount,phone,pendingInfo;

    // UI references.
    private EditText voucherTil;

    public Spinner networkSpinner;
    private RadioGroup   radioGroup;
    private RadioButton radioButton;
    private RadioButton radioDay, radioWeek ,radioFortnight, radioMonth;

    /**
     * Plan flags read by VerifyPaymentTask to choose expiry_timestamp and days_left. Every radio
     * case and the initial load set exactly one of them to true, so at most one block in the task
     * writes those keys. If the constants never load, all stay false and neither key is written.
     */
    public Boolean isDaySelected = false,isWeekSelected = false, isFortnightSelected = false, isMonthSelected = false;
    //Payment checker
    public String transactionRef;
    /**
     * Holds the plan fee. The verify task reads its text again when writing the subscriber record,
     * so the stored amount is whatever the field holds at that moment.
     */
    private EditText amountTil;
    private StorageReference storageReference;
    /**
     * progressHud is reused, first for the fee load and then for payment verification.
     * subscribeHud covers the Firestore write and the restart. onDestroy dismisses both.
     */
    public KProgressHUD progressHud, subscribeHud;


    // Session Manager Class
    private SessionManager session;
    public Button saveButton;
    public Map<String, String> requestParams = new HashMap<>();
    public Boolean isConnected = false;
    public Calendar calendar = Calendar.getInstance();
    public ApiRequestProcessor apiClient;

    public Map<String, String> paymentFields = new HashMap<String, String>(), userFields = new HashMap<String, String>();
    /**
     * Points at the running verification, and onPostExecute and onCancelled set it back to null.
     * Each handled Rave result replaces it with a new task.
     */
    public VerifyPaymentTask verifyTask;
    // Firebase
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    public ProgressBar progressBar;
    public ScrollView scrollView;


    private String mToken;
    private String network_username;
    /**
     * Shows the selected plan's description and price, set by the default load and by each radio
     * case.
     */
    private TextView phone_verification;
    /**
     * Read only when the verify task stores phone_number.
     */
    private EditText phoneTil;
    /**
     * Queried again on each save click, so the connection state is current when paying rather than
     * when the screen was created.
     */
    public InternetConnectionHelper connectionChecker;


    public Pattern phonePattern  = Pattern.compile("^07[6-8]\\d{7}$");
    public Pattern phone011Pattern  = Pattern.compile("^011\\d{7}$");
    public Pattern phone07Pattern  = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    public Pattern phone074Pattern  = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    public Pattern phone075Pattern  = Pattern.compile("^075[7||8||9]\\d{6}$");
    public Pattern phone076Pattern  = Pattern.compile("^076[8||9]\\d{6}$");


    /**
     * Only results tagged with RAVE_REQUEST_CODE and carrying data are handled here. Anything
     * else, including a Rave result with null data, goes to the superclass. Both RESULT_SUCCESS
     * and RESULT_ERROR go to backend verification, so the server's answer, not the checkout's
     * result code, decides whether the subscription is granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                // The verify body holds the reference made on the last save click and the currency
                // "USD", the same currency the checkout was opened with.
                JSONObject object = new JSONObject();
                try {

                    object.put("txRef", transactionRef);

                    object.put("currency", "USD");

                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }

                // This non-cancellable HUD stays up until onPostExecute or onCancelled dismisses
                // it.
                progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

                verifyTask = new VerifyPaymentTask(object);
                verifyTask.execute((Void) null);

            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                JSONObject object = new JSONObject();
                try {

                    object.put("txRef", transactionRef);
                    object.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
                verifyTask = new VerifyPaymentTask(object);
                verifyTask.execute((Void) null);


            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                ToastHelper.makeText(getApplicationContext(), "CANCELLED", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    //ATTEMPT TO VERIFY PAYMENT RESPONSE;
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs the verification request off the main thread and handles the answer back on it. As
         * an inner class it reads the activity's fields (transactionRef, the plan flags,
         * Firestore) when onPostExecute runs, not when the task was created.
         */
        public JSONObject requestBody;

        public VerifyPaymentTask(JSONObject _jsonRequest) {
            requestBody = _jsonRequest;
        }

        /**
         * Posts the body to the verify endpoint with paymentToken and returns the raw response
         * string. onPostExecute matches that string by substring instead of parsing it as JSON.
         */
        @Override
        public String doInBackground(Void... params) {

            String apiResponseData = apiClient.postRequest(requestBody, "acme_merchant/ke_card_verify", paymentToken);

            return apiResponseData;
        }

        @Override
        public void onPostExecute(final String apiResponseData) {
            // Cleared first so the field never points at a finished task.
            verifyTask = null;
            Log.d("PASSX", apiResponseData);

            // The response must mention this transaction's reference before its status is trusted.
            // The reference comes from UUID.toString, which is lowercase hex, so it still matches
            // after the response is lowercased. The word "success" anywhere in the text then
            // counts as paid.
            if (apiResponseData.toLowerCase().contains(transactionRef)) {

                if (apiResponseData.toLowerCase().contains("success")) {

                    ToastHelper.makeSuccessToast(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();

                    // The subscriber document is keyed by the signed-in user's uid, so nothing is
                    // written when no user is signed in.
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String currentFirebaseUserUid = firebaseAuth.getCurrentUser().getUid();


                        // The verify HUD is swapped for a second non-cancellable one. It stays
                        // until the write fails or the restart begins.
                        if (progressHud != null) progressHud.dismiss();
                        subscribeHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Subscribing to VIP, App will need to restart ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();





                        // The record written for the subscriber. Both timestamps use
                        // FieldValue.serverTimestamp, so Firestore fills them from its own clock
                        // at write time, not from the device's.
                        Map<String, Object> UserExpiryDetails = new HashMap<>();

                        // Required Details
                        UserExpiryDetails.put( "user_id", ""+ currentFirebaseUserUid);
                        UserExpiryDetails.put("paid_timestamp", FieldValue.serverTimestamp());
                        UserExpiryDetails.put( "transaction_type", "USD");
                        UserExpiryDetails.put( "transaction_id", ""+transactionRef);
                        UserExpiryDetails.put( "txRef", "");
                        // amount and phone_number are read from the fields now, not from the
                        // values captured on the save click.
                        UserExpiryDetails.put( "amount", amountTil.getText().toString());
                        UserExpiryDetails.put( "charged_fee",""  );
                        UserExpiryDetails.put( "phone_number", phoneTil.getText().toString());
                        UserExpiryDetails.put("status", "active");
                        UserExpiryDetails.put("diff_timestamp", "");
                        UserExpiryDetails.put("last_login", FieldValue.serverTimestamp());



                        // Plan to values: month gives expiry_timestamp 1 and days_left 30, week
                        // gives 2 and 7, fortnight gives 3 and 14, day gives 4 and 1. For example,
                        // choosing the week radio sets isWeekSelected, so only the second block
                        // runs and the record gets expiry_timestamp 2 and days_left 7.
                        if(isMonthSelected){
                            UserExpiryDetails.put("expiry_timestamp", 1);
                            UserExpiryDetails.put("days_left", 30);
                        }

                        if(isWeekSelected){
                            UserExpiryDetails.put("expiry_timestamp", 2);
                            UserExpiryDetails.put("days_left",7);
                        }

                        if(isFortnightSelected){
                            UserExpiryDetails.put("expiry_timestamp", 3);
                            UserExpiryDetails.put("days_left", 14);
                        }


                        if(isDaySelected){
                            UserExpiryDetails.put("expiry_timestamp", 4);
                            UserExpiryDetails.put("days_left", 1);
                        }

                        // set without merge options replaces the whole document at
                        // VIPPaidSubscribers/{uid}. A new purchase therefore overwrites any
                        // earlier record for the same user rather than adding to it.
                        firebaseFirestore.collection("VIPPaidSubscribers")
                                .document(currentFirebaseUserUid)
                                .set(UserExpiryDetails)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {


                                            ToastHelper.makeInfoToast( tap2paypdtnActivityVIPKeCard1.this, "VIP Subscription successfully, App is Updating Now ... ", Toast.LENGTH_LONG, true).show();
                                            // new Handler() binds to the calling thread's Looper,
                                            // and Task listeners registered without an executor
                                            // run on the main thread, so the runnable runs there.
                                            // After 6000 ms, during which the info toast is
                                            // showing, it dismisses the HUD and restarts the whole
                                            // process with ProcessPhoenix, starting MainActivity
                                            // in the new process.
                                            new android.os.Handler().postDelayed(
                                                    new Runnable() {
                                                        public void run() {

                                                            if (subscribeHud != null) subscribeHud.dismiss();
                                                            // restart the app into the main screen
                                                            Intent mStartActivity = new Intent(tap2paypdtnActivityVIPKeCard1.this, MainActivity.class);
                                                                ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeCard1.this, mStartActivity);


                                                        }
                                                    }, 6000);

                                        } else {

                                            // The restart happens only on success. Here the
                                            // activity stays open and shows the Firestore
                                            // exception message.
                                            if (subscribeHud != null) subscribeHud.dismiss();
                                            String errorMsg = task.getException().getMessage();
                                            ToastHelper.makeErrorToast(getApplicationContext(), "Error: " + errorMsg, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });

                    }



                } else {

                    // The reference matched but the response has no "success", so the payment is
                    // reported as failed and nothing is written.
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    ToastHelper.makeText(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG).show();

                }
            } else {
                // The response is not about this reference. The HUD is dismissed in either branch,
                // and the raw response is then shown in a long toast.
                if (apiResponseData.toLowerCase().contains("incorrect")) {

                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                } else {

                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                }
                Toast.makeText(getApplicationContext(), apiResponseData, Toast.LENGTH_LONG).show();

            }


        }

        /**
         * Runs instead of onPostExecute when the task is cancelled. It only clears the task and
         * the HUD, so no record is written.
         */
        @Override
        public void onCancelled() {
            verifyTask = null;

            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }

        }
    }


    /**
     * Builds the form, loads the constants and wires the listeners. The fee HUD appears before the
     * Firestore read and is dismissed in its callback, or at once when no user is signed in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay_vip_ke_card);
        // Keeps the keyboard hidden when the screen opens, since the amount is filled by the plan
        // choice.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);


        // Set Toolbar
        Toolbar my_Toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(my_Toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Turns on the Up arrow, which onOptionsItemSelected maps to finish().
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = (TextView) my_Toolbar.findViewById(R.id.toolbar_title);


        // The connection state here is only a first reading. The save click checks again.
        connectionChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        isConnected = connectionChecker.isConnected();
        //progress bar while the fees are loaded
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();


        //Check for connection Before
        new InternetConnectionHelper(this).showNoConnectionDialog();



        // FIREBASE
        firebaseAuth = FirebaseAuth.getInstance();      //Firebase Auth object
        firebaseFirestore = FirebaseFirestore.getInstance();


        //Assign session
        session = new SessionManager(getApplicationContext());


        //assign button

        saveButton = findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);


        //Assign Text Editors
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);


        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // The network list comes from R.array.ke_mobile_money_networks. setSelection(2) on a
        // disabled spinner fixes the network choice, and the save click rejects only position 0.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);



        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        // Hides the voucher field when position 0 or 2 is selected. Other positions leave its
        // visibility unchanged.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos==0){
                    getVoucherField(tap2paypdtnActivityVIPKeCard1.this).setVisibility(View.GONE);
                }
                if (pos==2){
                    getVoucherField(tap2paypdtnActivityVIPKeCard1.this).setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ToastHelper.makeText(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();


            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radio);

        // These four radio ids drive the switch below. The day plan is also the default applied
        // once the constants arrive.
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);



        actionBar.setDisplayShowCustomEnabled(true);


        Calendar currentBirthDate = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedBirthDate = simpleDateFormat.format(currentBirthDate.getTime());




        // FIREBASE
        firebaseAuth = FirebaseAuth.getInstance();      //Firebase Auth object
        firebaseFirestore = FirebaseFirestore.getInstance();


        // retrieve the fee constants from the `payments` collection in firestore.
        if (firebaseAuth.getCurrentUser() != null) {
            final String currentUserId = firebaseAuth.getCurrentUser().getUid();
            // Reads payments/constants once. On success with an existing document it fills every
            // fee and key field, shows the day plan as the default and makes the save button
            // visible. On a failed read or a missing document those fields stay null, and the
            // button is not made visible here. The HUD is dismissed in every case.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();

                        if (documentSnapshot.exists()) {
                            // getData() values are converted with String.valueOf, so a number such
                            // as 2.5 becomes "2.5" and an absent key becomes "null".
                            paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                            paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));

                            countryCode = String.valueOf(documentSnapshot.getData().get("ke_country_code"));
                            currency = String.valueOf(documentSnapshot.getData().get("ke_currency"));
                            encryptionKey = String.valueOf(documentSnapshot.getData().get("ekey"));
                            publicKey = String.valueOf(documentSnapshot.getData().get("pkey"));
                            email = String.valueOf(documentSnapshot.getData().get("email"));

                            dayFee = String.valueOf(documentSnapshot.getData().get("card_ke_day_vip_fee"));
                            weekFee = String.valueOf(documentSnapshot.getData().get("card_ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(documentSnapshot.getData().get("card_ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(documentSnapshot.getData().get("card_ke_new_month_vip_fee"));


                            weekSaving = String.valueOf(documentSnapshot.getData().get("card_ke_save_week"));
                            fortnightSaving = String.valueOf(documentSnapshot.getData().get("card_ke_save_fortnight"));
                            monthSaving = String.valueOf(documentSnapshot.getData().get("card_ke_save_month"));



                            // Defaults to the day plan without calling check() on the radio group.
                            // The flags and the amount field are set to day directly.
                            getPhoneVerification(tap2paypdtnActivityVIPKeCard1.this).setText("Service Charge + \n 1 day Subscription of USD "+ dayFee);
                            getAmountField(tap2paypdtnActivityVIPKeCard1.this).setText(dayFee);
                            isDaySelected = true;
                            isWeekSelected = false;
                            isMonthSelected = false;
                            isFortnightSelected = false;


                            // The button is made visible only after the fees and keys exist, since
                            // the click passes them to the checkout.
                            saveButton.setVisibility(View.VISIBLE);

                        }
                    }
                    progressHud.dismiss();


                }
            });
        } else {
            progressHud.dismiss();
        }


        // Each case rewrites the description and the amount and sets exactly one plan flag. If a
        // radio is picked before the constants load, the fee fields are still null and the
        // description shows "null".
        radioGroup.setOnCheckedChangeListener(new
                                                      RadioGroup.OnCheckedChangeListener() {
                                                          @Override
                                                          public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                              switch (checkedId){
                                                                  case R.id.radioDay:
                                                                      getPhoneVerification(tap2paypdtnActivityVIPKeCard1.this).setText("Service Charge + \n 1 day Subscription of USD "+dayFee);
                                                                      getAmountField(tap2paypdtnActivityVIPKeCard1.this).setText(dayFee);
                                                                      isDaySelected = true;
                                                                      isWeekSelected = false;
                                                                      isMonthSelected = false;
                                                                      isFortnightSelected = false;

                                                                      break;

                                                                  case R.id.radioWeek:
                                                                      // The week, fortnight and month texts add the
                                                                      // matching saving line under the price. The day case
                                                                      // has none.
                                                                      getPhoneVerification(tap2paypdtnActivityVIPKeCard1.this).setText("Service Charge + \n 7 days Subscription of USD "+weekFee+"\n "+weekSaving);
                                                                      getAmountField(tap2paypdtnActivityVIPKeCard1.this).setText(weekFee);
                                                                      isDaySelected = false;
                                                                      isWeekSelected = true;
                                                                      isMonthSelected = false;
                                                                      isFortnightSelected = false;

                                                                      break;
                                                                  case R.id.radiofortnight:
                                                                      getPhoneVerification(tap2paypdtnActivityVIPKeCard1.this).setText("Service Charge + \n 14 days Subscription of USD "+fortnightFee+"\n "+fortnightSaving);
                                                                      getAmountField(tap2paypdtnActivityVIPKeCard1.this).setText(fortnightFee);
                                                                      isDaySelected = false;
                                                                      isWeekSelected = false;
                                                                      isMonthSelected = false;
                                                                      isFortnightSelected = true;
                                                                      break;

                                                                  case R.id.radioMonth:
                                                                      getPhoneVerification(tap2paypdtnActivityVIPKeCard1.this).setText("Service Charge + \n 30 days Subscription of USD "+monthFee+"\n "+monthSaving);
                                                                      getAmountField(tap2paypdtnActivityVIPKeCard1.this).setText(monthFee);
                                                                      isDaySelected = false;
                                                                      isWeekSelected = false;
                                                                      isMonthSelected = true;
                                                                      isFortnightSelected = false;
                                                                      break;

                                                              }
                                                          }
                                                      });


        //Perform Action when Button is clicked
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                // Captures the amount and phone at click time. Only amount is used afterwards, for
                // the checkout.
                amount = getAmountField(tap2paypdtnActivityVIPKeCard1.this).getText().toString();
                phone = getPhoneField(tap2paypdtnActivityVIPKeCard1.this).getText().toString();






                pendingInfo = "";



                View focusView = null;
                boolean cancel = false;

                // Validation collects errors instead of returning early. focusView ends on the
                // amount field for either error, and cancel stops the checkout.
                if (networkSpinner.getSelectedItemPosition()==0) {
                    ToastHelper.makeText(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();

                    cancel = true;
                    focusView = getAmountField(tap2paypdtnActivityVIPKeCard1.this);
                }



                // Check if amountTil is available
                if (TextUtils.isEmpty(amount)) {
                    // An empty amount means no plan fee was copied in, for example when the
                    // constants load has not finished.
                    getAmountField(tap2paypdtnActivityVIPKeCard1.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountField(tap2paypdtnActivityVIPKeCard1.this);
                    cancel = true;
                }


                if (cancel) {
                    // There was an error - focus over the form field
                    focusView.requestFocus();
                } else {
                    // All data available, Move to verify

                    isConnected = connectionChecker.isConnected();
                    // When offline, only an alert is shown and no transaction reference is
                    // created.
                    if (!isConnected) {

                        apiClient.showAlert("Internet Connection", "Internet is Required!");

                    } else {

                        //set TransactionReference
                        transactionRef = UUID.randomUUID().toString();

                        // A new UUID reference is made for each attempt and passed to setTxRef, so
                        // onActivityResult and the verify task check the latest attempt.
                        // Double.parseDouble throws NumberFormatException for a non-numeric amount
                        // such as "null", so the fee fields must hold numbers. initialize() opens
                        // the Rave screen, whose result comes back through onActivityResult.
                        new RaveUiManager(tap2paypdtnActivityVIPKeCard1.this)
                                .setAmount(Double.parseDouble(amount))
                                .setCurrency("USD")
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Merchant Co")
                                .setNarration("AcmeMerchant")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(transactionRef)
                                .setPhoneNumber("0700000000", false)
                                .acceptAccountPayments(true)
                                .acceptCardPayments(true)
                                .allowSaveCardFeature(false)
                                .onStagingEnv(false)
                                .shouldDisplayFee(true)
                                .showStagingLabel(false)
                                .withTheme(R.style.FlutterwaveCustomTheme)
                                .initialize();


                        // Selected Mobile
                       int selectedIndex = networkSpinner.getSelectedItemPosition();

                    }


                }



            }
        });

    }

    /**
     * Dismisses any HUD still showing before the activity's window goes away, which avoids a
     * leaked-window error, then drops the references to both.
     */
    @Override
    public void onDestroy() {

        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;

        if (subscribeHud != null && subscribeHud.isShowing()) {
            subscribeHud.dismiss();
        }
        subscribeHud = null;
        super.onDestroy();

    }


    /**
     * The Up arrow closes this screen and returns to the previous one on the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }




    /**
     * These static accessors read private fields of the given instance. The listeners in onCreate
     * call the field accessors with this activity.
     */
    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPKeCard1 tap2paypdtnActivityVIPKeCard1) {
        return tap2paypdtnActivityVIPKeCard1.firebaseFirestore;

    }


    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPKeCard1 tap2paypdtnActivityVIPKeCard1) {
        return tap2paypdtnActivityVIPKeCard1.firebaseAuth;

    }


    public static EditText getPhoneField(tap2paypdtnActivityVIPKeCard1 tap2paypdtnActivityVIPKeCard1) {
        return tap2paypdtnActivityVIPKeCard1.phoneTil;

    }
    /**
     * Every plan change, the default load and the save click reach amountTil through this
     * accessor, so all of them see the same EditText.
     */
    public static EditText getAmountField(tap2paypdtnActivityVIPKeCard1 tap2paypdtnActivityVIPKeCard1) {
        return tap2paypdtnActivityVIPKeCard1.amountTil;

    }
    public static TextView getPhoneVerification(tap2paypdtnActivityVIPKeCard1 tap2paypdtnActivityVIPKeCard1) {
        return tap2paypdtnActivityVIPKeCard1.phone_verification;

    }
    /**
     * Used only by the spinner listener, to hide the voucher field.
     */
    public static EditText getVoucherField(tap2paypdtnActivityVIPKeCard1 tap2paypdtnActivityVIPKeCard1) {
        return tap2paypdtnActivityVIPKeCard1.voucherTil;

    }

}
