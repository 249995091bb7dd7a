/*
 * Lets a signed-in user pay for a VIP subscription extension through a mobile-money push request,
 * then records the new expiry in Firestore. onCreate loads the payment credential, every plan's
 * fee and the savings text from the payments/constants document. The radio listener copies the
 * chosen plan's fee into the amount field and sets one plan flag. The submit handler validates the
 * phone number, builds a JSON body with a fresh reference id and runs PaymentRequestTask, whose
 * onPostExecute chains three Firestore calls: write a server timestamp, read it back with
 * days_left, then write expiry_timestamp. The plan flags, fee strings, referenceId, paymentToken
 * and progressHud are the state these steps share.
 */
package com.dallatra.bemydatezambia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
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

/**
 * The UI references and payment state are kept as fields so the anonymous listeners and the inner
 * task can read and write them across asynchronous callbacks that finish after onCreate returns.
 */
public class tap2paypdtnActivityVIPExtendKeNew2 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPExtendKeNew2";
    private SessionManager session;
    private EditText amountTil;
    private EditText phoneTil;
    /**
     * Underlined label that reopens the instructions dialog each time it is tapped.
     */
    private TextView payment_instructions;
    /**
     * Fixed to item index 1 of the network list and disabled in onCreate, so the user cannot
     * change the network.
     */
    public Spinner networkSpinner;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public Button submitButton;

    private RadioGroup radioGroup;
    private RadioButton radioButton;

    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioNintydays;
    /**
     * Fee strings come from the constants document through String.valueOf, so an absent field
     * becomes the text "null". All of them stay null until that read succeeds.
     */
    public String dayFee;
    public String weekFee;
    public String fortnightFee;
    public String monthFee;
    public String nintyDaysFee;

    /**
     * Extra text shown under the fee for the week, fortnight, month and ninety-day plans. The day
     * plan has no savings line.
     */
    public String weekSave;
    public String fortnightSave;
    public String monthSave;
    public String nintyDaysSave;
    private TextView phone_verification;

    /**
     * amount and phoneNumber are captured from the fields on each submit, and phoneNumber is
     * rewritten to its 254 form before sending. paymentToken is filled by the constants read and
     * is passed to the API post in doInBackground.
     */
    public String amount,
            phoneNumber,
            errorMessage, paymentId, paymentToken;
    /**
     * Every assignment in this class sets exactly one flag to true and the others to false, so at
     * most one is true at any time. All are false until the fees load or a radio button is
     * checked. onPostExecute reads them to choose the extension length.
     */
    public Boolean dayPlanSelected = false, weekPlanSelected= false,fortnightPlanSelected= false,monthPlanSelected= false,nintyDaysPlanSelected= false;

    // Extension time in milliseconds for the selected plan, including the days left
    public long extensionMillis;

    private StorageReference storageReference;

    /**
     * This field holds two HUDs in turn: the price-loading spinner from onCreate, then the
     * payment-wait spinner created on submit. The result, cancel and destroy paths dismiss it, and
     * onDestroy nulls it so later null checks skip it.
     */
    public KProgressHUD progressHud;
    public ScrollView scrollView;
    public ProgressBar progressBar;


    // Create an ApiRequestProcessor instance
    public ApiRequestProcessor paymentApiClient;
    /**
     * Checked again on every submit, not only at creation, so a connection lost while the form is
     * open is caught before sending.
     */
    public InternetConnectionHelper networkChecker;

    /**
     * A new random UUID string is made for each submit and sent as ref_id. onPostExecute treats a
     * response as belonging to this request only if its lowercased text contains this value.
     * UUID.toString yields lowercase hex, so the value still matches after lowercasing.
     */
    public String referenceId;

    /**
     * Holds the running task; onPostExecute and onCancelled set it back to null.
     */
    public PaymentRequestTask paymentRequestTask;

    public Map<String, String> extras = new HashMap<String, String>();


    /**
     * Latest connectivity result; submit refreshes it just before sending.
     */
    public
    Boolean internetAvailable = false;
    // Creating the calendar
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> weekPendingValues = new HashMap<>();
    public Map<String, String> monthPendingValues = new HashMap<>();

    private String mToken;

    private String mtn_username;


    /**
     * Each pattern anchors the whole input to exactly ten digits with a fixed leading prefix. For
     * example, 0712345678 matches pattern70Series: 07, then 1 from the allowed set, then seven
     * more digits. Submit accepts a number only if it matches pattern011 or one of the 70, 74, 75
     * and 76 series patterns.
     */
    public Pattern pattern678 = Pattern.compile("^07[6-8]\\d{7}$"); // For 678 numbers
    public Pattern pattern011 = Pattern.compile("^011\\d{7}$"); // For 011 numbers
    public Pattern pattern70Series = Pattern.compile("^07[0129]\\d{7}$"); // For 70 Series numbers
    public Pattern pattern74Series = Pattern.compile("^074[0123568]\\d{6}$"); // For 74 Series numbers
    public Pattern pattern75Series = Pattern.compile("^075[789]\\d{6}$"); // For 75 Series numbers
    public Pattern pattern76Series = Pattern.compile("^076[89]\\d{6}$"); // For 76 Series numbers

    /**
     * Static accessors take the activity explicitly. The anonymous listeners and the inner task
     * reach the fields through them with tap2paypdtnActivityVIPExtendKeNew2.this.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2 activity) {
        return activity.phoneTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2 activity) {
        return activity.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityVIPExtendKeNew2 activity) {
        return activity.amountTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPExtendKeNew2 activity) {
        return activity.firebaseAuth;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeNew2 activity) {
        return activity.firebaseFirestore;
    }

    /**
     * Hides the soft keyboard for the window of the focused view. A plain new View stands in when
     * nothing has focus, so getWindowToken always has a receiver.
     */
    public
    static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }


    /**
     * Sets up the screen in a fixed order: views and helpers, the price HUD, the instructions
     * dialog, the asynchronous fee read, and then the radio and submit listeners. The listeners
     * are attached before the fee read completes, so they can fire while the fee strings and
     * paymentToken are still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Keeps the soft keyboard closed when the window first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);


        Toolbar toolbar = findViewById(R.id.toolbar2);


        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();

        // Guarded because getSupportActionBar can return null before or without a toolbar set as
        // the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);

        this.networkChecker = new InternetConnectionHelper(this);
        // Initialize the ApiRequestProcessor and pass the Context
        paymentApiClient = new ApiRequestProcessor(this);

        // First connectivity snapshot; submit takes a new one before sending.
        internetAvailable = networkChecker.isConnected();


        // Non-cancellable spinner that blocks the form while prices load. It is dismissed in the
        // fee callback, or right away when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        // Separate helper instance used here only to call showNoConnectionDialog; setup continues
        // after the call.
        final InternetConnectionHelper connectionHelper = new InternetConnectionHelper(this);
        connectionHelper.showNoConnectionDialog();


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(
                getApplicationContext());


        submitButton = (Button) findViewById(R.id.btnSave);


        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);

        payment_instructions = (TextView) findViewById(R.id.payment_instructions);

        // The span runs from 0 to the string's length, so the whole label is underlined.
        String underlinedlink = "CLICK HERE TO SEE PAYMENT INSTRUCTIONS";
        SpannableString content = new SpannableString(underlinedlink);
        content.setSpan(new UnderlineSpan(), 0, underlinedlink.length(), 0);
        payment_instructions.setText(content);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);


        // The network names come from a resource array, shown with the same item layout for the
        // closed spinner and its dropdown.
        ArrayAdapter<CharSequence> goaladapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);
        goaladapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(goaladapter);
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);

        radioMonth = (RadioButton) findViewById(R.id.radioMonth);
        radioNintydays = (RadioButton) findViewById(R.id.radionintydays);


        // Show the custom view in the action bar.
        actionbar.setDisplayShowCustomEnabled(true);


        // Built once and shown at once. The same builder is shown again from the instructions
        // label. Its positive button moves focus to the phone field before dismissing, so the user
        // can type the number next.
        FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(this)

                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")

                .setTextSubTitle("Instructions. ")

                .setBody(R.string.mpesapaymentinstructions)

                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        FancyAlertDialog.Builder builder = alert;

        builder.show();



        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Shows the builder created above again, so every display has the same title, body
                // and button.
                builder.show();



            }
        });


        // Formatting the date and time
        String date_n = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();




        // Fees and the payment credential are read only for a signed-in user. Without one, the HUD
        // is dismissed and the fee fields remain null.
        if (firebaseAuth.getCurrentUser() != null) {


            String firebasechatuserid = firebaseAuth.getCurrentUser().getUid();

            // Single read of the payments/constants document. It holds the credential, the fee for
            // every plan and the savings text for the longer plans.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {

                            // getData returns a map, and String.valueOf turns a missing key's null
                            // into the text "null" rather than throwing.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            dayFee = String.valueOf(document.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("ke_new_month_vip_fee"));
                            nintyDaysFee = String.valueOf(document.getData().get("ke_nintydays_vip_fee"));

                            weekSave = String.valueOf(document.getData().get("ke_save_week"));
                            fortnightSave = String.valueOf(document.getData().get("ke_save_fortnight"));
                            monthSave = String.valueOf(document.getData().get("ke_save_month"));
                            nintyDaysSave = String.valueOf(document.getData().get("ke_save_nintydays"));

                            // Matches the week case of the radio listener, so the week plan is the
                            // default shown before any radio button is touched.
                            getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2.this).setText("Service Charge + \n 7 days Subscription of KES " + weekFee + "\n " + weekSave);
                            getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setText(weekFee);


                            dayPlanSelected = false;
                            weekPlanSelected = true;
                            fortnightPlanSelected = false;
                            monthPlanSelected = false;
                            nintyDaysPlanSelected = false;

                            // The submit button is made visible only here, once the fees and
                            // paymentToken have been filled from an existing constants document.
                            submitButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs in every outcome of the read (failure, missing document or success), so
                    // the loading HUD does not stay over the form once the read finishes.
                    progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }



        // Each case writes the plan's description, puts that plan's fee into the amount field and
        // sets exactly one plan flag, keeping the flags consistent with the amount that submit
        // will send.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    // The day plan text has no savings line, unlike the other four plans.
                    case R.id.radioDay:

                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2.this).setText("Service Charge + \n 1 day Subscription of KES "+dayFee);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setText(dayFee);

                        dayPlanSelected = true;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        nintyDaysPlanSelected = false;



                        break;

                    case R.id.radioWeek:
                        // do operations specific to this selection



                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2.this).setText("Service Charge + \n 7 days Subscription of KES "+weekFee+"\n "+weekSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setText(weekFee);


                        dayPlanSelected = false;
                        weekPlanSelected = true;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        nintyDaysPlanSelected = false;



                        break;
                    case R.id.radiofortnight:

                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2.this).setText("Service Charge + \n 14 days Subscription of KES "+fortnightFee+"\n "+fortnightSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setText(fortnightFee);


                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = true;
                        monthPlanSelected = false;
                        nintyDaysPlanSelected = false;

                        break;


                    case R.id.radioMonth:


                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2.this).setText("Service Charge + \n 30 days Subscription of KES "+monthFee+"\n "+monthSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setText(monthFee);

                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        monthPlanSelected = true;
                        fortnightPlanSelected = false;
                        nintyDaysPlanSelected = false;

                        break;

                    case R.id.radionintydays:
                        // do operations specific to this selection


                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew2.this).setText("Service Charge + \n 90 days Subscription of KES "+nintyDaysFee+"\n "+nintyDaysSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setText(nintyDaysFee);


                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        monthPlanSelected = false;
                        fortnightPlanSelected = false;
                        nintyDaysPlanSelected = true;



                        break;
                }
            }

        });



        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Whatever the amount field holds at submit time is sent. Normally this is the fee
                // the plan selection placed there.
                amount = getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString();

                errorMessage = "";


                hideKeyboard(tap2paypdtnActivityVIPExtendKeNew2.this);

                // Every failing check sets an error on its field and marks cancel. focusView ends
                // up as the last failing field, which receives focus.
                boolean cancel = false;
                View focusView = null;


                // Check for a valid amount.
                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityVIPExtendKeNew2.this);
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this);
                    cancel = true;
                }

                // All five matchers test the raw phone field text, and it must match at least one
                // of them. An empty number also fails here, so the pattern error replaces the
                // required-field error set just above.
                Matcher matcher011 = pattern011.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString());
                Matcher matcher70 = pattern70Series.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString());
                Matcher matcher74 = pattern74Series.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString());
                Matcher matcher75 = pattern75Series.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString());
                Matcher matcher76 = pattern76Series.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).getText().toString());

                if (
                    !(
                        matcher011.matches()||
                                matcher70.matches()||
                                matcher74.matches()||
                        matcher75.matches()||
                        matcher76.matches()
                    )
                ) {
                    getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this).setError("Enter a valid Mpesa number");
                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtendKeNew2.this);
                    cancel = true;
                }


                if (cancel) {
                    // There was an error; don't send the payment request and focus the
                    // last form field with an error.
                    focusView.requestFocus();
                } else {

                    // Connectivity is re-read just before sending. When offline, an alert is shown
                    // and nothing is sent, leaving the form as it is.
                    internetAvailable = networkChecker.isConnected();
                    if (!internetAvailable) {
                        paymentApiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {


                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("amount", amount);
                            // All accepted patterns begin with 0, so every validated number enters
                            // this branch. The first 0 is replaced by the 254 prefix: for example,
                            // 0712345678 becomes 254712345678. The regex (0) is a group matching a
                            // literal 0, and replaceFirst changes only its first occurrence.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                jsonBody.put("partyId", phoneNumber);
                            }
                            jsonBody.put("payeeNote", "Powellpay");
                            jsonBody.put("payerMessage", "Powellpay");

                            // A fresh UUID ties the response text to this submit; see referenceId.
                            UUID uuid = UUID.randomUUID();
                            referenceId = String.valueOf(uuid);

                            jsonBody.put("ref_id", referenceId);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Replaces the price HUD in progressHud. The new spinner stays up until
                        // onPostExecute, onCancelled or onDestroy dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        // The task keeps this body. execute runs doInBackground on a worker thread
                        // and delivers the result to onPostExecute on the UI thread.
                        paymentRequestTask = new  PaymentRequestTask(jsonBody);
                        paymentRequestTask.execute((Void) null);


                    }
                }

            }
        });




    }

    /**
     * Dismisses a HUD that is still showing, so it does not outlive the window. The field is then
     * nulled so later callbacks that check for null skip it.
     */
    @Override
    public void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }


    /**
     * The toolbar's up arrow finishes this activity. Any other item is passed on to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);

    }


    /**
     * Sends the payment request on a worker thread and interprets the returned text on the UI
     * thread. As a non-static inner class, it reads the activity's paymentToken, referenceId, plan
     * flags and progressHud directly.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        public JSONObject requestBody;

        public PaymentRequestTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public String doInBackground(Void... voids) {


            // This blocking network call is allowed here because doInBackground runs off the UI
            // thread. The token sent is the one loaded from the constants document.
            String paymentResponse = paymentApiClient.postRequest(requestBody, "kecollect2", paymentToken);

            return paymentResponse;
        }

        @Override
        public void onPostExecute(final String paymentResponse) {
            // Cleared first so the field shows that no task is running, whichever branch follows.
            paymentRequestTask = null;

            // There are three outcomes. If the text contains the reference id and "success", the
            // payment is recorded. If it contains the id but not "success", the text is shown as
            // an error. If it lacks the id, the text is shown as an error too.
            if (paymentResponse.toLowerCase().contains(referenceId)) {


                if (paymentResponse.toLowerCase().contains("success")) {


                    // Nothing is written to Firestore unless a user is signed in; the user id
                    // becomes the key of the subscriber document.
                    if (getFirebaseAuth(tap2paypdtnActivityVIPExtendKeNew2.this).getCurrentUser() != null) {


                        String firebasechatuserid = getFirebaseAuth(tap2paypdtnActivityVIPExtendKeNew2.this).getCurrentUser().getUid();

                        final String user_id = firebasechatuserid;



                        // The waiting HUD is swapped for a local processing HUD, which the three
                        // Firestore callbacks below dismiss.
                        if (progressHud != null) progressHud.dismiss();

                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The write uses update, which requires this user's VIPPaidSubscribers
                        // document to exist already. If it does not, the task fails and the error
                        // branch below shows the message.
                        Map<String, Object> paid_data = new HashMap<String, Object>();
                        paid_data.put("user_id", user_id);
                        // FieldValue.serverTimestamp has Firestore set the time on the server, so
                        // the extension is measured from server time rather than the device clock.
                        paid_data.put("paid_timestamp", FieldValue.serverTimestamp());

                        // Saving the data to Firestore
                        getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeNew2.this).collection("VIPPaidSubscribers").document(user_id)
                                .update(paid_data).addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // The timestamp is read back instead of computed locally because
                                // the server fills serverTimestamp, and the client does not know
                                // its value until it reads the document.
                                if (task.isSuccessful()) {

                                    // Get your paid_timestamp and days_left values from Firestore
                                    getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeNew2.this).collection("VIPPaidSubscribers")
                                            .document(user_id)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        // days_left must be stored as an integer, which
                                                        // Firestore returns as a Long for the cast. That day
                                                        // count is added on top of the selected plan's
                                                        // length.
                                                        if (document.exists()) {
                                                            // Get the "paid_timestamp" from Firestore
                                                            Timestamp paidTimestampFromFirestore = document.getTimestamp("paid_timestamp");

                                                            // Convert the Firestore timestamp to milliseconds since epoch
                                                            long paidTimestamp = paidTimestampFromFirestore.toDate().getTime();

                                                            // Retrieve "days_left" from Firestore
                                                            long daysLeft = (Long) document.getData().get("days_left");

                                                            // Convert daysLeft to milliseconds
                                                            long daysToAddInMilliseconds = daysLeft * 24 * 60 * 60 * 1000; // Assuming daysLeft is in days

                                                            // Add 90 days if the 90-day plan is selected
                                                            if (nintyDaysPlanSelected) {
                                                                // The plan checks are separate ifs, but at most one
                                                                // flag is true, so at most one assignment runs.
                                                                // Example: daysLeft 3 gives 3*24*60*60*1000 =
                                                                // 259200000 ms. With the week plan, extensionMillis
                                                                // = 604800000 + 259200000 = 864000000 ms, which is
                                                                // ten days after paid_timestamp.
                                                                extensionMillis = 7776000000L + daysToAddInMilliseconds; // 90 days in milliseconds
                                                            }

                                                            // Adjust the calculations based on plan selected
                                                            if (monthPlanSelected) {
                                                                extensionMillis = 2592000000L + daysToAddInMilliseconds; // 30 days in milliseconds for the monthly plan
                                                            }
                                                            if (weekPlanSelected) {
                                                                extensionMillis = 604800000L + daysToAddInMilliseconds; // 7 days in milliseconds for the weekly plan
                                                            }

                                                            if (fortnightPlanSelected) {
                                                                extensionMillis = 1209600000L + daysToAddInMilliseconds; // 14 days in milliseconds for the fortnight plan
                                                            }

                                                            if (dayPlanSelected) {
                                                                // Example: with daysLeft 0 the result is exactly
                                                                // 86400000 ms, one day after the payment time.
                                                                extensionMillis = daysToAddInMilliseconds + 86400000L; // 1 day in milliseconds for the day plan
                                                            }

                                                            // Calculate the new expiry_timestamp
                                                            long newExpirationTimestamp = paidTimestamp + extensionMillis;

                                                            // Save the expiry_timestamp to Firestore
                                                            Map<String, Object> updates = new HashMap<>();
                                                            // Stored as a plain long of epoch milliseconds, not
                                                            // a Firestore Timestamp, so code that reads
                                                            // expiry_timestamp must treat it as a number.
                                                            updates.put("expiry_timestamp", newExpirationTimestamp);

                                                            getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeNew2.this).collection("VIPPaidSubscribers")
                                                                    .document(user_id)
                                                                    .update(updates)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            // On success a toast is shown and MainActivity is
                                                                            // started with FLAG_ACTIVITY_CLEAR_TOP. If an
                                                                            // instance of it is already in the task, the
                                                                            // activities above it are closed. This screen then
                                                                            // finishes.
                                                                            if (task.isSuccessful()) {
                                                                                // Expiry date added successfully
                                                                                ToastHelper.showSuccess(tap2paypdtnActivityVIPExtendKeNew2.this,
                                                                                        "VIP Subscription extended successfully!",
                                                                                        Toast.LENGTH_SHORT,
                                                                                        true).show();


                                                                                Intent intent;
                                                                                intent = new Intent(tap2paypdtnActivityVIPExtendKeNew2.this, MainActivity.class);

                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                                                startActivity(intent);



                                                                                finish();
                                                                                // finish only schedules destruction, so the
                                                                                // processing HUD can still be dismissed on this
                                                                                // line.
                                                                                processingHud.dismiss();

                                                                            } else {
                                                                                // Failed to add expiry date
                                                                                processingHud.dismiss();
                                                                                // A failed expiry write drops the processing HUD and
                                                                                // shows the exception message in a long toast. The
                                                                                // paid timestamp written earlier remains.
                                                                                String errorMessage = task.getException().getMessage();
                                                                                ToastHelper.showError(getApplicationContext(),
                                                                                        "Error: " + errorMessage,
                                                                                        Toast.LENGTH_LONG,
                                                                                        true).show();
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    } else {
                                                        // Error while retrieving document
                                                        String errorMessage = task.getException().getMessage();
                                                        // A failed read-back stops the chain here, so no
                                                        // expiry is computed or written.
                                                        ToastHelper.showError(getApplicationContext(),
                                                                "Error: " + errorMessage,
                                                                Toast.LENGTH_LONG,
                                                                true).show();

                                                        processingHud.dismiss();
                                                    }
                                                }
                                            });
                                } else {
                                    // A failed timestamp write ends the flow before any read or
                                    // expiry calculation takes place.
                                    processingHud.dismiss();
                                    String errorMessage = task.getException().getMessage();
                                    ToastHelper.showError(getApplicationContext(),
                                            "Error: " + errorMessage,
                                            Toast.LENGTH_LONG,
                                            true).show();
                                }


                            }
                        });

                    }

                } else {

                    // The id matched but the text has no "success" marker, so the raw response
                    // text is shown as the error.
                    ToastHelper.showError(getApplicationContext(),
                            paymentResponse,
                            Toast.LENGTH_LONG,
                            true).show();

                    if (progressHud != null) progressHud.dismiss();

                }


            } else {


                paymentResponse.toLowerCase().contains("incorrect");

                // The response did not contain this request's reference id, so the waiting HUD is
                // dropped and the raw text shown. Nothing is written to Firestore.
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(),
                        paymentResponse,
                        Toast.LENGTH_LONG,
                        true).show();
            }

        }

        /**
         * Runs instead of onPostExecute when the task is cancelled. It clears the task field and
         * drops the waiting HUD without touching Firestore.
         */
        @Override
        public void onCancelled() {
            paymentRequestTask = null;


            if (progressHud != null) progressHud.dismiss();
        }
    }


}
