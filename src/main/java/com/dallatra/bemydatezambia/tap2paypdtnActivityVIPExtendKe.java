/*
 * Lets a signed-in user pay by Mpesa, in Kenyan shillings, to extend a VIP subscription, then
 * writes the new expiry to Firestore. onCreate reads fees and payment keys from the
 * payments/constants document, starts on the one-day plan, and lets the radio group change the
 * amount and the plan flags. The save button checks the phone number and amount, then starts a
 * Rave Mpesa charge. Its success and error callbacks both start PaymentVerifyTask, which asks the
 * backend about txRef. If the reply names txRef and says success, the task stamps the paid time
 * and sets expiry_timestamp to the paid time plus the days left plus the plan length.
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

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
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

import org.json.JSONObject;

import session.SessionManager;

/**
 * Acts as its own MpesaPaymentCallback. The manager built in the save handler reports back to
 * onSuccessful, onError and showProgressIndicator on this instance, and these share txRef,
 * currency, paymentToken and the plan flags with the click handler.
 */
public class tap2paypdtnActivityVIPExtendKe extends AppCompatActivity implements MpesaPaymentCallback {

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private RadioButton radioDay,radioWeek,radioMonth,radioFortnight;

    private EditText voucherTil;
    private EditText amountTil, phoneTil;
    public Spinner networkSpinner;
    private TextView phone_verification;

    /**
     * Holds the verification task while it runs, and is set back to null when it finishes or is
     * cancelled.
     */
    public PaymentVerifyTask verifyTask;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Spinner shown from the start of a charge until verification replies. It is dismissed by the
     * task's outcome branches, by onCancelled or by onDestroy.
     */
    public KProgressHUD progressHud;

    private static final String TAG = "tap2paypdtnActivityVIPExtendKe";

    public String currency;
    public String countryCode;


    public String publicKey;
    public String encryptionKey;
    public String email;
    public String phoneNumber;
    public String placeholder;
    /**
     * A new random UUID for each charge. It goes into the charge, into the verify payload, and is
     * searched for in the verify reply.
     */
    public String txRef;
    public String amount;
    private String mToken;
    public String paymentId;
    /**
     * Token read from the constants document and passed with every verify request in
     * doInBackground.
     */
    public String paymentToken;


    public MpesaPaymentManager paymentManager;
    public InternetConnectionHelper networkChecker;
    public ApiRequestProcessor apiClient;

    public ScrollView scrollView;
    public ProgressBar progressBar;

    public Button saveButton;
    public String weekSave,fortnightSave,monthSave;

    /**
     * Fee text for each plan as read from the constants document. The chosen one is copied into
     * the amount field, and that field's text is what gets charged.
     */
    public String dayFee;
    public String weekFee;
    public String fortnightFee;
    public String monthFee;

    /**
     * After the constants load, and after any radio change, exactly one of these flags is true.
     * The flag decides how many days are added when the expiry is computed.
     */
    public Boolean isDayPlan = false;
    public Boolean isWeekPlan = false;
    public Boolean isFortnightPlan = false;
    public Boolean isMonthPlan = false;
    /**
     * Days left plus the purchased plan length, in milliseconds. Set only inside the expiry
     * computation.
     */
    public long durationMillis;

    public Map<String, String> extraParams = new HashMap<>();
    public Boolean isConnected = false;

    public Calendar calendar = Calendar.getInstance();
    private SessionManager session;
    private StorageReference storageReference;

    public Map<String, String> pendingValues = new HashMap<>();
    public Map<String, String> savedValues = new HashMap<>();

    public Pattern mobilePatternZero = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * Phone formats accepted by the save handler. A number passes if it fully matches any one of
     * these: 011 then seven digits, 07 with 0, 1, 2 or 9 then seven digits, or the 074x, 075x and
     * 076x ranges followed by six digits.
     */
    public Pattern mobilePatternOneOne = Pattern.compile("^011\\d{7}$");

    public Pattern mobilePatternOne = Pattern.compile("^07[0129]\\d{7}$");

    public Pattern mobilePatternTwo = Pattern.compile("^074[0123568]\\d{6}$");

    public Pattern mobilePatternThree = Pattern.compile("^075[789]\\d{6}$");

    public Pattern mobilePatternFour = Pattern.compile("^076[89]\\d{6}$");
    private String network_username;


    /**
     * Builds the form, starts the read of the payment constants, and wires the spinner, the radio
     * group and the save button. Nothing can be charged until that read fills the keys and fees.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView textviewTitle = toolbar.findViewById(R.id.toolbar_title);

        //check connection to Internet
        networkChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        isConnected = networkChecker.isConnected();
        InternetConnectionHelper Nointernet = new InternetConnectionHelper(this);
        Nointernet.showNoConnectionDialog();

        //Firebase
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();


        // Session manager
        session = new SessionManager(getApplicationContext());               // Session class instance

        saveButton = (Button) findViewById(R.id.btnSave);
        voucherTil = (EditText) findViewById(R.id.rave_Voucher);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        //Mpesa
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // Preselects entry 1 and locks the spinner, so the user cannot pick another entry.
        // Position 0 is refused on save, and only position 1 leads to a charge.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        // Both reachable positions hide the voucher field.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }

                if(position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                ToastHelper.warning(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });


        radioGroup=(RadioGroup)findViewById(R.id.radio);
        radioDay = (RadioButton)findViewById(R.id.radioDay);
        radioWeek = (RadioButton)findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton)findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton)findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);
        //Date
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final String dateTime = simpleDateFormat.format(calendar.getTime());

        //Firebase
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        if (firebaseAuth.getCurrentUser() != null) {
            final String currentUserId = firebaseAuth.getCurrentUser().getUid();
            // Fees, keys, currency and the payments token all come from the single shared document
            // payments/constants. It is read once per screen creation, and only when a user is
            // signed in.
            final DocumentReference otherUserDocRef = firebaseFirestore.collection("payments").document("constants");


            otherUserDocRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // String.valueOf turns a missing key into the text "null" rather than
                            // a Java null.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));

                            countryCode = String.valueOf(document.getData().get("ke_country_code"));
                            currency = String.valueOf(document.getData().get("ke_currency"));
                            encryptionKey = String.valueOf(document.getData().get("ekey"));
                            publicKey = String.valueOf(document.getData().get("pkey"));
                            email = String.valueOf(document.getData().get("email"));


                            // The week and month fees come from the "new" keys, while the day and
                            // fortnight fees use plain keys.
                            dayFee = String.valueOf(document.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("ke_new_month_vip_fee"));

                            weekSave = String.valueOf(document.getData().get("ke_save_week"));
                            fortnightSave = String.valueOf(document.getData().get("ke_save_fortnight"));
                            monthSave = String.valueOf(document.getData().get("ke_save_month"));

                            // Sets the one-day plan as the starting choice and puts its fee into
                            // the amount field that the save handler charges.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of KES " + dayFee);
                            amountTil.setText(dayFee);

                            isDayPlan = true;

                            isMonthPlan = false;
                            isWeekPlan = false;
                            isFortnightPlan = false;


                            // The save button is shown here, after the fees and keys have been
                            // assigned.
                            saveButton.setVisibility(View.VISIBLE);

                        }
                    }
                }
            });

        }



        // Each choice rewrites the summary text, puts that plan's fee into the amount field and
        // sets exactly one plan flag. The week, fortnight and month choices also append their
        // savings text from the constants.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.
                OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {

                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of KES " + dayFee);
                        amountTil.setText(dayFee);

                        isDayPlan = true;
                        isMonthPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radioWeek:

                        phone_verification.setText("Service Charge + \n 7 days Subscription of KES " + weekFee + " \n" + weekSave);
                        amountTil.setText(weekFee);

                        isDayPlan = false;
                        isWeekPlan = true;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radiofortnight:

                        phone_verification.setText("Service Charge + \n 14 days Subscription of KES " + fortnightFee + "\n " + fortnightSave);
                        amountTil.setText(fortnightFee);

                        isDayPlan = false;
                        isMonthPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = true;
                        break;

                    case R.id.radioMonth:

                        phone_verification.setText("Service Charge + \n 30 days Subscription of KES " + monthFee + "\n " + monthSave);
                        amountTil.setText(monthFee);

                        isDayPlan = false;
                        isMonthPlan = true;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        break;
                }

            }
        });

        // Reads the amount and phone from the fields and runs every check without stopping, so all
        // errors get marked. Focus then goes to the field named by the last failing check.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                placeholder = "";

                View focusView = null;
                boolean cancel = false;

                // Position 0 is refused. Because the spinner is locked on 1, this only fires if
                // that selection changes.
                if(networkSpinner.getSelectedItemPosition() == 0){
                    ToastHelper.warning( getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();

                    cancel = true;
                    focusView = amountTil;
                }

                Matcher matcherMobileZero = mobilePatternOneOne.matcher(phoneTil.getText().toString());
                Matcher matcherMobileOne = mobilePatternOne.matcher(phoneTil.getText().toString());
                Matcher matcherMobileTwo = mobilePatternTwo.matcher(phoneTil.getText().toString());
                Matcher matcherMobileThree = mobilePatternThree.matcher(phoneTil.getText().toString());
                Matcher matcherMobileFour = mobilePatternFour.matcher(phoneTil.getText().toString());


                // Example: 0712345678 matches the 07 with 0, 1, 2 or 9 pattern and passes, while
                // 0731234567 matches none of the five patterns and is rejected.
                if (!matcherMobileZero.matches() && !matcherMobileOne.matches() && !matcherMobileTwo.matches() && !matcherMobileThree.matches() && !matcherMobileFour.matches()) {
                    phoneTil.setError("Enter a valid Mpesa number");
                    cancel = true;
                    focusView = phoneTil;
                }

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // An empty phone also fails every pattern, so its error is first the Mpesa message
                // and is then replaced here by the required-field text. Focus lands on the phone
                // field because this check runs last.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // At least one check set focusView whenever cancel is true, so the focus
                    // request always has a target.
                    focusView.requestFocus();
                } else {

                    // Connectivity is checked again at click time, because the value taken in
                    // onCreate may be out of date.
                    isConnected = networkChecker.isConnected();
                    if (!isConnected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }else {

                        // Not cancellable, so it stays up until a verification outcome or
                        // onDestroy dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // A fresh reference for each attempt, so the verify reply for this charge
                        // can be told apart from earlier ones.
                        txRef = UUID.randomUUID().toString();


                        // The amount text is parsed as a double, so a fee of 50 is charged as
                        // 50.0. The currency, email and keys come from the constants document, and
                        // onStagingEnv(false) selects the live environment.
                        RaveNonUIManager nonUIManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Merchant LTD")
                                .setNarration("Acmepay")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();


                        // The manager reports its result to this activity through the
                        // MpesaPaymentCallback methods.
                        paymentManager = new MpesaPaymentManager(nonUIManager, tap2paypdtnActivityVIPExtendKe.this);

                        // A charge starts only at position 1.
                        if (networkSpinner.getSelectedItemPosition() == 1) {
                            paymentManager.charge();
                        }


                    }




                }

            }
        });

    }

    /**
     * Dismisses the HUD before the activity is destroyed, because the HUD is attached to this
     * activity's window.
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
     * Does not rely on this callback alone. It packs txRef and currency and hands them to
     * PaymentVerifyTask, whose reply decides what happens next.
     */
    @Override
    public void onSuccessful(String s) {
        Log.d("VERIFICATION MESSAGE", s);

        JSONObject data = new JSONObject();
        try {
            data.put("txRef", txRef);
            data.put("currency", currency);

        } catch (Throwable t) {
            // If put fails, the payload may lack a field, but verification is still started.
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        verifyTask = new PaymentVerifyTask(data);
        verifyTask.execute((Void) null);
    }

    /**
     * Runs the same verification as onSuccessful. An error callback therefore still ends in the
     * backend's verdict, and the HUD is dismissed by that task's branches.
     */
    @Override
    public void onError(String s, @Nullable String s1) {
        Log.d("ERROR MESSAGE", s);

        JSONObject data = new JSONObject();
        try {
            data.put("txRef", txRef);
            data.put("currency", currency);

        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        verifyTask = new PaymentVerifyTask(data);
        verifyTask.execute((Void) null);
    }

    /**
     * Only logs. Progress is shown by progressHud, which the save handler and the verify task
     * manage.
     */
    @Override
    public void showProgressIndicator(boolean b) {
        Log.d("SHOW MESSAGE", "showing ");
    }

    /**
     * Posts the txRef and currency on a background thread, then reads the reply text on the UI
     * thread, where it updates Firestore and the screen.
     */
    public class PaymentVerifyTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public PaymentVerifyTask(JSONObject jsonPayload) {
            payload = jsonPayload;
        }

        @Override
        public String doInBackground(Void... params) {
            // Sends the payload with the token from the constants document. The returned string is
            // the text that onPostExecute inspects.
            return apiClient.postRequest(payload, "acme_pay/ke_verify", paymentToken);

        }

        @Override
        public void onPostExecute(final String success) {

            // Cleared first, so the field no longer holds a finished task whatever branch follows.
            verifyTask = null;

            Log.d("PASSX", success);
            Toast toast;


            // txRef is a lowercase UUID, so searching the lowercased reply for it still finds it.
            // A reply without it is treated as an error message and shown as it is.
            if (success.toLowerCase().contains(txRef)) {
                if (success.toLowerCase().contains("success")) {

                    toast =ToastHelper.success(getApplicationContext(),"SUCCESS",Toast.LENGTH_SHORT);
                    toast.show();

                    if (firebaseAuth.getCurrentUser() != null) {
                        final String currentUserId = firebaseAuth.getCurrentUser().getUid();

                        // The charge spinner is swapped for a new HUD that stays up during the
                        // Firestore steps below.
                        if (progressHud != null && progressHud.isShowing()) {
                            progressHud.dismiss();
                        }

                        final KProgressHUD hud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Extending VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        Map<String, Object> userPaidMap = new HashMap<>();

                        userPaidMap.put("user_id", currentUserId);
                        // serverTimestamp is filled in by Firestore with the server clock. The
                        // document is read back below to get that actual value instead of using
                        // the device time.
                        userPaidMap.put("paid_timestamp", FieldValue.serverTimestamp());


                        // update, not set, so this only succeeds if the user already has a
                        // VIPPaidSubscribers document. Each step below starts only after the
                        // previous one succeeds.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId).update(userPaidMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                    // Re-reads the document to get the resolved paid_timestamp and
                                    // the stored days_left.
                                    firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {

                                                DocumentSnapshot document = task.getResult();
                                                if (document.exists()) {
                                                    Timestamp paidTimestamp = document.getTimestamp("paid_timestamp");
                                                    long paidTimestampMillis = paidTimestamp.toDate().getTime();
                                                    // days_left is cast to long and converted from days
                                                    // to milliseconds at 86,400,000 per day.
                                                    long daysLeftMillis = (long) (document.getData().get("days_left")) * 24 * 60 * 60 * 1000;

                                                    // remaining days plus the length of the purchased plan
                                                    if (isMonthPlan) {
                                                        durationMillis = daysLeftMillis + 30 * 24 * 60 * 60 * 1000L;
                                                    }
                                                    if (isWeekPlan) {
                                                        durationMillis = daysLeftMillis + 7 * 24 * 60 * 60 * 1000L;
                                                    }
                                                    if (isFortnightPlan) {
                                                        durationMillis = daysLeftMillis + 2 * 7 * 24 * 60 * 60 * 1000L;
                                                    }
                                                    if (isDayPlan) {
                                                        durationMillis = daysLeftMillis + 24 * 60 * 60 * 1000L;
                                                    }
                                                    // Example: days_left of 3 with the week plan gives
                                                    // 259,200,000 + 604,800,000 = 864,000,000 ms, so the
                                                    // expiry lands ten days after the paid time.
                                                    Map<String, Object> durationMap = new HashMap<>();
                                                    // The expiry is stored as a plain number of epoch
                                                    // milliseconds, not as a Firestore Timestamp.
                                                    durationMap.put("expiry_timestamp", paidTimestampMillis + durationMillis);


                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId).update(durationMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {


                                                                ToastHelper.successWithIcon(tap2paypdtnActivityVIPExtendKe.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();

                                                                // Returns to MainActivity with CLEAR_TOP and closes
                                                                // this screen once the expiry has been written.
                                                                Intent i = new Intent(tap2paypdtnActivityVIPExtendKe.this, MainActivity.class);
                                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(i);
                                                                finish();

                                                                hud.dismiss();

                                                            } else {
                                                                // On a failed expiry write, the paid_timestamp
                                                                // update from earlier stays in place.
                                                                hud.dismiss();
                                                                String errorMessage = task.getException().getMessage();
                                                                ToastHelper.errorWithIcon(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                            }
                                                        }
                                                    });


                                                }


                                            } else {
                                                String errorMessage = task.getException().getMessage();
                                                ToastHelper.errorWithIcon(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                hud.dismiss();
                                            }
                                        }
                                    });

                                } else {
                                    hud.dismiss();
                                    String errorMessage = task.getException().getMessage();
                                    ToastHelper.errorWithIcon(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                }
                            }
                        });


                    }



                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    // The reply names this txRef but does not say success, which is reported as a
                    // low balance or a cancelled request.
                    toast = ToastHelper.warning(
                            getApplicationContext(),
                            "FAILED; Insufficient Mpesa balance or request canceled",
                            Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                // Both branches only dismiss the HUD. The raw reply is then shown as a long toast.
                if (success.toLowerCase().contains("incorrect")) {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                }

                toast = Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG);
                toast.show();
            }

        }

        /**
         * Called in place of onPostExecute if the task is cancelled. It clears the reference and
         * removes the spinner so the screen is not left blocked.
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
     * The toolbar's up arrow closes this screen. Other items go to the default handling.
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

}
