/*
 * Lets a signed-in user pay for a VIP subscription by mobile money and records it in Firestore.
 * onCreate loads plan fees and payment credentials from the payments/constants document,
 * preselects the one-day plan, and lets the radio group switch the amount and plan flags. The save
 * button validates input, builds a JSON body and starts PaymentRequestTask, which posts it through
 * ApiRequestProcessor. updateData reads the reply, writes a VIPPaidSubscribers document and
 * restarts the app into MainActivity. The Firestore load must finish before a payment, since the
 * request path and token come from it.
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

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityVIPAirtel extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPAirtel";
    public KProgressHUD progressDialog;
    public Map<String, String> requestFields = new HashMap<>();
    public Map<String, String> responseFields = new HashMap<>();
    private TextView phone_verification;
    private TextView payment_instructions;
    public Button saveButton;
    public ScrollView scrollView;
    public Spinner networkSpinner;

    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    private StorageReference storageReference;
    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioFortnight, radioMonth, radioButton;
    public ProgressBar progressBar;
    private EditText amountTil, phoneTil;
    private SessionManager session;
    private String mToken;
    private String mtn_username;
    public InternetConnectionHelper connectionChecker;
    public ApiRequestProcessor paymentClient;
    /**
     * Holds the request started by the save button; updateData and onCancelled reset it to null
     * once the request ends.
     */
    public PaymentRequestTask paymentTask;
    public Map<String, String> pendingValues = new HashMap<>();
    /**
     * paymentId and paymentToken are copied from the constants document; paymentId ends the
     * request path and the token is passed with the post. transactionId is a fresh UUID for each
     * tap, and updateData later looks for it in the reply.
     */
    public String paymentId, paymentToken, transactionId;
    /**
     * Fee and saving strings come from String.valueOf on the Firestore values, so a missing field
     * becomes the text "null" rather than null. amount and phoneNumber are copied from the inputs
     * on each save tap.
     */
    public String amount, phoneNumber, statusMessage, weekFee, monthFee, fortnightFee, dayFee, weekSave, fortnightSave, monthSave;
    /**
     * After a successful load or any radio change exactly one flag is true. They all stay false if
     * the load never succeeds, and updateData then writes no expiry_timestamp or days_left field.
     */
    public Boolean dayPlanSelected = false, weekPlanSelected = false, fortnightPlanSelected = false, monthPlanSelected = false;
    public Boolean internetAvailable = false;
    public Calendar calendar = Calendar.getInstance();
    /**
     * Matched against the raw input before conversion: ten characters, "07", one character from
     * the bracketed class, then seven digits, e.g. "0751234567". The ^ and $ anchors make spaces
     * or a "+256" prefix fail.
     */
    public Pattern phonePattern = Pattern.compile("^07[0|4|5]\\d{7}$");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView title = toolbar.findViewById(R.id.toolbar_title);

        connectionChecker = new InternetConnectionHelper(this);
        paymentClient = new ApiRequestProcessor(this);
        internetAvailable = connectionChecker.isConnected();

        // This HUD cannot be cancelled and blocks the screen until the Firestore callback, or the
        // signed-out branch below, dismisses it.
        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(this);
        internetConnectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        saveButton = (Button) findViewById(R.id.btnSave);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        payment_instructions = (TextView) findViewById(R.id.payment_instructions);

        SpannableString spanString = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        payment_instructions.setText(spanString);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getApplicationContext(),
                R.array.ug_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // The network is fixed at entry index 2 and disabled so it cannot be changed; its value is
        // never read when the request body is built.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);
        actionBar.setDisplayShowCustomEnabled(true);

        // The instructions dialog is built once, shown at once, and reused by the underlined link
        // below. Its positive button moves focus to the phone field before it closes.
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugairtel)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        getPhoneTil().requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        alert.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.show();
            }
        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Only a signed-in user gets prices. When signed out, the HUD is dismissed, paymentId
        // stays null, and this code never makes the save button visible.
        if(firebaseAuth.getCurrentUser() != null) {
            final String user_id = firebaseAuth.getCurrentUser().getUid();
            DocumentReference documentReference = firebaseFirestore.collection("payments").document("constants");
            documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // On success the constants fill the fees and credentials, and the summary,
                    // amount and flags are set as if the day plan were picked. This callback is
                    // the only place that shows the save button.
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            dayFee = String.valueOf(document.getData().get("airtel_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("airtel_new_week_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("airtel_new_month_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("airtel_fortnight_vip_fee"));
                            weekSave = String.valueOf(document.getData().get("airtel_save_week"));
                            fortnightSave = String.valueOf(document.getData().get("airtel_save_fortnight"));
                            monthSave = String.valueOf(document.getData().get("airtel_save_month"));
                            getPhoneVerification().setText("Service Charge + \n 1 day Subscription of UGX "+dayFee);
                            getAmountTil().setText(dayFee);

                            dayPlanSelected = true;
                            weekPlanSelected = false;
                            monthPlanSelected = false;
                            fortnightPlanSelected = false;
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // This runs after a failed task or a missing document too, so the HUD always
                    // goes away. In those cases the fields stay null and the save button is not
                    // shown here.
                    progressDialog.dismiss();
                }
            });
        } else {
            progressDialog.dismiss();
        }
        // Each case rewrites the summary, the amount field and all four flags, so only one plan
        // stays flagged. An id outside the four leaves everything unchanged. A choice made before
        // the load finishes puts "null" in the summary text.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        getPhoneVerification().setText("Service Charge + \n 1 day Subscription of UGX "+dayFee);
                        getAmountTil().setText(dayFee);
                        dayPlanSelected = true;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        break;
                    case R.id.radioWeek:
                        getPhoneVerification().setText("Service Charge + \n 7 days Subscription of UGX "+weekFee + "\n " + weekSave);
                        getAmountTil().setText(weekFee);
                        dayPlanSelected = false;
                        weekPlanSelected = true;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        break;
                    case R.id.radiofortnight:
                        getPhoneVerification().setText("Service Charge + \n 14 days Subscription of UGX "+fortnightFee + "\n " +fortnightSave);
                        getAmountTil().setText(fortnightFee);
                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = true;
                        monthPlanSelected = false;
                        break;
                    case R.id.radioMonth:
                        getPhoneVerification().setText("Service Charge + \n 30 days Subscription of UGX "+monthFee + "\n " +monthSave);
                        getAmountTil().setText(monthFee);
                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = true;
                        break;
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get entered amount and phone number
                amount = getAmountTil().getText().toString();
                phoneNumber = getPhoneTil().getText().toString();
                statusMessage = "";

                // The keyboard is closed before validation so the toasts and field errors below
                // are not hidden behind it.
                hideKeyboard(tap2paypdtnActivityVIPAirtel.this);

                // Stores possible errors for displaying on input fields
                View focusView = null;
                boolean hasErrors = false;

                if (TextUtils.isEmpty(amount)) {
                    getAmountTil().setError(getString(R.string.error_field_required));
                    focusView = getAmountTil();
                    hasErrors = true;
                }
                // Amounts below 500 are rejected, e.g. "499" fails and "500" passes. An empty
                // field skips this check because the block above already flagged it.
                if (!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500) {
                    ToastHelper.warning(getApplicationContext(),"Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = getAmountTil();
                    hasErrors = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil().setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil();
                    hasErrors = true;
                }
                // This also runs on empty input, so an empty phone field gets both the field error
                // and this toast.
                if (!phonePattern.matcher(phoneNumber).matches()) {
                    ToastHelper.warning(getApplicationContext(),"Please Enter a Valid AIRTEL Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = getPhoneTil();
                    hasErrors = true;
                }

                // focusView holds the last failing field checked, so a phone error takes focus
                // over an amount error.
                if (hasErrors) {
                    focusView.requestFocus();
                } else {
                    // Send the payment request if there are no errors
                    internetAvailable = connectionChecker.isConnected();
                    // Connectivity is checked again on each tap; when offline only an alert is
                    // shown and nothing is sent.
                    if(!internetAvailable) {
                        paymentClient.showAlert("Internet Connection", "Internet is Required!");
                    }else {
                        final JSONObject jsonParams = new JSONObject();
                        try {
                            jsonParams.put("amount", amount);
                            // After validation the number always starts with "0", so partyId is
                            // always set. replaceFirst swaps the first "0" for "256", e.g.
                            // "0751234567" becomes "256751234567".
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                jsonParams.put("partyId", phoneNumber);
                            }
                            jsonParams.put("payeeNote", "Examplecorp");
                            jsonParams.put("payerMessage", "Examplecorp");

                            //randomizing the ref id
                            UUID uuid = UUID.randomUUID();
                            transactionId = String.valueOf(uuid);
                            jsonParams.put("ref_id", transactionId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Replaces the reference to the loading HUD, which the load callback has
                        // already dismissed. This one stays up until updateData, onCancelled or
                        // onDestroy dismisses it.
                        progressDialog = KProgressHUD.create(tap2paypdtnActivityVIPAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        paymentTask = new PaymentRequestTask(jsonParams);
                        paymentTask.execute((Void) null);
                    }
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        // The HUD is dismissed so it does not outlive its window when the activity goes away
        // mid-request.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
        progressDialog = null;
        super.onDestroy();
    }
    //*******************GETTERS **********
    private EditText getAmountTil() {
        return amountTil;
    } //amount edittext
    private EditText getPhoneTil() {
        return phoneTil;
    }//phone number edittext
    private FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }
    private FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }
    private TextView getPhoneVerification() {
        return phone_verification;
    }
    //**********END OF GETTERS***************

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Grab the window token from the currently focused view.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Runs the payment post off the main thread and passes the reply to updateData on the main
     * thread.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        public JSONObject requestBody;

        public PaymentRequestTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public String doInBackground(Void... params) {
            // paymentId and paymentToken are read when the task runs, so they hold whatever values
            // the Firestore load stored.
            String result = paymentClient.postRequest(requestBody, ("collections_production/merchant_mobile_requests/" + paymentId), paymentToken);
            return result;
        }

        @Override
        public void onPostExecute(final String paymentResponse) {
            updateData(paymentResponse);
        }

        /**
         * On cancellation no reply is handled. The task reference is cleared and the payment HUD
         * closed, so the screen stays usable.
         */
        @Override
        public void onCancelled() {
            paymentTask = null;
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * The outcome is decided only by substring matches on the reply text. The reply must first
     * contain the transaction id and then "success" anywhere in it. Any other reply is shown
     * verbatim in an error toast after the HUD closes.
     */
    private void updateData(String paymentResponse) {
        this.paymentTask = null;
        if (paymentResponse.toLowerCase().contains(transactionId)) {
            if (paymentResponse.toLowerCase().contains("success")) {
                // A record is written only for a user who is still signed in. The payment HUD is
                // swapped here for a "Processing" HUD that stays until the write finishes.
                if (getFirebaseAuth().getCurrentUser() != null) {
                    final String user_id = getFirebaseAuth().getCurrentUser().getUid();
                    if (progressDialog != null) progressDialog.dismiss();
                    final KProgressHUD processingDialog = KProgressHUD.create(tap2paypdtnActivityVIPAirtel.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Processing ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    //uploading payment details
                    Map<Object, Object> paymentDetail = new HashMap<>();
                    paymentDetail.put("user_id", user_id);
                    paymentDetail.put("paid_timestamp", FieldValue.serverTimestamp());
                    paymentDetail.put("transaction_type", "AIRTEL");
                    paymentDetail.put("transaction_id", String.valueOf(transactionId));
                    paymentDetail.put("txRef", "");
                    // The amount and phone are read again from the inputs, so phone_number stores
                    // the typed local form, e.g. "0751234567", not the converted partyId.
                    paymentDetail.put("amount", getAmountTil().getText().toString());
                    paymentDetail.put("charged_fee", "");
                    paymentDetail.put("phone_number", getPhoneTil().getText().toString());
                    paymentDetail.put("status","active");

                    // One of these blocks runs for the flagged plan, and each writes its own code
                    // and day count. For example the fortnight plan writes expiry_timestamp 3 and
                    // days_left 14.
                    if (weekPlanSelected){
                        paymentDetail.put("expiry_timestamp", 2);
                        paymentDetail.put("days_left",7);
                    }
                    if (fortnightPlanSelected){
                        paymentDetail.put("expiry_timestamp", 3);
                        paymentDetail.put("days_left",14);
                    }
                    if (monthPlanSelected) {
                        paymentDetail.put("expiry_timestamp", 1);
                        paymentDetail.put("days_left",30);
                    }
                    if (dayPlanSelected){
                        paymentDetail.put("expiry_timestamp", 4);
                        paymentDetail.put("days_left",1);
                    }
                    paymentDetail.put("diff_timestamp", "");
                    paymentDetail.put("last_login", FieldValue.serverTimestamp());

                    // The document is keyed by user id and written with set and no merge option,
                    // so a new purchase replaces the user's earlier document in full.
                    getFirebaseFirestore().collection("VIPPaidSubscribers").document(user_id).set(paymentDetail).addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                ToastHelper.success(tap2paypdtnActivityVIPAirtel.this,"VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                // The success toast shows during a 6000 ms delay. Then the
                                // processing HUD closes and ProcessPhoenix restarts the process
                                // with MainActivity as the start screen.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        processingDialog.dismiss();
                                        Intent intent = new Intent(tap2paypdtnActivityVIPAirtel.this, MainActivity.class);
                                        ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPAirtel.this, intent);
                                    }
                                }, 6000);
                            } else {
                                processingDialog.dismiss();
                                // On a failed write the HUD closes and the exception message is
                                // shown. The subscription is not saved, though the reply already
                                // reported a successful payment.
                                String error = task.getException().getMessage();
                                ToastHelper.error(getApplicationContext(),"Error: " +error, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });
                }
            } else {
                ToastHelper.error(getApplicationContext(),paymentResponse, Toast.LENGTH_LONG, true).show();
                if (progressDialog != null) progressDialog.dismiss();
            }
        } else {
            paymentResponse.toLowerCase().contains("incorrect");
            // A reply that lacks the transaction id closes the payment HUD and is shown as an
            // error toast.
            if (progressDialog != null) progressDialog.dismiss();
            ToastHelper.error(getApplicationContext(), paymentResponse, Toast.LENGTH_LONG, true).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, turned on in onCreate, closes this screen instead of going to a
        // parent activity.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
