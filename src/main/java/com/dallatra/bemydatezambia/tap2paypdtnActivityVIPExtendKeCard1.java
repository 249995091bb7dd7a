/*
 * Lets a signed-in user pay for a VIP extension by card, then moves their stored VIP expiry
 * forward. On creation it reads keys and fees from the Firestore document payments/constants and
 * shows the one-day plan by default. The radio group changes the amount field and sets one of four
 * plan flags. Save checks the form, makes a random txRef and opens the payment screen. The payment
 * result starts VerifyPaymentTask, which posts txRef to the server and reads the reply text. On a
 * success reply it stamps paid_timestamp on the user's VIPPaidSubscribers document, reads it back
 * and writes expiry_timestamp.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.dallatra.payments.RaveConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ToastHelper;

import org.json.JSONObject;

import session.SessionManager;

import app.connectivity.InternetConnectionHelper;

/**
 * State moves across several callbacks: txRef, the keys and fees, and the plan flags are set in
 * onCreate or the listeners, then read later by onActivityResult and VerifyPaymentTask.
 */
public class tap2paypdtnActivityVIPExtendKeCard1 extends AppCompatActivity {
    // UI references.
    public VerifyPaymentTask verifyTask;
    public Button saveButton;
    public Button closeButton;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    /**
     * One HUD reference used for cost loading and then for payment verification, each phase
     * replacing it. onDestroy nulls it, so the task's callbacks check for null and isShowing
     * before dismissing.
     */
    public KProgressHUD progressDialog;

    /**
     * Made fresh on each Save press. The payment screen, the verification payload and the reply
     * check in onPostExecute all use this same value, so it must stay unchanged between launch and
     * verification.
     */
    public String  txRef;

    /**
     * Filled only by the constants read in onCreate and null until it completes. paymentToken is
     * sent with the verification request, and publicKey, encryptionKey and email configure the
     * payment screen.
     */
    public String currency;
    public String paymentId;
    public String paymentToken;
    public String encryptionKey;
    public String publicKey;
    public String kenyaCountryCode;

    /**
     * Fees are kept as text: they are shown in labels and copied into the amount field, which Save
     * later parses as a double.
     */
    public String dayFee;
    public String weekFee;
    public String fortnightFee;
    public String monthFee;

    /**
     * Saving texts are only added to the plan labels for week, fortnight and month, never used in
     * arithmetic.
     */
    public String monthSaving;
    public String fortnightSaving;
    public String weekSaving;
    public String amount;
    /**
     * Total milliseconds added to the paid time: days_left converted to milliseconds plus the
     * chosen plan's length. It keeps its last value if no plan flag is set.
     */
    public long extensionMillis;
    public String email;
    public String networkCode;
    public String phoneNumber;

    public InternetConnectionHelper connectionChecker;
    public ApiRequestProcessor serverApi;
    /**
     * Once the fee read completes or a radio button is chosen, exactly one of these four flags is
     * true. The expiry code in onPostExecute reads them to pick the plan length. Before either
     * event all four are false.
     */
    public Boolean isDayPlan = false;

    public Boolean isWeekPlan = false;
    public Boolean isFortnightPlan = false;
    public Boolean isMonthPlan = false;
    public Spinner networkSpinner;

    public Map<String, String> params = new HashMap();
    public Boolean isConnected = false;
    private String mToken;
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> requestData = new HashMap<String, String>();
    public Map<String, String> responseData = new HashMap<String, String>();
    private SessionManager session;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private RadioGroup radioGroup;
    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioButton;
    private RadioButton radioMonth;
    private TextView phone_verification;
    private EditText amountTil;
    private EditText voucherTil;
    private EditText phoneTil;

    private static final String TAG = "tap2paypdtnActivityVIPExtendKeCard1";
    private String network_username;
    /**
     * Each pattern is anchored with ^ and $, so a match needs the whole phone text to fit,
     * including no surrounding spaces.
     */
    public Pattern mobileNumberPattern = Pattern.compile("^07[6-8]\\d{7}$");
    public Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
    public Pattern firstNetworkPattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    public Pattern secondNetworkPattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    public Pattern thirdNetworkPattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    public Pattern fourthNetworkPattern = Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Static accessors that return fields of the given instance. The anonymous listeners and the
     * inner task call them with the enclosing activity to reach its views and Firebase handles.
     */
    public static EditText getVoucherTil(tap2paypdtnActivityVIPExtendKeCard1 card) {
        return card.voucherTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityVIPExtendKeCard1 card) {
        return card.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityVIPExtendKeCard1 card) {
        return card.amountTil;
    }

    public static EditText getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1 card) {
        return card.phoneTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPExtendKeCard1 card) {
        return card.firebaseAuth;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeCard1 card) {
        return card.firebaseFirestore;
    }

    /**
     * Handles only results with RaveConstants.RAVE_REQUEST_CODE and non-null data. Every other
     * result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");

            // Success and error both start a server check, because the verification reply, not
            // this result code, decides whether VIP is extended. Cancel only shows a toast and
            // changes nothing.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {

                // The payload ties the check to this payment through txRef. If put throws, the
                // catch only logs and the task still runs with whatever keys were added.
                JSONObject payload = new JSONObject();
                try {

                    payload.put("txRef", txRef);
                    payload.put("currency", "USD");

                } catch (Throwable t) {

                    Log.e("My App", "Could not parse malformed JSON: ");
                }

                // Assigned to the shared field so onPostExecute or onCancelled can dismiss it when
                // verification ends.
                progressDialog = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

                verifyTask = new VerifyPaymentTask( payload );
                verifyTask.execute( (Void)null );

            } else if (resultCode == RavePayActivity.RESULT_ERROR) {

                // Same payload and task as the success branch, so both outcomes reach the same
                // reply handling.
                JSONObject payload = new JSONObject();
                try {

                    payload.put("txRef", txRef);
                    payload.put("currency", "USD");

                } catch (Throwable t) {

                    Log.e("My App", "Could not parse malformed JSON: ");
                }

                progressDialog = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

                verifyTask = new VerifyPaymentTask( payload );
                verifyTask.execute( (Void)null );

            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {

                // No verification runs here, so the subscription document is left untouched.
                ToastHelper.warning(this.getApplicationContext() , "CANCELLED",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Results from other requests are passed on unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke_card );
        // Keeps the soft keyboard hidden when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        // The toolbar must be installed before getSupportActionBar is called, or that call returns
        // no bar to configure.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // isConnected is a snapshot taken at creation; Save checks it again at press time.
        connectionChecker = new InternetConnectionHelper(this);
        serverApi = new ApiRequestProcessor(this);
        isConnected = connectionChecker.isConnected();

        // This HUD stays until the fee read completes, or is dismissed straight away if no user is
        // signed in.
        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // A separate helper instance is used only to show its no-connection dialog.
        new InternetConnectionHelper(this).showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        saveButton = (Button) findViewById(R.id.btnSave);
        closeButton = (Button) findViewById(R.id.btnClose);

        voucherTil = (EditText) findViewById(R.id.rave_Voucher);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);

        // Spinner entries come from the ke_mobile_money_networks array resource, using the same
        // item layout for closed and drop-down views.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // Locked to position 2 and disabled, so the user cannot pick another network and Save's
        // position-0 check does not stop the flow.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        // Positions 0, 1 and 2 each hide the voucher field. Any other position leaves its
        // visibility as it is.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    getVoucherTil(tap2paypdtnActivityVIPExtendKeCard1.this).setVisibility(View.GONE);
                }
                if (position == 1) {
                    getVoucherTil(tap2paypdtnActivityVIPExtendKeCard1.this).setVisibility(View.GONE);
                }
                if (position == 2) {
                    getVoucherTil(tap2paypdtnActivityVIPExtendKeCard1.this).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Shown only when the spinner reports that no item is selected.
                ToastHelper.warning(getApplicationContext(), "Nothing",
                        Toast.LENGTH_SHORT).show();
            }

        });

        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        Calendar myCal = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String mytime = format.format(myCal.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Fees are loaded only for a signed-in user. Without one, the HUD is dismissed and this
        // code never makes Save visible.
        if (firebaseAuth.getCurrentUser() != null) {
            final String user_id = firebaseAuth.getCurrentUser().getUid();
            // One read of payments/constants supplies keys, currency, contact email, the four card
            // fees and the saving texts.
            firebaseFirestore.collection( "payments" ).document("constants").get().
                    addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();

                                if (document.exists()) {

                                    // String.valueOf on a missing map key returns the four-letter
                                    // text null, not a Java null. A missing fee therefore shows as
                                    // that word and later fails to parse as a number.
                                    paymentId = String.valueOf( document.getData().get( "payment_id" ) );
                                    paymentToken= String.valueOf( document.getData().get( "payment_token" ) );

                                    kenyaCountryCode = String.valueOf( document.getData().get( "ke_country_code" ) );
                                    currency = String.valueOf( document.getData().get( "ke_currency" ) );
                                    encryptionKey = String.valueOf( document.getData().get( "ekey" ) );
                                    publicKey = String.valueOf( document.getData().get( "pkey" ) );
                                    email = String.valueOf( document.getData().get( "email" ) );

                                    dayFee = String.valueOf( document.getData().get( "card_ke_day_vip_fee" ) );
                                    weekFee = String.valueOf( document.getData().get( "card_ke_new_week_vip_fee" ) );
                                    fortnightFee = String.valueOf( document.getData().get( "card_ke_fortnight_vip_fee" ) );
                                    monthFee = String.valueOf( document.getData().get( "card_ke_new_month_vip_fee" ) );

                                    weekSaving = String.valueOf( document.getData().get( "card_ke_save_week" ) );
                                    fortnightSaving = String.valueOf( document.getData().get( "card_ke_save_fortnight" ) );
                                    monthSaving = String.valueOf( document.getData().get( "card_ke_save_month" ) );

                                    // Mirrors the radioDay branch of the radio listener, so the
                                    // screen opens on the one-day plan with its flag set,
                                    // whichever radio button the layout checks.
                                    getPhoneVerification(tap2paypdtnActivityVIPExtendKeCard1.this).setText("Service Charge + \n 1 day Subscription of USD "+ dayFee);
                                    getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).setText(dayFee);
                                    isDayPlan = true;
                                    isWeekPlan = false;
                                    isMonthPlan = false;
                                    isFortnightPlan = false;

                                    // Save becomes visible only here, after the fees and keys it
                                    // relies on have loaded.
                                    saveButton.setVisibility(View.VISIBLE);
                                }

                            }
                            // Runs whether or not the read succeeded. A failed or empty read
                            // therefore removes the HUD but leaves fees null and Save hidden.
                            progressDialog.dismiss();
                        }
                    });
        } else {
            progressDialog.dismiss();
        }

        // i is the id of the newly checked button. Each case sets the label, puts that plan's fee
        // in the amount field and sets exactly one plan flag. Ids not listed change nothing.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                switch (i){

                    case R.id.radioDay:
                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeCard1.this).setText("Service Charge + \n 1 day Subscription of USD "+ dayFee);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).setText(dayFee);
                        isDayPlan = true;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radioWeek:
                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeCard1.this).setText("Service Charge + \n 7 days Subscription of USD " + weekFee + " \n" + weekSaving);
                        getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).setText(weekFee);
                        isDayPlan = false;
                        isWeekPlan = true;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radiofortnight:

                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeCard1.this).setText("Service Charge + \n 14 days Subscription of USD "+ fortnightFee + "\n "+ fortnightSaving );
                        getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).setText(fortnightFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = true;
                        break;
                    case R.id.radioMonth:
                        getPhoneVerification(tap2paypdtnActivityVIPExtendKeCard1.this).setText("Service Charge + \n 30 days Subscription of USD "+ monthFee+ "\n "+ monthSaving );
                        getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).setText(monthFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = true;
                        isFortnightPlan = false;
                        break;
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The charged amount comes from the field's text at press time, not straight from
                // the fee strings.
                amount = getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString();
                networkCode = "";

                // Each failed check sets cancel and focusView; the last failed check decides where
                // focus goes. Both checks here point focus at the amount field.
                boolean cancel = false;
                View focusView = null;

                if (networkSpinner.getSelectedItemPosition() == 0) {
                    ToastHelper.warning(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    cancel = true;
                    focusView = getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this);
                }

                Matcher isPhoneNumber = landlinePattern.matcher( getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString() );
                Matcher isFirst = firstNetworkPattern.matcher( getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString() );
                Matcher isSecond = secondNetworkPattern.matcher( getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString() );
                Matcher isThird = thirdNetworkPattern.matcher( getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString() );
                Matcher isFourth = fourthNetworkPattern.matcher( getPhoneTil(tap2paypdtnActivityVIPExtendKeCard1.this).getText().toString() );

                // An empty amount stops the flow before Double.parseDouble, which would throw on
                // empty text.
                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityVIPExtendKeCard1.this);
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt request and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again at press time, because the value taken in
                    // onCreate may be stale.
                    isConnected = connectionChecker.isConnected();
                    if( ! isConnected ){
                        serverApi.showAlert( "Internet Connection", "Internet is Required!" );
                    }

                    else {

                        // A new UUID per attempt. Its toString is lowercase hex, which lets
                        // onPostExecute find it in a lowercased reply.
                        txRef = UUID.randomUUID().toString();
                        // Builds the payment screen with the amount parsed from text, for example
                        // "4.99" becomes 4.99, charged in USD with the keys from the constants
                        // document. initialize opens it, and its outcome returns through
                        // onActivityResult.
                        new RaveUiManager(tap2paypdtnActivityVIPExtendKeCard1.this)
                                .setAmount(Double.parseDouble(amount))
                                .setCurrency("USD")
                                .setEmail(email)
                                .setfName("Example")
                                .setlName("Merchant")
                                .setNarration("Examplepay")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .setPhoneNumber("0700000000", false)
                                .acceptAccountPayments(true)
                                .acceptCardPayments(true)
                                .allowSaveCardFeature(false)
                                .onStagingEnv(false)
                                .shouldDisplayFee(true)
                                .showStagingLabel(false)
                                .withTheme(R.style.FlutterwaveCustomTheme)
                                .initialize();

                        networkSpinner.getSelectedItemPosition();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the HUD window from staying attached to a destroyed activity.
        // Nulling it tells the task callbacks there is nothing to dismiss.
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        progressDialog = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow closes this screen, the same as the close button.
        if( id == android.R.id.home ){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner task, so it reads the activity's serverApi, paymentToken, txRef, plan
     * flags and progressDialog directly. doInBackground runs off the main thread and onPostExecute
     * runs back on it.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;


        public VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {

            // Sends the txRef payload to the verify path with paymentToken. The returned text is
            // all that onPostExecute goes on.
            return serverApi.postRequest( payload,"example_pay/ke_card_verify", paymentToken );
        }

        @Override
        public void onPostExecute(String result) {
            // Cleared first so the field shows that no check is running, whatever branch follows.
            verifyTask = null;

            Log.d("PASSX", result );

            // The reply must mention this attempt's txRef. For example, a reply containing the ref
            // and "Success" passes this check and the next one, since the reply is lowercased and
            // the UUID is already lowercase.
            Boolean correct = result.toLowerCase().contains(txRef);

            if( correct ){
                // Any occurrence of success in the lowercased reply counts as paid.
                Boolean paymentStatus = result.toLowerCase().contains("success");

                if( paymentStatus ){

                    ToastHelper.success(getApplicationContext(), "SUCCESS",
                            Toast.LENGTH_SHORT).show();

                    if( getFirebaseAuth(tap2paypdtnActivityVIPExtendKeCard1.this).getCurrentUser() != null ){

                        final String user_id = getFirebaseAuth(tap2paypdtnActivityVIPExtendKeCard1.this).getCurrentUser().getUid();

                        // Removes the verification HUD before showing the extension HUD, so two
                        // spinners never overlap.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        final KProgressHUD extendDialog = KProgressHUD.create( tap2paypdtnActivityVIPExtendKeCard1.this )
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Extending VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The first write sets user_id and a server timestamp. Firestore update
                        // fails on a missing document, so a user with no VIPPaidSubscribers entry
                        // ends in the error branch.
                        Map<String, Object> extendVIPMap = new HashMap<String, Object>();

                        extendVIPMap.put( "user_id", user_id );
                        extendVIPMap.put( "paid_timestamp", FieldValue.serverTimestamp() );

                        getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeCard1.this).collection( "VIPPaidSubscribers" ).document( user_id )
                                .update( extendVIPMap ).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if ( task.isSuccessful() ) {

                                            //increase the expiry time
                                            getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeCard1.this).collection( "VIPPaidSubscribers" ).document( user_id )
                                                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                // Reading the document back is needed because
                                                // serverTimestamp is only a placeholder on write.
                                                // The read returns the time the server actually
                                                // stored.
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if ( task.isSuccessful() ) {
                                                        DocumentSnapshot document = task.getResult();

                                                        if ( document.exists() ) {
                                                            Date paidTimestamp = document.getTimestamp( "paid_timestamp" ).toDate();
                                                            long paidLongTimeStamp = paidTimestamp.getTime();
                                                            // Requires days_left stored as an integer; Firestore
                                                            // returns it as Long, which the cast unboxes. For
                                                            // example, 3 days gives 3 * 86400000 = 259200000 ms.
                                                            long daysLeft = ( (long) document.getData().get( "days_left" ) ) * 86400000; // 86400000 = 24hrs in milliseconds

                                                            // Only the flag set by the last fee load or radio
                                                            // choice adds its length. With 3 days left and the
                                                            // week plan, 259200000 + 604800000 = 864000000 ms,
                                                            // which is 10 days.
                                                            if( isMonthPlan ){
                                                                extensionMillis = daysLeft + 2592000000L; // 2592000000 = 30days
                                                            }

                                                            if( isWeekPlan ){
                                                                extensionMillis = daysLeft + 604800000L; //604800000 = 7days. 7*24*60*60*1000
                                                            }

                                                            if( isFortnightPlan ){
                                                                extensionMillis = daysLeft + 1209600000L; //1209600000 = 14days
                                                            }

                                                            if( isDayPlan ){
                                                                extensionMillis = daysLeft + 86400000; // 24hrs to milliseconds;
                                                            }

                                                            // Expiry is paid time plus extension. Paid at T,
                                                            // with 3 days left and a week bought, this gives T +
                                                            // 864000000.
                                                            final long newExpTimeStamp = paidLongTimeStamp + extensionMillis;

                                                            Map<String, Object> expirydaysMap = new HashMap<String, Object>();
                                                            // Stored as a plain epoch-millisecond number, not a
                                                            // Firestore Timestamp, so readers must compare it
                                                            // with millisecond clock values.
                                                            expirydaysMap.put( "expiry_timestamp", newExpTimeStamp );

                                                            getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeCard1.this).collection( "VIPPaidSubscribers" ).document( user_id )
                                                                    .update( expirydaysMap )
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {

                                                                            // Only after expiry_timestamp is saved does the user
                                                                            // leave for MainActivity. CLEAR_TOP removes
                                                                            // activities above an existing MainActivity in the
                                                                            // task.
                                                                            if (task.isSuccessful()) {

                                                                                ToastHelper.successWithIcon(tap2paypdtnActivityVIPExtendKeCard1.this, "VIP Subscription extended successfully!",
                                                                                        Toast.LENGTH_SHORT, true).show();

                                                                                Intent successIntent = new Intent(tap2paypdtnActivityVIPExtendKeCard1.this, MainActivity.class);
                                                                                successIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                                                                startActivity(successIntent);
                                                                                finish();
                                                                                extendDialog.dismiss();

                                                                            } else {
                                                                                // Each failure branch dismisses the extension HUD
                                                                                // and shows the exception message, staying on this
                                                                                // screen so the user sees what went wrong.
                                                                                extendDialog.dismiss();
                                                                                String error = task.getException().getMessage();
                                                                                ToastHelper.error(getApplicationContext(),
                                                                                        "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    } else {
                                                        // The read-back failed after paid_timestamp was
                                                        // already written, so expiry_timestamp keeps its
                                                        // earlier value.
                                                        String error = task.getException().getMessage();
                                                        ToastHelper.error(getApplicationContext(),
                                                                "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                        extendDialog.dismiss();

                                                    }
                                                }
                                            });

                                        } else {
                                            // The first update failed, so neither paid_timestamp
                                            // nor expiry_timestamp changed.
                                            extendDialog.dismiss();
                                            String error = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(),
                                                    "Error: " + error, Toast.LENGTH_LONG, true).show();
                                        }

                                    }
                                });

                    }

                }else{
                    // The reply matched txRef but did not say success, so the HUD is closed and no
                    // Firestore write happens.
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    ToastHelper.warning(getApplicationContext(), "FAILED; Insufficient balance or request canceled", Toast.LENGTH_LONG).show();
                }
            }else{
                // The reply did not contain txRef. Both branches dismiss the HUD the same way, and
                // the raw reply text is then shown to the user.
                Boolean existOrNot = result.toLowerCase().contains("incorrect");
                if(existOrNot){
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }else{
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs instead of onPostExecute if the task is cancelled. It clears the reference and
         * closes the verification HUD, so the reply checks and Firestore writes never run.
         */
        @Override
        public void onCancelled() {
            verifyTask = null;

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }
}
