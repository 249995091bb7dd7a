/*
 * Lets a signed-in user pick a VIP subscription plan, enter a phone number and pay by mobile
 * money, then records the subscription in Firestore and restarts the app. onCreate loads the plan
 * fees and the payment token from the payments/constants document. It fills the amount field with
 * the day fee and wires the radio group to swap the fee text and the four plan flags. The save
 * button validates the amount and phone, builds a JSON request carrying a fresh UUID reference,
 * and runs PaymentTask to post it off the main thread. Only when the response contains both that
 * reference and "success" does onPostExecute write a VIPPaidSubscribers document keyed by user id
 * and relaunch MainActivity.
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
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import app.connectivity.InternetConnectionHelper;

public class tap2paypdtnActivityVIPKeNew2 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityVIPKeNew2.class.getSimpleName();

    /**
     * UUID string created on each save tap; PaymentTask.onPostExecute looks for it in the
     * lowercased response to decide whether the reply belongs to this request.
     */
    public String refId;

    /**
     * Both are read from payments/constants; paymentToken is passed to postRequest, so it is null
     * until that read succeeds.
     */
    public String paymentId;
    public String paymentToken;

    public ProgressBar progressBar;
    public ScrollView scrollView;
    /**
     * Shared HUD reference that first shows while prices load and is later replaced by the
     * payment-wait HUD; onPostExecute, onCancelled and onDestroy dismiss whichever instance is
     * current.
     */
    public KProgressHUD progressHud;

    // UI references.
    private EditText amountTil, phoneTil;
    private TextView phone_verification,payment_instructions;
    public Button saveButton;
    private RadioGroup radioGroup;
    private RadioButton radioButton,radioDay,radioWeek,radioFortnight,radioMonth;

    public Spinner networkSpinner;
    public String amountText;
    public String phoneNumber;
    private SessionManager session;

    public String statusMessage;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Filled with String.valueOf on Firestore values, so a missing key becomes the text "null"
     * rather than a Java null.
     */
    public String dayFee,weekFee,fortnightFee,monthFee;
    public String weekSavings,fortnightSavings,monthSavings;

    /**
     * Each price load or radio change sets one of these true and the other three false; before
     * prices load all are false. onPostExecute turns the true one into the expiry_timestamp code
     * and days_left it writes.
     */
    public Boolean dayPlan=false;
    public Boolean weekPlan=false;
    public Boolean fortnightPlan=false;
    public Boolean monthPlan=false;

    public Map<String, String> pendingParams = new HashMap<>();

    public Boolean isOnline = false;
    private String mToken;
    private String mtn_username;
    public ApiRequestProcessor paymentClient;
    public InternetConnectionHelper networkChecker;
    /**
     * Task currently in flight; set to null again in onPostExecute and onCancelled.
     */
    public PaymentTask payTask;


    public Calendar calendar = Calendar.getInstance();

    public Map<String, String> pendingRequests = new HashMap<>();
    public Map<String, String> paidRequests = new HashMap<>();

    /**
     * Accepted phone formats are ten-digit local numbers starting with 0; for example, 0712345678
     * matches airtelPattern as 07, then 1, then seven digits, and 0741234567 matches telkomPattern
     * as 074, then 1, then six digits.
     */
    public Pattern safaricomPattern = Pattern.compile("^07[6-8]\\d{7}$");
    public Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
    public Pattern airtelPattern = Pattern.compile("^07[0129]\\d{7}$");
    public Pattern telkomPattern = Pattern.compile("^074[0123568]\\d{6}$");
    public Pattern equitelPattern = Pattern.compile("^075[789]\\d{6}$");
    public Pattern mpesaPattern = Pattern.compile("^076[89]\\d{6}$");

    private StorageReference storageReference;


    /**
     * Hides the soft keyboard from whichever view holds focus; when nothing is focused there is no
     * window token, so it does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the keyboard closed on entry, because the instructions dialog opens straight away
        // further down.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);

        setSupportActionBar(toolbar);
        ActionBar mainToolbar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new InternetConnectionHelper(this);

        paymentClient = new ApiRequestProcessor(this);

        // This value is only recorded here; the save handler checks connectivity again before
        // paying.
        isOnline = networkChecker.isConnected();

        // Not cancellable, and dismissed only by the constants callback or the signed-out branch,
        // so the screen stays blocked until the Firestore read finishes.
        progressHud = KProgressHUD.create(this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Loading Prices ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(tap2paypdtnActivityVIPKeNew2.this);
        internetConnectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        saveButton = (Button) findViewById(R.id.btnSave);

        amountTil = (EditText) findViewById(R.id.rave_amountTil);

        phone_verification = (TextView) findViewById(R.id.phone_verification);
        payment_instructions = (TextView)findViewById(R.id.payment_instructions);
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0,content.length(),0);
        payment_instructions.setText(content);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);

        //set default selected item
        networkSpinner.setSelection(1);
        // The spinner is locked at index 1, and the save handler never reads its value.
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = (RadioGroup) findViewById(R.id.radio);

        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);

        mainToolbar.setDisplayShowCustomEnabled(true);

        // Built once and reused; the positive button moves focus to the phone field so the number
        // can be typed next.
        FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource (R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        phoneTil.requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();

        // Shown every time the screen opens, and again whenever the underlined instructions text
        // is tapped.
        alertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.show();
            }
        });

        Calendar calendar = Calendar.getInstance();

        new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices and token load only for a signed-in user; otherwise the HUD closes at once, the
        // fee fields stay null and saveButton is never made visible here.
        if (firebaseAuth.getCurrentUser() != null){

            String currentUserId = firebaseAuth.getCurrentUser().getUid();

            DocumentReference constantReference = firebaseFirestore.collection("payments").document("constants");

            constantReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // If the read fails or the document is absent, nothing is filled in, but the
                    // HUD still closes after the if, so the screen never stays blocked.
                    if (task.isSuccessful()){
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()){
                            paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                            paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));

                            dayFee = String.valueOf(documentSnapshot.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(documentSnapshot.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(documentSnapshot.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(documentSnapshot.getData().get("ke_new_month_vip_fee"));

                            weekSavings = String.valueOf(documentSnapshot.getData().get("ke_save_week"));
                            fortnightSavings = String.valueOf(documentSnapshot.getData().get("ke_save_fortnight"));
                            monthSavings = String.valueOf(documentSnapshot.getData().get("ke_save_month"));

                            // Defaults to the day plan with the same label, amount and flags the
                            // radioDay case sets; for example, a ke_day_vip_fee of 50 makes the
                            // label end in "KES 50" and the amount "50".
                            phone_verification.setText(("Service Charge + \n 1 day Subscription of KES " + dayFee));
                            amountTil.setText(dayFee);

                            dayPlan = true;
                            weekPlan = false;
                            monthPlan = false;
                            fortnightPlan = false;

                            // Revealed only after the constants document has been read and the
                            // fees and token are set.
                            saveButton.setVisibility(View.VISIBLE);

                        }
                    }
                    progressHud.dismiss();
                }
            });

        } else {
            progressHud.dismiss();
        }

        // Each radio choice rewrites the label, the amount and all four flags together; the amount
        // actually sent is whatever amountTil holds at save time.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                switch (checkedId){

                    case R.id.radioDay:

                        phone_verification.setText(("Service Charge + \n 1 day Subscription of KES " + dayFee));
                        amountTil.setText(dayFee);

                        dayPlan = true;
                        weekPlan = false;
                        monthPlan = false;
                        fortnightPlan = false;

                        break;

                    case R.id.radioWeek:

                        // The week, fortnight and month labels add the matching savings text on a
                        // new line after the fee.
                        phone_verification.setText(("Service Charge + \n 7 days Subscription of KES " + weekFee + "\n " + weekSavings));
                        amountTil.setText(weekFee);

                        dayPlan = false;
                        weekPlan = true;
                        monthPlan = false;
                        fortnightPlan = false;

                        break;

                    case R.id.radioMonth:

                        phone_verification.setText(("Service Charge + \n 30 days Subscription of KES " + monthFee + "\n " + monthSavings));
                        amountTil.setText(monthFee);

                        dayPlan = false;
                        weekPlan = false;
                        monthPlan = true;
                        fortnightPlan = false;

                        break;

                    case R.id.radiofortnight:

                        phone_verification.setText(("Service Charge + \n 14 days Subscription of KES " + fortnightFee + "\n " + fortnightSavings));
                        amountTil.setText(fortnightFee);

                        dayPlan = false;
                        weekPlan = false;
                        monthPlan = false;
                        fortnightPlan = true;
                        break;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Both values are read at tap time and stored in fields.
                amountText = amountTil.getText().toString();

                phoneNumber = phoneTil.getText().toString();
                statusMessage = "";

                tap2paypdtnActivityVIPKeNew2.hideKeyboard(tap2paypdtnActivityVIPKeNew2.this);

                // The checks run in order: empty amount, empty phone, then phone format. focusView
                // ends on the last failing field, and an empty phone also fails every pattern, so
                // its "required" error is replaced by the format message.
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(amountText)) {

                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {

                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                Matcher landlineMatcher = landlinePattern.matcher(phoneTil.getText().toString());
                Matcher airtelMatcher = airtelPattern.matcher(phoneTil.getText().toString());
                Matcher telkomMatcher = telkomPattern.matcher(phoneTil.getText().toString());
                Matcher equitelMatcher = equitelPattern.matcher(phoneTil.getText().toString());
                Matcher mpesaMatcher = mpesaPattern.matcher(phoneTil.getText().toString());

                // A number passes if any one of the five patterns matches; for example, 0112345678
                // passes landlinePattern (011 plus seven digits), while 0612345678 fails all five.
                if (!landlineMatcher.matches() && !airtelMatcher.matches() && !telkomMatcher.matches() && !equitelMatcher.matches() && !mpesaMatcher.matches()){
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt the payment and focus the
                    // last form field with an error.
                    focusView.requestFocus();

                } else {


                    // Connectivity is checked again at tap time rather than relying on the value
                    // taken in onCreate.
                    isOnline = networkChecker.isConnected();
                    if (!isOnline) {
                        paymentClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {

                        JSONObject payParams = new JSONObject();

                        try {
                            payParams.put("amount", amountText);

                            // Every pattern above requires a leading 0, so after validation this
                            // branch runs and replaceFirst swaps only that first zero for 254; for
                            // example, 0712345678 becomes 254712345678.
                            if (phoneNumber.startsWith("0")){

                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");

                                payParams.put("partyId", phoneNumber);

                            }


                            payParams.put("payeeNote", "Samplepay");
                            payParams.put("payerMessage", "Samplepay");
                            // A new UUID on every tap; refId keeps it so onPostExecute can match
                            // it against the response.
                            UUID uuid = UUID.randomUUID();
                            refId = String.valueOf(uuid);
                            payParams.put("ref_id", refId);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Not cancellable, so the user waits on this HUD until onPostExecute or
                        // onCancelled dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // AsyncTask runs doInBackground on a background thread and delivers its
                        // result to onPostExecute on the main thread.
                        payTask = new PaymentTask(payParams);
                        payTask.execute((Void) null);

                    }

                }

            }

        });

    }


    @Override
    public void onDestroy() {
        // Dismisses a HUD that is still showing so its window is not left attached after the
        // activity is destroyed.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        progressHud = null;
        super.onDestroy();
    }


    /**
     * The toolbar's up arrow closes this activity; any other item falls through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends one payment request: doInBackground posts params to "kecollect2" with the loaded
     * token, and onPostExecute sorts the returned string into a matched success, a matched
     * non-success, or no match.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject params;

        public PaymentTask(JSONObject params) {
            this.params = params;
        }

        @Override
        public String doInBackground(Void... params) {

            String payResponse;
            payResponse = paymentClient.postRequest(this.params, "kecollect2",paymentToken);

            return payResponse;
        }



        @Override
        public void onPostExecute(final String payResponse) {
            payTask = null;

            // The decision works by substring: the lowercased response must first contain refId,
            // then contain "success". UUID.toString yields lowercase hex, so lowercasing the
            // response does not stop refId from matching; for example, a body holding the id and
            // "SUCCESS" passes both checks.
            boolean pay_success = payResponse.toLowerCase().contains(refId);

            if (pay_success) {

                boolean pay_successful = payResponse.toLowerCase().contains("success");

                if (pay_successful){

                    if (firebaseAuth.getCurrentUser() != null){

                        final String currentUserId = firebaseAuth.getCurrentUser().getUid();

                        // The payment-wait HUD is swapped for a local processing HUD that the
                        // Firestore callback dismisses.
                        if (progressHud != null) progressHud.dismiss();

                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The record holds the user id, server timestamps, refId as
                        // transaction_id, and the amount and phone read back from the input
                        // fields.
                        Map<String, Object> userEarningTotal = new HashMap<>();

                            userEarningTotal.put("user_id", currentUserId);
                            userEarningTotal.put("paid_timestamp", FieldValue.serverTimestamp());
                            userEarningTotal.put("transaction_type", "KES");

                            userEarningTotal.put("transaction_id", refId);
                            userEarningTotal.put("txRef", "");
                            userEarningTotal.put("amount", amountTil.getText().toString());

                            userEarningTotal.put("charged_fee", "");
                            userEarningTotal.put("phone_number", phoneTil.getText().toString());
                            userEarningTotal.put("status", "active");
                            userEarningTotal.put("diff_timestamp", "");

                            userEarningTotal.put("last_login", FieldValue.serverTimestamp());

                        // Maps the plan to its expiry_timestamp code and days_left: month 1 and
                        // 30, week 2 and 7, fortnight 3 and 14, day 4 and 1. Because the flags are
                        // exclusive, only one block writes.
                        if(monthPlan){
                            userEarningTotal.put("expiry_timestamp", 1);
                            userEarningTotal.put("days_left", 30);
                        }

                        if(weekPlan){
                            userEarningTotal.put("expiry_timestamp", 2);
                            userEarningTotal.put("days_left", 7);
                        }

                        if(fortnightPlan){
                            userEarningTotal.put("expiry_timestamp", 3);
                            userEarningTotal.put("days_left", 14);
                        }

                        if(dayPlan){
                            userEarningTotal.put("expiry_timestamp", 4);
                            userEarningTotal.put("days_left", 1);
                        }

                        // set() replaces any existing document for this user id, so a later
                        // purchase overwrites the earlier subscription fields.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId).set(userEarningTotal).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                        if (task.isSuccessful()){

                                            ToastHelper.success(tap2paypdtnActivityVIPKeNew2.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();

                                            // Leaves the success toast on screen for 6000 ms, then
                                            // restarts the process through ProcessPhoenix with
                                            // MainActivity as the launch intent.
                                            new android.os.Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            processingHud.dismiss();

                                                            //restart app
                                                            Intent intent = new Intent(tap2paypdtnActivityVIPKeNew2.this, MainActivity.class);
                                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeNew2.this, intent);

                                                        }
                                                    },
                                                    6000);

                                        } else {

                                            // On a failed write the processing HUD closes and the
                                            // Firestore exception message is shown.
                                            processingHud.dismiss();

                                            String errorMessage = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                        }

                                }
                            });

                    }

                } else {

                    // The response matched refId but lacked "success", so the raw response text is
                    // shown as the error.
                    ToastHelper.error(getApplicationContext(), payResponse, Toast.LENGTH_LONG, true).show();

                    if (progressHud != null) progressHud.dismiss();

                }
            } else {

                // The response did not contain refId, so the request counts as failed and the
                // whole response text is shown.
                boolean pay_authencated = payResponse.toLowerCase().contains("incorrect");

                if (progressHud != null) progressHud.dismiss();

                ToastHelper.error(getApplicationContext(), payResponse, Toast.LENGTH_LONG, true).show();

            }

        }

        /**
         * Runs instead of onPostExecute when the task is cancelled; it clears the task and closes
         * the waiting HUD.
         */
        @Override
        public void onCancelled() {
            payTask = null;
            if (progressHud != null) progressHud.dismiss();
        }

    }


}
