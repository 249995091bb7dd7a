/*
 * Lets a signed-in user pay for a VIP extension by mobile money and then moves their subscription
 * expiry forward in Firestore. onCreate reads the plan fees, savings texts and payment token from
 * the payments/constants document and defaults to the 7-day plan. The radio group then changes the
 * shown fee, the amount field and the plan flags together. The save button checks the amount,
 * network and phone, builds a JSON request keyed by a fresh UUID and runs PaymentRequestTask off
 * the main thread. On a confirmed response the task stamps a server paid time, reads it back with
 * days_left, writes expiry_timestamp and returns to MainActivity.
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

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

public class tap2paypdtnActivityVIPExtendZmNew3 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityVIPExtendZmNew3.class.getSimpleName();
    /**
     * Provider id sent as provider_id, or the literal text "null" while the spinner is on its
     * placeholder row; submit is refused while it holds "null".
     */
    public String selectedNetwork;
    /**
     * Plan selectors kept one-hot: the price load and every radio case set exactly one to true and
     * the rest to false. After a successful payment they pick how many days are added. All stay
     * false until the prices arrive or a radio button is checked.
     */
    public Boolean dayFlag = false, weekFlag = false, fortnightFlag = false, monthFlag = false,ninetyDaysFlag = false;
    private EditText amountTil, phoneTil;
    public Button saveButton;
    /**
     * Read from the form on each submit; phoneNumber is then rewritten to its 260-prefixed form
     * before it is sent, and pin is only ever set to the empty string.
     */
    public String amount, phoneNumber, pin;
    private String mToken, mtn_username;
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth, radioNintydays;
    private RadioGroup radioGroup;
    /**
     * Filled with String.valueOf of the constants document fields, so a missing key becomes the
     * text "null". Each value is both shown to the user and copied into the amount field that is
     * sent as the payment amount.
     */
    public String dayFee, weekFee, fortnightFee, monthFee,ninetyDaysFee;
    private TextView phone_verification, payment_instructions;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    private SessionManager session;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * New random UUID text made on each submit. The payment response is accepted only if it
     * contains this value, so a reply for an earlier attempt is not taken as this one.
     */
    public String refId;
    /**
     * Read from the constants document in onCreate; paymentToken is passed with every payment
     * POST, so a submit before the prices load sends a null token.
     */
    public String paymentId, paymentToken;
    public ApiRequestProcessor paymentClient;
    public Map<String, String> params = new HashMap<>();
    /**
     * One field reused for two loaders: the "Loading Prices" spinner from onCreate and later the
     * payment-wait spinner created on submit. dismissProgressHud and onDestroy both act on
     * whichever one it currently holds.
     */
    public KProgressHUD progressHud;
    public Boolean internetConnected = false;
    public InternetConnectionHelper internetChecker;
    /**
     * Points to the running payment request; it is set back to null when the task finishes or is
     * cancelled.
     */
    public PaymentRequestTask paymentTask;
    private StorageReference storageReference;
    public Spinner networkSpinner;
    /**
     * Days to add to the paid time, in milliseconds: the days already left plus the length of the
     * chosen plan. It is only assigned in the branch for a true flag, so with no flag set it keeps
     * its earlier value, which is 0 on first use.
     */
    public long expiryOffsetMillis;
    public Calendar calendar = Calendar.getInstance();
    /**
     * Marketing lines shown under the fee for the longer plans; the 1-day plan has none.
     */
    public String weekSaving,fortnightSaving,monthSaving,ninetyDaysSaving;
    public Map<String, String> amounts = new HashMap<>();
    public Map<String, String> savings = new HashMap<>();
    /**
     * Accepts exactly ten digits: a leading 0, then 1-9, then eight more digits. For example
     * 0971234567 passes, while 971234567 (nine digits) and 0071234567 (second digit 0) fail.
     */
    public Pattern phoneNumberPattern = Pattern.compile("^0[1-9]\\d{8}$");

    /**
     * Static accessors hand out this instance's private views and Firebase handles; the
     * instructions dialog callback and PaymentRequestTask reach the fields through them.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityVIPExtendZmNew3 instance) {
        return instance.phoneTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityVIPExtendZmNew3 instance) {
        return instance.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityVIPExtendZmNew3 instance) {
        return instance.amountTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPExtendZmNew3 instance) {
        return instance.firebaseAuth;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPExtendZmNew3 instance) {
        return instance.firebaseFirestore;
    }

    /**
     * The soft keyboard is closed through the window token of the view that has focus. When no
     * view has focus nothing is hidden.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Keeps the keyboard closed when the screen opens, so the instructions dialog and the fee
        // text are not covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        Toolbar toolbar = this.findViewById(R.id.toolbar2);
        this.setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        //check network availability
        internetChecker = new InternetConnectionHelper(this);

        // Client that performs the payment POST in PaymentRequestTask and shows the "Internet is
        // Required!" alert when the submit-time connection check fails.
        paymentClient = new ApiRequestProcessor(this);

        //configure network availability
        internetConnected = internetChecker.isConnected();

        //Show loader
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        new InternetConnectionHelper(this).showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        saveButton = (Button) findViewById(R.id.btnSave);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);

        payment_instructions = (TextView) findViewById(R.id.payment_instructions);
        // The underline span runs from index 0 to the full length, so the whole prompt looks like
        // a link; the tap listener below reopens the instructions dialog.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);

        // Spinner click listener
        ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.zm_mobile_money_networks3, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        // Apply the adapter to the spinner
        networkSpinner.setAdapter(dataAdapter);

        //assign initially the "null" placeholder to selectedNetwork
        selectedNetwork = "null";

        //select the first item on loading
        networkSpinner.setSelection(0);

        //select from the spinner
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions must follow the order of the zm_mobile_money_networks3 array: row 0 is
                // the prompt, then rows 1 to 3 map to the three provider ids. A row beyond 3 would
                // leave the previous selection in place.
                if (position == 0) {
                    selectedNetwork = "null";
                }

                if (position == 1) {
                    selectedNetwork = "airtel_zm";
                }

                if (position == 2) {
                    selectedNetwork = "mtn_zm";
                }

                if (position == 3) {
                    selectedNetwork = "zamtel_zm";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Treats an empty selection like the placeholder row, so validation still blocks
                // the submit.
                selectedNetwork = "null";
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radio);

        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);
        radioNintydays = (RadioButton) findViewById(R.id.radionintydays);

        ab.setDisplayShowCustomEnabled(true);

        final FancyAlertDialog.Builder paymentInstructionsDialog;
        // Built once and reused: it opens straight away and again on every tap of the instructions
        // text. Its OK button moves focus to the phone field, where the user types next.
        paymentInstructionsDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog d) {
                        getPhoneTil(tap2paypdtnActivityVIPExtendZmNew3.this).requestFocus();
                        d.dismiss();             // this method close the dialog box.
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        // Opens before the prices have loaded, so the instructions appear over the loading
        // spinner.
        paymentInstructionsDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentInstructionsDialog.show();
            }
        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = dateFormat.format(c.getTime());

        //User is logged in
        //get user uid
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices are only fetched for a signed-in user; otherwise the loader is dismissed at once
        // and every fee stays null.
        if (firebaseAuth.getCurrentUser() != null) {
            final String userId = firebaseAuth.getCurrentUser().getUid();

            //Get the amount to pay
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // Fields are copied only when the read succeeds and the document exists. On
                    // any other outcome the fees stay null, but the loader is still dismissed
                    // below.
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {

                            //assign the payment id and token
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            // The token read here is the one PaymentRequestTask sends, so it must
                            // arrive before a submit.
                            paymentToken = String.valueOf(document.getData().get("payment_token"));

                            //assign the vip fee
                            dayFee = String.valueOf(document.getData().get("zm_day_vip_fee"));
                            // The week and month fees come from the zm_new_ keys, while the day,
                            // fortnight and 90-day fees use the older key names.
                            weekFee = String.valueOf(document.getData().get("zm_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("zm_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("zm_new_month_vip_fee"));
                            ninetyDaysFee = String.valueOf(document.getData().get("zm_nintydays_vip_fee"));

                            weekSaving = String.valueOf(document.getData().get("zm_save_week"));
                            fortnightSaving = String.valueOf(document.getData().get("zm_save_fortnight"));
                            monthSaving = String.valueOf(document.getData().get("zm_save_month"));
                            ninetyDaysSaving = String.valueOf(document.getData().get("zm_save_nintydays"));

                            // Starts in the 7-day plan state: the same text, amount and flags as
                            // the week radio case, whether or not that radio button is checked in
                            // the layout.
                            phone_verification.setText("Service Charge + \n 7 days Subscription of ZMW Kwacha " + weekFee+"\n "+weekSaving);
                            amountTil.setText(weekFee);
                            dayFlag = false;
                            weekFlag = true;
                            monthFlag = false;
                            fortnightFlag = false;
                            ninetyDaysFlag = false;
                            // The save button is only made visible here, after the fees are in
                            // place.
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // Runs for success, a failed read and a missing document alike, so the
                    // "Loading Prices" spinner never stays up after the read completes.
                    dismissProgressHud();
                }
            });
        } else {
            dismissProgressHud();
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each case rewrites the label, puts that plan's fee into the amount field and
                // makes its own flag the only true one. A checked id not listed here changes
                // nothing.
                switch (checkedId) {
                    case R.id.radioDay:
                        // The 1-day label has no savings line, unlike the other four plans.
                        phone_verification.setText("Service Charge + \n 1 day Subscription of ZMW Kwacha " + dayFee);
                        amountTil.setText(dayFee);
                        dayFlag = true;
                        weekFlag = false;
                        monthFlag = false;
                        fortnightFlag = false;
                        ninetyDaysFlag = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of ZMW Kwacha " + weekFee+"\n "+weekSaving);
                        amountTil.setText(weekFee);
                        weekFlag = true;
                        dayFlag = false;
                        monthFlag = false;
                        fortnightFlag = false;
                        ninetyDaysFlag = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of ZMW Kwacha " + fortnightFee+"\n "+fortnightSaving);
                        amountTil.setText(fortnightFee);
                        fortnightFlag = true;
                        dayFlag = false;
                        weekFlag = false;
                        monthFlag = false;
                        ninetyDaysFlag = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of ZMW Kwacha " + monthFee+"\n "+monthSaving);
                        amountTil.setText(monthFee);
                        monthFlag = true;
                        dayFlag = false;
                        weekFlag = false;
                        fortnightFlag = false;
                        ninetyDaysFlag = false;
                        break;
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of ZMW Kwacha " + ninetyDaysFee+"\n "+ninetyDaysSaving);
                        amountTil.setText(ninetyDaysFee);
                        ninetyDaysFlag = true;
                        dayFlag = false;
                        weekFlag = false;
                        monthFlag = false;
                        fortnightFlag = false;
                        break;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is taken from the editable field, so a value typed over the filled-in
                // fee is what gets sent.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                pin = "";

                //accept the inputs
                boolean cancel = false;
                View focusView = null;

                hideKeyboard(tap2paypdtnActivityVIPExtendZmNew3.this);

                // All checks run rather than stopping at the first failure. Each later failing
                // field replaces focusView, so when both the amount and the phone fail, focus goes
                // to the phone field.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // The network check sets no focusView, so a missing network is reported only by
                // the toast.
                if (selectedNetwork.equalsIgnoreCase("null")) {
                    ToastHelper.info(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // An empty phone number also fails this pattern, so its "required" error is
                // replaced by the "valid number" message. For example, "" sets both errors in turn
                // and the second one is the one shown.
                if (!phoneNumberPattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    //There is an error; focus the form field with an error, if any.
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Connectivity is checked again at submit time, because the value found in
                    // onCreate may be out of date.
                    internetConnected = internetChecker.isConnected();
                    if (!internetConnected) {

                        paymentClient.showAlert("Internet Connection", "Internet is Required!");
                        return;

                    }

                    //assign the payment parameters
                    JSONObject data = new JSONObject();
                    // A JSONException from a put is only printed and the request is still sent.
                    // Keys added before the failure stay in the object.
                    try {

                        // The reference is stored in refId before the request goes out, because
                        // onPostExecute matches the response against it.
                        UUID uuid = UUID.randomUUID();
                        refId = String.valueOf(uuid);
                        data.put("ref_id", refId);
                        data.put("provider_id", selectedNetwork);

                        // Always true here, because the pattern check needs a leading 0.
                        // replaceFirst swaps that first 0 for 260, so 0971234567 becomes
                        // 260971234567, which goes out as partyId.
                        if (phoneNumber.startsWith("0")) {
                            phoneNumber = phoneNumber.replaceFirst("(0)", "260");
                            data.put("partyId", phoneNumber);
                        }

                        // The amount is sent as the text from the form, with the currency fixed to
                        // ZMW.
                        data.put("currency", "ZMW");
                        data.put("amount", amount);
                        data.put("payerMessage", "Acmepay");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new non-cancellable loader replaces the one in progressHud and stays up
                    // until onPostExecute or onCancelled dismisses it.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendZmNew3.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    //run the payment request
                    paymentTask = new PaymentRequestTask(data);
                    // Runs the POST away from the main thread; the response is then handled in
                    // onPostExecute back on the UI thread.
                    paymentTask.execute((Void) null);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A loader still showing is dismissed before the activity goes away, and the field is
        // cleared after that.
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }

        progressHud = null;
        super.onDestroy();
    }

    /**
     * Null-checked because progressHud is cleared in onDestroy; it dismisses only the loader the
     * field currently points to.
     */
    private void dismissProgressHud() {
        if (progressHud != null) {
            progressHud.dismiss();
        }
    }

    //intercept for pressed view buttons
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the toolbar's up arrow is handled here, and it closes this screen. Every other item
        // goes to the default handling.
        if ((item.getItemId() != android.R.id.home)) {
            return super.onOptionsItemSelected(item);
        } else {
            this.finish();
            return true;
        }
    }

    /**
     * Carries one payment request: it posts in the background and then checks the reply against
     * the outer refId before it updates the subscription records.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        public JSONObject request;

        public PaymentRequestTask(JSONObject request) {
            this.request = request;
        }

        @Override
        public String doInBackground(Void... params) {
            // The blocking call to postRequest runs on the background thread; its reply text goes
            // straight to onPostExecute.
            String result = paymentClient.postRequest(request, "dusupay_zmpdtn", paymentToken);
            return result;
        }

        @Override
        public void onPostExecute(String response) {
            // The reference is cleared before the reply is examined, so it is null no matter which
            // branch follows.
            paymentTask = null;
            // A random UUID prints as lowercase hex, so lowering the case of the response does not
            // stop it matching refId.
            if (response.toLowerCase().contains(refId)) {
                //process successful data
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    //check payment response for a payment trigger
                    String paymentResponse = jsonObject.getString("status_code");

                    //process message
                    String message = jsonObject.getString("message");
                    String ref_id = jsonObject.getString("ref_id");
                    String resp = jsonObject.getString("response");

                    // A payment counts as done only when status_code is "100" and the response
                    // field is "success", both compared without regard to case.
                    if (paymentResponse.equalsIgnoreCase("100") && resp.equalsIgnoreCase("success")) {
                        //the payment success is validated and can now be considered verified!
                        //notify user
                        if (response.toLowerCase().contains("success")) {

                            // The same success toast is queued twice, one after the other.
                            for (int i = 0; i < 2; i++) {
                                ToastHelper.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }

                            //User is logged in, update user specific data and proceed
                            if (getFirebaseAuth(tap2paypdtnActivityVIPExtendZmNew3.this).getCurrentUser() != null) {

                                final String userId = getFirebaseAuth(tap2paypdtnActivityVIPExtendZmNew3.this).getCurrentUser().getUid();

                                //dismiss the payment loader
                                dismissProgressHud();

                                //show loader
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendZmNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();

                                //update the paid timestamp of the vip subscriber
                                Map<String, Object> updateTimestamp = new HashMap<>();
                                updateTimestamp.put("user_id", userId);
                                // The server timestamp is resolved by Firestore when it writes, so
                                // the real paid time is only known from the read-back below.
                                updateTimestamp.put("paid_timestamp", FieldValue.serverTimestamp());

                                // update() only changes an existing document; if the user has no
                                // VIPPaidSubscribers document the task fails and the error branch
                                // shows its message.
                                getFirebaseFirestore(tap2paypdtnActivityVIPExtendZmNew3.this).collection("VIPPaidSubscribers").document(userId).update(updateTimestamp).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {

                                            // The document is read again to get the resolved
                                            // paid_timestamp and the current days_left, which feed
                                            // the expiry calculation.
                                            getFirebaseFirestore(tap2paypdtnActivityVIPExtendZmNew3.this).collection("VIPPaidSubscribers").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {

                                                            // Get from the db
                                                            Timestamp vip_timestamp = document.getTimestamp("paid_timestamp");
                                                            // Converted to epoch milliseconds, so the day
                                                            // offsets below can be added to it directly.
                                                            Long paidTimestamp = vip_timestamp.toDate().getTime();

                                                            //get no of days
                                                            long remaining_km = (long) document.getData().get("days_left");
                                                            // Turns the days still remaining into milliseconds:
                                                            // 3 days gives 3 × 86,400,000 = 259,200,000.
                                                            long remaining_ms = remaining_km * 24 * 60 * 60 * 1000;

                                                            //get the number of days units for user to subscribe
                                                            if (ninetyDaysFlag) {
                                                                // The 90-day and 30-day lengths use long arithmetic,
                                                                // because their millisecond counts (7,776,000,000
                                                                // and 2,592,000,000) are larger than the int maximum
                                                                // of 2,147,483,647.
                                                                expiryOffsetMillis = 90L * 24 * 60 * 60 * 1000;
                                                                expiryOffsetMillis = remaining_ms + expiryOffsetMillis;
                                                            }

                                                            if (monthFlag) {
                                                                expiryOffsetMillis = 30L * 24 * 60 * 60 * 1000;
                                                                expiryOffsetMillis = remaining_ms + expiryOffsetMillis;
                                                            }

                                                            if (weekFlag) {
                                                                // Calculated as an int, 7 days is 604,800,000 and 14
                                                                // days is 1,209,600,000, both below the int limit,
                                                                // and the result is then widened to long.
                                                                expiryOffsetMillis = 7 * 24 * 60 * 60 * 1000;
                                                                expiryOffsetMillis = remaining_ms + expiryOffsetMillis;
                                                            }

                                                            if (fortnightFlag) {
                                                                expiryOffsetMillis = 14 * 24 * 60 * 60 * 1000;
                                                                expiryOffsetMillis = remaining_ms + expiryOffsetMillis;
                                                            }

                                                            if (dayFlag) {
                                                                expiryOffsetMillis = 24 * 60 * 60 * 1000;
                                                                expiryOffsetMillis = remaining_ms + expiryOffsetMillis;
                                                            }

                                                            Map<String, Object> updateFields = new HashMap<>();
                                                            // Expiry equals paid time plus the remaining days
                                                            // plus the plan length. For example, 3 days left on
                                                            // the 7-day plan gives 259,200,000 + 604,800,000 =
                                                            // 864,000,000 ms, which is 10 days after the paid
                                                            // time.
                                                            updateFields.put("expiry_timestamp", paidTimestamp + expiryOffsetMillis);

                                                            getFirebaseFirestore(tap2paypdtnActivityVIPExtendZmNew3.this).collection("VIPPaidSubscribers").document(userId).update(updateFields).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    if (task.isSuccessful()) {
                                                                        ToastHelper.success(tap2paypdtnActivityVIPExtendZmNew3.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                        //launch the home activity
                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendZmNew3.this, MainActivity.class);
                                                                        // CLEAR_TOP removes the screens above an existing
                                                                        // MainActivity, and finish then closes this one.
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        startActivity(intent);
                                                                        finish();

                                                                        //dismiss the loader
                                                                        processingHud.dismiss();

                                                                    } else {
                                                                        //dismiss the loader
                                                                        processingHud.dismiss();

                                                                        //show error message
                                                                        String error = task.getException().getMessage();
                                                                        // If the expiry write fails, paid_timestamp has
                                                                        // already been updated while expiry_timestamp keeps
                                                                        // its old value.
                                                                        ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                                    }
                                                                }
                                                            });

                                                        }
                                                    } else {
                                                        // When the read succeeds but the document does not
                                                        // exist, this branch is skipped and processingHud is
                                                        // never dismissed.
                                                        String error = task.getException().getMessage();
                                                        ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                        //dismiss the loader
                                                        processingHud.dismiss();
                                                    }
                                                }
                                            });

                                        } else {
                                            //dismiss the loader
                                            processingHud.dismiss();

                                            //show error message
                                            String error = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                        }
                                    }
                                });
                            }
                        } else {
                            //notify user
                            ToastHelper.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            //dismiss loader
                            dismissProgressHud();
                        }

                    } else {
                        // The provider's message is shown three times as a warning, but only when
                        // the reply's ref_id matches this attempt.
                        if (ref_id.equalsIgnoreCase("" + refId)) {
                            for (int i = 0; i < 3; i++) {
                                ToastHelper.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            //dismiss loader
                            dismissProgressHud();
                        }
                    }

                } catch (JSONException err) {
                    // A body that contains refId but is not valid JSON, or lacks one of the
                    // expected keys, ends up here. The loader is dismissed and the parser's
                    // message is shown.
                    err.printStackTrace();
                    //dismiss loader
                    dismissProgressHud();
                    ToastHelper.error(getApplicationContext(), "Error: " + err.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else {
                //show notification if success was not attained
                if (response.toLowerCase().contains("incorrect")) {
                    //dismiss loader
                    dismissProgressHud();

                    // A reply without refId is sorted only by whether it contains "incorrect".
                    // Both branches close the loader and show a short code, A909 or X909.
                    ToastHelper.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();

                } else {
                    //show an error message
                    //dismiss loader
                    dismissProgressHud();
                    ToastHelper.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
                }
            }
        }

        @Override
        public void onCancelled() {
            // Clears the task reference and closes the payment loader when the request is
            // cancelled.
            paymentTask = null;
            progressHud.dismiss();
        }
    }
}
