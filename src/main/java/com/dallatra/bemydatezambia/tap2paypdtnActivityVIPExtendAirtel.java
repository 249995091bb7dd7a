/*
 * Runs the screen where a signed-in user pays by mobile money to extend a VIP subscription and
 * then pushes the subscription's expiry time forward. onCreate loads gateway credentials and plan
 * prices from the Firestore document payments/constants and preselects the 7-day plan. The radio
 * group then switches the amount and the five plan flags. The save button validates the amount and
 * phone, builds a JSON payload with a fresh reference id, and runs PaymentRequestTask off the main
 * thread. That task's onPostExecute checks the reply for that reference and for "success", then
 * stamps, rereads and updates the user's VIPPaidSubscribers document. Fields such as paymentId,
 * paymentToken, referenceId, the plan flags and progressHud are shared between the listeners and
 * the task.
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
import com.google.firebase.firestore.DocumentReference;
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

import session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityVIPExtendAirtel extends AppCompatActivity {

    public ProgressBar progressBar;
    public ScrollView scrollView;

    public InternetConnectionHelper connectionChecker;

    public ApiRequestProcessor paymentClient;

    /**
     * Gateway id and token are read from payments/constants in onCreate; the id is appended to the
     * request path and the token is passed to postRequest. If the button is pressed before that
     * read finishes, both are still null.
     */
    public String paymentId;
    public String paymentToken;

    /**
     * Set to a new random UUID string on every payment attempt. onPostExecute later needs it to
     * recognise the reply as belonging to this attempt.
     */
    public String referenceId;

    /**
     * Holds the running request task and is set back to null in onPostExecute and onCancelled.
     */
    public PaymentRequestTask ppaymentTask;

    /**
     * Reassigned on each payment attempt, so it always points at the most recent HUD. The task's
     * callbacks and onDestroy dismiss whatever HUD it holds at that moment.
     */
    public KProgressHUD progressHud;
    /**
     * Milliseconds added to the server-side paid time to get the new expiry. It is left unchanged
     * when no plan flag is true, so it starts at 0 and otherwise keeps the last computed value.
     */
    public long expiryOffset;
    private static final String TAG = "tap2paypdtnActivityVIPExtendAirtel";

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    public Button btnSave;
    public Spinner spinnerNetwork;
    private TextView payment_instructions;
    private EditText amountTil;
    private EditText phoneTil;

    private TextView phone_verification;

    public String amount;
    public String phoneNumber;
    public String note;

    /**
     * The one-day fee is fixed in code, while every other fee and saving text comes from the
     * constants document.
     */
    public String dayFee;

    public String weekFee;
    public String weekSave;

    public String fortnightFee;
    public String fortnightSave;

    public String monthFee;
    public String monthSave;

    public String nintyDaysFee;
    public String nintyDaysSave;

    private String mtn_username;
    private String mToken;
    /**
     * Each radio case and the initial price load set exactly one of these flags to true. The
     * expiry calculation reads them to pick the plan length.
     */
    public Boolean isDay = false, isWeek = false, isFortnight = false, isMonth = false, isNintyDays = false;

    private RadioGroup radioGroup;
    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioNintydays;
    private RadioButton radioButton;

    private SessionManager session;
    public Map<String, String> extras = new HashMap<>();
    public Boolean isOnline = false;

    private StorageReference storageReference;

    public Calendar calendar = Calendar.getInstance();

    public Map<String, String> feesByPlan = new HashMap<>();
    public Map<String, String> savesByPlan = new HashMap<>();

    /**
     * Accepts exactly ten characters: "07", one character from the class [0|4|5], then seven
     * digits. For example "0701234567" matches, while "0731234567" and "701234567" do not.
     */
    public Pattern phonePattern = Pattern.compile("^07[0|4|5]\\d{7}$");


    /**
     * These static accessors take the activity instance and return its private views and Firebase
     * handles, so the anonymous listeners and the inner task all read the same fields.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityVIPExtendAirtel tap2pay){
        return tap2pay.phoneTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel tap2pay){
        return tap2pay.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityVIPExtendAirtel tap2pay){
        return tap2pay.amountTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPExtendAirtel tap2pay){
        return tap2pay.firebaseAuth;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPExtendAirtel tap2pay){
        return tap2pay.firebaseFirestore;
    }

    /**
     * Hides the soft keyboard using the window token of whichever view currently has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Grab the window token from the currently focused view.
        View view = activity.getCurrentFocus();
        // When no view has focus there is no token to pass, so the method does nothing.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the UI, starts the asynchronous price load, and wires the plan selector and the pay
     * button. Prices arrive later through a Firestore callback, so the amount field and button
     * state are filled in after this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay_vip_extend);

        // Keeps the soft keyboard hidden whenever this window gains focus, so the form opens
        // without the keyboard covering it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitleTextView = toolbar.findViewById(R.id.toolbar_title);

        connectionChecker = new InternetConnectionHelper(this);

        paymentClient = new ApiRequestProcessor(this);

        // This is only a snapshot taken at start-up; the pay button checks connectivity again
        // before sending.
        isOnline = connectionChecker.isConnected();

        // This blocking, non-cancellable HUD covers the screen until the constants read completes.
        // It is also dismissed straight away when no user is signed in, so it cannot stay up
        // forever.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendAirtel.this)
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


        btnSave = (Button) findViewById(R.id.btnSave);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        payment_instructions = (TextView) findViewById(R.id.payment_instructions);
        // The underline span covers the whole string, from 0 to its length, so the label looks
        // like a link. Its click listener reopens the instructions dialog.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        spinnerNetwork = (Spinner) findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> networkSpinnerAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ug_mobile_money_networks, R.layout.spinner_item);
        networkSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerNetwork.setAdapter(networkSpinnerAdapter);
        // Index 2 of the network array resource is selected and the spinner is disabled, so the
        // user cannot change the network on this screen.
        spinnerNetwork.setSelection(2);
        spinnerNetwork.setEnabled(false);
        spinnerNetwork.setClickable(false);

        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);
        radioNintydays = (RadioButton) findViewById(R.id.radionintydays);

        actionBar.setDisplayShowCustomEnabled(true);
        // The instructions dialog is built once and shown straight away on entry. The same
        // instance is shown again when the label is tapped. Its positive button moves focus to the
        // phone field before closing.
        FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugairtel)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View v, Dialog builder) {
                        getPhoneTil(tap2paypdtnActivityVIPExtendAirtel.this).requestFocus();
                        builder.dismiss();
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

        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = simpleDateFormat.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices load only for a signed-in user; otherwise the HUD is closed and the fee fields
        // stay null.
        if (firebaseAuth.getCurrentUser() != null) {

            final String userIds = firebaseAuth.getCurrentUser().getUid();

            // One document holds both the gateway credentials and every plan's fee and saving
            // text.
            final DocumentReference AccntConst = firebaseFirestore.collection("payments")
                    .document("constants");
            AccntConst.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task1) {
                    // When the read fails or the document is missing, the fields stay null and the
                    // button's visibility is left unchanged. The HUD is still dismissed below in
                    // every branch.
                    if(task1.isSuccessful()){
                        DocumentSnapshot document = task1.getResult();
                        if(document.exists()){
                            // String.valueOf on a missing key returns the text "null", so an
                            // absent field shows up as "null" in the label or amount rather than
                            // throwing.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));

                            dayFee = "3000";
                            weekFee = String.valueOf(document.getData().get("ex_airtel_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("airtel_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("airtel_new_month_vip_fee"));
                            nintyDaysFee = String.valueOf(document.getData().get("airtel_nintydays_vip_fee"));
                            weekSave = String.valueOf(document.getData().get("ex_airtel_save_week"));
                            fortnightSave = String.valueOf(document.getData().get("airtel_save_fortnight"));
                            monthSave = String.valueOf(document.getData().get("airtel_save_month"));
                            nintyDaysSave = String.valueOf(document.getData().get("airtel_save_nintydays"));

                            // Mirrors the week case of the radio listener, so the screen opens
                            // with the 7-day price and saving shown and the week flag set.
                            getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel.this).setText("Service Charge + " + "\n " + "7 days Subscription of UGX " + weekFee + "\n " + weekSave);
                            getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setText(weekFee);
                            isDay = false;
                            isWeek = true;
                            isMonth = false;
                            isFortnight = false;
                            isNintyDays = false;
                            btnSave.setVisibility(View.VISIBLE);

                        }
                    }
                    progressHud.dismiss();
                }
            });

        } else {
            progressHud.dismiss();
        }

        // Each case writes the plan's label and fee into the form and sets only its own flag. The
        // fee shown is whatever the constants read has stored so far, so choosing a plan before
        // that read finishes shows "null".
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the day label leaves out a saving line, because there is no saving value
                // for the one-day plan.
                switch (checkedId) {
                    case R.id.radioDay: {
                        getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel.this).setText("Service Charge + " + "\n " + "1 day Subscription of UGX " + dayFee);
                        getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setText(dayFee);
                        isDay = true;
                        isWeek = false;
                        isMonth = false;
                        isFortnight = false;
                        isNintyDays = false;
                    }
                    break;
                    case R.id.radioWeek: {
                        getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel.this).setText("Service Charge + " + "\n " + "7 days Subscription of UGX " + weekFee + "\n " + weekSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setText(weekFee);
                        isDay = false;
                        isWeek = true;
                        isMonth = false;
                        isFortnight = false;
                        isNintyDays = false;
                    }
                    break;
                    case R.id.radiofortnight: {
                        getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel.this).setText("Service Charge + " + "\n " + "14 days Subscription of UGX " + fortnightFee + "\n " + fortnightSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setText(fortnightFee);
                        isDay = false;
                        isWeek = false;
                        isMonth = false;
                        isFortnight = true;
                        isNintyDays = false;
                    }
                    break;
                    case R.id.radioMonth: {
                        getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel.this).setText("Service Charge + " + "\n " + "30 days Subscription of UGX " + monthFee + "\n " + monthSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setText(monthFee);
                        isDay = false;
                        isWeek = false;
                        isMonth = true;
                        isFortnight = false;
                        isNintyDays = false;
                    }
                    break;
                    case R.id.radionintydays: {
                        getPhoneVerification(tap2paypdtnActivityVIPExtendAirtel.this).setText("Service Charge + " + "\n " + "90 days Subscription of UGX " + nintyDaysFee + "\n " + nintyDaysSave);
                        getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setText(nintyDaysFee);
                        isDay = false;
                        isWeek = false;
                        isMonth = false;
                        isFortnight = false;
                        isNintyDays = true;
                    }
                    break;
                }
            }
        });


        // Runs every check before deciding, so all errors are marked in one press. focusView ends
        // up on the last failing field, which means the phone field wins over the amount field
        // when both fail.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean cancel = false;
                View focusView = null;

                // The amount is read from the editable field, so a value the user typed replaces
                // the plan fee that was filled in.
                amount = getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivityVIPExtendAirtel.this).getText().toString();
                note = "";

                hideKeyboard(tap2paypdtnActivityVIPExtendAirtel.this);

                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this);
                    cancel = true;
                }

                // Integer.parseInt turns the text into a number; for example "300" fails here and
                // "3000" passes.
                if(!TextUtils.isEmpty(amount) && Integer.parseInt(amount)  < 500){
                    ToastHelper.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();

                    focusView = getAmountTil(tap2paypdtnActivityVIPExtendAirtel.this);
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil(tap2paypdtnActivityVIPExtendAirtel.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtendAirtel.this);
                    cancel = true;
                }

                // An empty phone number also fails this pattern, so it gets both the field error
                // above and this toast.
                if(phonePattern.matcher(phoneNumber).matches()){

                }else{
                    ToastHelper.warning(getApplicationContext(), "Please Enter a Valid AIRTEL Phone Number", Toast.LENGTH_LONG, true).show();

                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtendAirtel.this);
                    cancel = true;
                }

                // Nothing is sent while any check has failed; only focus moves.
                if(cancel){
                    focusView.requestFocus();
                }else{

                    // Connectivity is checked again at press time because the value taken in
                    // onCreate may be out of date.
                    isOnline = connectionChecker.isConnected();
                    if (!isOnline) {
                        paymentClient.showAlert("Internet Connection", "Internet is Required!");
                    }else{

                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("amount", amount);
                            // Validation has already forced a leading "07", so this branch always
                            // runs. It replaces only the first "0" with the fixed prefix "256", so
                            // "0701234567" becomes "256701234567" before being stored as partyId.
                            if(phoneNumber.startsWith("0")){
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                payload.put("partyId", phoneNumber);
                            }
                            payload.put("payeeNote", "Acmepay");
                            payload.put("payerMessage", "Acmepay");

                            // A new reference is made for each press and stored in referenceId
                            // before the task starts, so onPostExecute compares the reply with
                            // this attempt's id.
                            UUID uuid = UUID.randomUUID();
                            referenceId = String.valueOf(uuid);

                            payload.put("ref_id", referenceId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This replaces the price-loading HUD reference. It stays up while the
                        // user approves the prompt on their phone and the request is waiting for a
                        // reply.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The payload is handed to the task, whose doInBackground runs the
                        // blocking POST off the main thread.
                        ppaymentTask = new PaymentRequestTask(payload);
                        ppaymentTask.execute((Void) null);

                    }
                }
            }
        });

    }

    /**
     * Dismisses a HUD that is still showing before the activity goes away, so its dialog window is
     * not left attached to a destroyed activity.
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
     * The toolbar's home arrow, enabled in onCreate, just closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        final int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sends the payment request on a background thread and reacts to the reply on the main thread.
     * It reads the outer activity's paymentId, paymentToken, referenceId and plan flags.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public PaymentRequestTask(JSONObject payload) {
            this.payload = payload;
        }

        /**
         * Posts the payload to a path built from the fixed collection prefix plus paymentId, using
         * paymentToken, and returns the raw reply string from ApiRequestProcessor.
         */
        @Override
        public String doInBackground(Void... voids) {
            return paymentClient.postRequest(payload, "collections_production/merchant_mobile_requests/" + paymentId,
                    paymentToken);
        }

        /**
         * A reply counts as this payment's success only when it contains both the current
         * referenceId and the word "success". Any other reply is shown to the user as an error
         * toast.
         */
        @Override
        public void onPostExecute(String response) {
            ppaymentTask = null;
            // UUID.toString produces lowercase hex, so lowercasing the reply keeps the reference
            // id matchable whatever case the server uses.
            if (response.toLowerCase().contains(referenceId)) {
                if (response.toLowerCase().contains("success")) {
                    // When no user is signed in at this point, no branch runs, so nothing is
                    // written and the HUD stays up.
                    if(getFirebaseAuth(tap2paypdtnActivityVIPExtendAirtel.this).getCurrentUser() != null){

                        final String user_id = getFirebaseAuth(tap2paypdtnActivityVIPExtendAirtel.this).getCurrentUser().getUid();

                        // The PIN-waiting HUD is swapped for a local processing HUD. That HUD is
                        // dismissed in every branch of the Firestore chain below.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Writes a server-side timestamp as the payment time. update fails if the
                        // user's VIPPaidSubscribers document does not already exist, so this flow
                        // only extends an existing record.
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_id", user_id);
                        map.put("paid_timestamp",  FieldValue.serverTimestamp());

                        // The three steps have to run in this order: stamp the paid time, read the
                        // document back to learn the value the server resolved, then write the
                        // expiry computed from it.
                        getFirebaseFirestore(tap2paypdtnActivityVIPExtendAirtel.this).collection("VIPPaidSubscribers")
                                .document(user_id)
                                .update(map)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task1) {
                                        // On failure the chain stops here and the error message
                                        // from Firestore is shown.
                                        if (task1.isSuccessful()) {
                                            getFirebaseFirestore(tap2paypdtnActivityVIPExtendAirtel.this)
                                                    .collection("VIPPaidSubscribers")
                                                    .document(user_id).get()
                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if (task.isSuccessful()) {

                                                                DocumentSnapshot document = task.getResult();
                                                                if (document.exists()) {

                                                                    // Reading it back gives the real server time, which
                                                                    // the client cannot know when it writes
                                                                    // FieldValue.serverTimestamp.
                                                                    Timestamp timestamp = document.getTimestamp("paid_timestamp");
                                                                    long timestamp1 = timestamp.toDate().getTime();
                                                                    // days_left is read as a Long and converted to
                                                                    // milliseconds. For example, 3 days left gives 3 ×
                                                                    // 86,400,000 = 259,200,000 ms that carry over into
                                                                    // the new expiry.
                                                                    long daysMilliSeconds = ((Long) document.getData().get("days_left") * 24 * 3600 * 1000);

                                                                    // Only the flag set by the last plan choice is true,
                                                                    // so exactly one branch assigns expiryOffset. The
                                                                    // 90-day and 30-day terms use long literals because
                                                                    // 30 × 86,400,000 = 2,592,000,000 is larger than the
                                                                    // int maximum.
                                                                    if (isNintyDays) {
                                                                        expiryOffset = daysMilliSeconds + (90L * 24 * 3600 * 1000);
                                                                    }
                                                                    if (isMonth) {
                                                                        expiryOffset = daysMilliSeconds + (30L * 24 * 3600 * 1000);
                                                                    }
                                                                    if (isWeek) {
                                                                        // 7 days is 604,800,000 ms. With 3 days left, the
                                                                        // offset is 259,200,000 + 604,800,000 = 864,000,000
                                                                        // ms, about 10 days after the paid time.
                                                                        expiryOffset = daysMilliSeconds + (7 * 24 * 3600 * 1000);
                                                                    }
                                                                    if (isFortnight) {
                                                                        expiryOffset = daysMilliSeconds + (14 * 24 * 3600 * 1000);
                                                                    }
                                                                    if (isDay) {
                                                                        expiryOffset = daysMilliSeconds + (24 * 3600 * 1000);
                                                                    }

                                                                    // The expiry is stored as epoch milliseconds, as a
                                                                    // plain number rather than a Firestore Timestamp.
                                                                    Map<String, Object> map1 = new HashMap<>();
                                                                    map1.put("expiry_timestamp", (timestamp1 + expiryOffset));

                                                                    getFirebaseFirestore(tap2paypdtnActivityVIPExtendAirtel.this).collection("VIPPaidSubscribers")
                                                                            .document(user_id)
                                                                            .update(map1)
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    // On success the user goes to MainActivity with
                                                                                    // CLEAR_TOP, which removes activities stacked above
                                                                                    // an existing MainActivity, and this screen then
                                                                                    // finishes.
                                                                                    if (task.isSuccessful()) {

                                                                                        ToastHelper.success(tap2paypdtnActivityVIPExtendAirtel.this, "VIP Subscription extended successfully!",
                                                                                                Toast.LENGTH_SHORT, true).show();
                                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendAirtel.this, MainActivity.class);
                                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                        processingHud.dismiss();

                                                                                    } else {
                                                                                        processingHud.dismiss();
                                                                                        String error = task.getException().getMessage();
                                                                                        ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            } else {
                                                                // This branch handles a failed read after the paid
                                                                // time has already been stamped. The expiry is not
                                                                // updated in this case.
                                                                String error = task.getException().getMessage();
                                                                ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                processingHud.dismiss();
                                                            }

                                                        }
                                                    });
                                        } else {
                                            // This branch handles a failed first update; nothing
                                            // has been written and the Firestore error text is
                                            // shown.
                                            processingHud.dismiss();
                                            String error = task1.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });


                    }
                }else {
                    // The reply carried this attempt's reference but not the word "success", so
                    // the raw reply is shown as the error message.
                    ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();

                    if (progressHud != null) progressHud.dismiss();
                }
            } else {
                response.toLowerCase().contains("incorrect");
                if (progressHud != null) progressHud.dismiss();

                ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }
        }

        /**
         * Clears the task reference and closes any HUD if the task is cancelled, because
         * onPostExecute does not run in that case.
         */
        @Override
        public void onCancelled() {
            ppaymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

}
