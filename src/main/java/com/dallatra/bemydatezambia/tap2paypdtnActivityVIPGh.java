/*
 * Sells a VIP subscription paid by Ghana mobile money. When the screen opens, it reads the fees,
 * currency and gateway keys from the Firestore document payments/constants and sets the form to
 * the one-day plan. The radio buttons change the amount and the four plan flags. The save button
 * checks the form and starts a charge on the chosen network, with a new UUID as the transaction
 * reference. Both the success and error callbacks then post that reference to a verify endpoint. A
 * verified success writes the subscriber document and restarts the app into MainActivity.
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
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import session.SessionManager;

/**
 * Implements GhanaMobileMoneyPaymentCallback so that the GhanaMobileMoneyPaymentManager built in
 * the click handler can report charge results to onSuccessful and onError.
 */
public class tap2paypdtnActivityVIPGh extends AppCompatActivity implements GhanaMobileMoneyPaymentCallback{
    //FIELD VARIABLES
    private static final String TAG = "tap2paypdtnActivityVIPGh";
    /**
     * amount and phoneNumber are copied from the form on each save click. encryptionKey,
     * publicKey, currency and email stay null until the Firestore constants read completes.
     */
    public String amount, phoneNumber, encryptionKey, publicKey, currency, email, voucherCode;
    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioMonth, radioFortnight, radioButton;
    public String statusText;
    /**
     * Only one of these four flags is true at a time, once the constants load or a radio button is
     * checked. onPostExecute uses them to choose the expiry code and day count. If none is true,
     * neither field is written.
     */
    public Boolean isDayPlan = false;
    public Boolean isWeekPlan = false;
    public Boolean isFortnightPlan = false;
    public Boolean isMonthPlan = false;
    /**
     * A new value is set on every payment attempt. The same string goes to the gateway and the
     * verify request, and the verify response must contain it to count as a match.
     */
    public String transactionRef;
    public String paymentId;
    public String paymentToken;
    public String ghCountryCode;
    public Map<String, String> pendingParams = new HashMap<>();
    public Map<String, String> responseParams = new HashMap<>();
    public Map<String, String> requestParams = new HashMap<>();
    // Local mobile number format: 07, then 6-8, then seven digits
    public Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");
    private TextView phone_verification;
    private SessionManager session;
    private EditText amountTil;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public VerifyPaymentTask verifyTask;
    public KProgressHUD progressHud;
    public ApiRequestProcessor apiClient;
    public InternetConnectionHelper networkChecker;
    private EditText phoneTil;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    public Spinner networkSpinner;
    public GhanaMobileMoneyPaymentManager paymentManager;
    public Button saveButton;
    public Calendar now = Calendar.getInstance();
    public Boolean hasInternet = false;
    private EditText voucherTil;
    private String network_username;
    private String mToken;
    /**
     * Filled from the constants document and shown in the plan text. The chosen fee also becomes
     * the amount field's text.
     */
    public String dayFee, weekFee, monthFee, fortnightFee, weekSave, fortnightSave, monthSave;

    //=========== INITIALISE ONCREATE

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_gh);
        // Keeps the soft keyboard hidden when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        //action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        //Toolbar title view
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // INITIALIZE NETWORK AND API
        networkChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // Only a snapshot taken at startup. The click handler checks the connection again before
        // it charges.
        hasInternet = networkChecker.isConnected();
        new InternetConnectionHelper(this).showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());


        //BUTTONS CONTROLS
        saveButton = (Button) findViewById(R.id.btnSave);


        //MAIN UI VIEWS
        phone_verification = findViewById(R.id.phone_verification);
        /*
            Edit text fields
         */
        amountTil = findViewById(R.id.rave_amountTil);
        voucherTil = findViewById(R.id.rave_Voucher);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // The network list comes from a string array. Position 0 is treated as "no network
        // chosen", and positions 1 to 3 map to the MTN, Tigo and Vodafone charge calls below.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.gh_mobile_money_networks,
                R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(0);
        networkSpinner.setEnabled(true);
        networkSpinner.setClickable(true);
        // Only position 3 (the Vodafone charge) needs a voucher, so only that choice shows the
        // voucher field. Every other position hides it again.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 3) {
                    ToastHelper.info(getApplicationContext(), "Ensure you fill the Voucher", Toast.LENGTH_LONG).show();
                    voucherTil.setVisibility(View.VISIBLE);
                }
                if (position == 2) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ToastHelper.info(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);
        //Get current date time
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        final String formattedDate = df.format(c.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The constants are read only for a signed-in user. The read runs asynchronously, so every
        // key and fee field stays null until onComplete runs. A failed read or a missing document
        // leaves them null and the save button untouched.
        if (firebaseAuth.getCurrentUser() != null) {
            String currentUid = firebaseAuth.getCurrentUser().getUid();
            DocumentReference documentReference = firebaseFirestore.collection("payments").document("constants");
            documentReference.get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // String.valueOf turns a missing key into the text "null", not
                                    // a null reference, so later string use does not throw.
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    ghCountryCode = String.valueOf(document.getData().get("gh_country_code"));
                                    currency = String.valueOf(document.getData().get("gh_currency"));
                                    encryptionKey = String.valueOf(document.getData().get("ekey"));
                                    publicKey = String.valueOf(document.getData().get("pkey"));
                                    email = String.valueOf(document.getData().get("email"));
                                    dayFee = String.valueOf(document.getData().get("gh_day_vip_fee"));
                                    weekFee = String.valueOf(document.getData().get("gh_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(document.getData().get("gh_fortnight_vip_fee"));
                                    monthFee = String.valueOf(document.getData().get("gh_new_month_vip_fee"));
                                    weekSave = String.valueOf(document.getData().get("gh_save_week"));
                                    fortnightSave = String.valueOf(document.getData().get("gh_save_fortnight"));
                                    monthSave = String.valueOf(document.getData().get("gh_save_month"));

                                    // Once the constants arrive, the screen starts on the day
                                    // plan: day fee text, day amount and day flag set. Only then
                                    // is the save button made visible.
                                    phone_verification.setText("Service Charge + " + "\n " + "1 day Subscription of GHS " + dayFee);
                                    amountTil.setText(dayFee);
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

        // Each case rewrites the summary text, puts that plan's fee into the amount field and sets
        // exactly one flag. For example, checking the week button sets the amount to weekFee and
        // makes isWeekPlan the only true flag.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + " + "\n " + "1 day Subscription of GHS " + dayFee);
                        amountTil.setText(dayFee);
                        isDayPlan = true;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + " + "\n " + "30 days Subscription of GHS " + monthFee + "\n " + monthSave);
                        amountTil.setText(monthFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = true;
                        isFortnightPlan = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + " + "\n " + "7 days Subscription of GHS " + weekFee + "\n " + weekSave);
                        amountTil.setText(weekFee);
                        isDayPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        isWeekPlan = true;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + " + "\n " + "14 days Subscription of GHS " + fortnightFee + "\n " + fortnightSave);
                        amountTil.setText(fortnightFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = true;
                        break;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() { // OPEN ANONYMOUS CLASS
            @Override
            public void onClick(View v) {
                // The checks run in order: network, voucher, amount, phone. Each failure
                // overwrites focusView, so the last failing field gets focus. For example, an
                // empty amount and an empty phone leave focus on the phone field.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                statusText = "";
                boolean cancel = false;
                View focusView = null;
                // A network still at position 0 is rejected. Focus falls to the amount field here,
                // because no error can be set on a spinner.
                if (networkSpinner.getSelectedItemPosition() == 0) {
                    ToastHelper.info(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    cancel = true;
                    focusView = amountTil;
                }
                // The voucher is read and required only for position 3. For other networks,
                // voucherCode keeps whatever value it had before.
                if (networkSpinner.getSelectedItemPosition() == 3) {
                    voucherCode = voucherTil.getText().toString();
                    if (TextUtils.isEmpty(voucherCode)) {
                        voucherTil.setError(getString(R.string.error_field_required));
                        focusView = voucherTil;
                        cancel = true;
                    }
                }
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focusView.requestFocus();
                } else {
                    // The connection is rechecked here so that a charge is never built while
                    // offline. The user gets an alert instead.
                    hasInternet = networkChecker.isConnected();
                    if (hasInternet == false) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        // The HUD cannot be cancelled. It stays up until onPostExecute,
                        // onCancelled or onDestroy dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // A random UUID string, written as lowercase hex with hyphens, so it still
                        // matches after onPostExecute lowercases the response.
                        transactionRef = UUID.randomUUID().toString();
                        // The amount text is parsed as a double, so by this point it must hold a
                        // number, such as the fee loaded from Firestore. The currency, email and
                        // keys come from the constants read.
                        RaveNonUIManager manager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Alex")
                                .setlName("Merchant Co")
                                .setNarration("AppPayment")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(transactionRef)
                                .onStagingEnv(false)
                                .initialize();
                        // Passing this activity as the callback routes the gateway's results to
                        // onSuccessful or onError below.
                        paymentManager = new GhanaMobileMoneyPaymentManager(manager, tap2paypdtnActivityVIPGh.this);
                        // The spinner position picks the charge call. Positions 1 to 3 are
                        // mutually exclusive, so at most one charge starts per click.
                        if (networkSpinner.getSelectedItemPosition() == 1) {
                            //MTN
                            paymentManager.chargeMtn();
                        }
                        if (networkSpinner.getSelectedItemPosition() == 2) {
                            //TIGO
                            paymentManager.chargeTigo();
                        }
                        if (networkSpinner.getSelectedItemPosition() == 3) {
                            //VODAFONE
                            paymentManager.chargeVodafone(voucherCode);
                        }                   }

                }
            }
        });
        //END OF ONCREATE
    }

    @Override
    public void onDestroy() {
        // Dismissing the HUD here stops it outliving the activity. Setting the field to null makes
        // the null checks in the task callbacks skip it if they run later.
        if (progressHud != null) {
            if (progressHud.isShowing())
                progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public void onSuccessful(String message) {
        // A reported success is not trusted on its own. The transaction reference and currency are
        // sent to the server for verification, and the VIP write happens only after that.
        Log.d("VERIFICATION MESSAGE", message);
        JSONObject jsonObject = new JSONObject();
        try {
            // Any exception while building the JSON is only logged, so a body with missing fields
            // can still be sent.
            jsonObject.put("txRef", transactionRef);
            jsonObject.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(jsonObject);
        verifyTask.execute((Void) null);

    }

    @Override
    public void onError(String message, @Nullable String responseData) {
        Log.d("ERROR MESSAGE", message);
        // The error path is verified the same way as success. Only the currency differs: it is the
        // literal "GHS", not the value loaded from Firestore.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("txRef", transactionRef);
            jsonObject.put("currency", "GHS");
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(jsonObject);
        verifyTask.execute((Void) null);
    }

    @Override
    public void showProgressIndicator(boolean active) {
        // This callback only logs. The activity's own HUD is the progress display.
        Log.d("SHOW MESSAGE", "showing ");
    }

    @Override
    public void showAuthenticationWebPage(String link) {
        // The link is only logged and never opened.
        Log.d("AUTHENTICATION MESSAGE", link);

    }

    /**
     * Runs the server verification off the main thread and handles the result on the main thread.
     * The outer verifyTask field holds the running instance and is cleared when it finishes or is
     * cancelled.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {
        public JSONObject requestBody;

        public VerifyPaymentTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }


        @Override
        public String doInBackground(Void... params) {
            // Sends the JSON body, the endpoint path and the payment token from the constants
            // document to apiClient. The string it returns goes to onPostExecute.
            return apiClient.postRequest(requestBody, "example_pay/gh_verify", paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {
            // Clearing the field shows that no verification is running any more.
            verifyTask = null;
            Log.d("PASSX", response);
            Toast toast;
            // The response must mention this attempt's reference. Because the UUID is already
            // lowercase, lowercasing the response keeps the match working. If the reference is
            // present, the word "success" in any letter case decides between the subscribe path
            // and "FAILED".
            if (response.toLowerCase().contains(transactionRef)) {
                if (response.toLowerCase().contains("success")) {
                    ToastHelper.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    // With no signed-in user, the success toast shows but nothing is written and
                    // the payment HUD stays up.
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String currentUid = firebaseAuth.getCurrentUser().getUid();
                        if (progressHud != null) {
                            progressHud.dismiss();
                        }
                        // The payment HUD is swapped for a separate, non-cancellable one that
                        // lasts through the Firestore write and the restart delay.
                        final KProgressHUD subscribeDialog = KProgressHUD.create(tap2paypdtnActivityVIPGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Subscribing to VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // Fields left as empty strings are written with that value. Both
                        // timestamps use the Firestore server time, not the device clock.
                        Map<String,Object> capital = new HashMap<>();
                        capital.put("user_id", currentUid);
                        capital.put("paid_timestamp", FieldValue.serverTimestamp());
                        capital.put("transaction_type", "GH");
                        capital.put("transaction_id", transactionRef);
                        capital.put("txRef", "");
                        capital.put("amount", amountTil.getText().toString());
                        capital.put("charged_fee", "");
                        capital.put("phone_number", phoneTil.getText().toString());
                        capital.put("status", "active");
                        capital.put("diff_timestamp", "");
                        capital.put("last_login", FieldValue.serverTimestamp());
                        // Each plan flag maps to an expiry code and a day count. For example, the
                        // month plan writes expiry_timestamp 1 and days_left 30, and the day plan
                        // writes 4 and 1.
                        if(isMonthPlan){
                            capital.put("expiry_timestamp",1);
                            capital.put("days_left",30);
                        }
                        if(isWeekPlan){
                            capital.put("expiry_timestamp",2);
                            capital.put("days_left",7);
                        }
                        if(isFortnightPlan){
                            capital.put("expiry_timestamp",3);
                            capital.put("days_left",14);
                        }
                        if(isDayPlan){
                            capital.put("expiry_timestamp",4);
                            capital.put("days_left",1);
                        }
                        // The document ID is the user's UID. set() without merge replaces any
                        // earlier subscriber document for that user in full.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(currentUid).set(capital).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    ToastHelper.successWithIcon(tap2paypdtnActivityVIPGh.this, "VIP Subscription successfully, App is Updating Now ... ", Toast.LENGTH_LONG, true).show();
                                    // The restart waits 6000 ms so that the long success toast can
                                    // be read. ProcessPhoenix then restarts the app process and
                                    // opens MainActivity.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            subscribeDialog.dismiss();
                                            final Intent intent = new Intent(tap2paypdtnActivityVIPGh.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPGh.this, intent);
                                        }
                                    }, 6000);

                                } else {
                                    // On failure, the dialog closes and the Firestore exception
                                    // message is shown. The user stays on this screen and can try
                                    // again.
                                    subscribeDialog.dismiss();
                                    String error = task.getException().getMessage();
                                    ToastHelper.errorWithIcon(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                }
                            }
                        });

                    }

                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    toast = ToastHelper.error(getApplicationContext(), "FAILED", Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (response.toLowerCase().contains("incorrect")) {
                // A response without this attempt's reference is shown to the user as raw text.
                // The "incorrect" branch and the final else do the same thing.
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
                toast = Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
                toast = Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        public void onCancelled() {
            // Cancellation clears the task field and removes the payment HUD without showing any
            // message.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    }

    //======= OPTION MENU FOR TOOLBAR =================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button is enabled in onCreate, and it returns android.R.id.home.
        int id= item.getItemId();


        //home (up) button closes the screen
        if(id==android.R.id.home)
        {
            // Returning true marks the event as handled, so the superclass does not process it as
            // well.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
