/*
 * Lets a signed-in user extend a VIP subscription by paying through a mobile-money payment API,
 * then moves the stored expiry forward in Firestore. On creation it reads the fee table and the
 * payment credentials from the "payments/constants" document, shows the week plan by default, and
 * only then makes Save visible. The radio group swaps the shown amount and sets one of five plan
 * flags. Save checks the amount and phone number, builds a JSON payload and runs PaymentTask,
 * which posts it off the main thread. On a matching success reply it stamps the subscriber
 * document, reads it back, and writes an expiry that adds the chosen plan to the days already
 * left.
 */
package com.dallatra.bemydatezambia;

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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chosen plan lives in five Boolean flags rather than in the radio group. Each radio branch
 * and the price load set exactly one flag to true, and the payment callback reads them to pick a
 * duration, so any new plan must clear the other flags.
 */
public class tap2paypdtnActivityVIPExtend extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPExtend";
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private SessionManager session;
    private EditText phoneTil;

    private EditText amountTil;
    public Spinner networkSpinner;
    private RadioButton radioButton;
    public Button saveButton;
    private TextView phone_verification, payment_instructions;
    /**
     * All fees and savings are stored as text from String.valueOf, so a field missing from the
     * constants document shows up as the word "null" in the label and the amount field.
     */
    public String dayFee, weekFee, fortnightFee, monthFee, ninetyDaysFee, weekSavings, fortnightSavings, monthSavings, ninetyDaysSavings, statusText;
    /**
     * Both values stay null until the constants document loads. paymentId becomes the last path
     * segment of the request URL and paymentToken is passed alongside it to postRequest.
     */
    public String paymentId, paymentToken;
    /**
     * amount and phoneNumber are captured at Save time; phoneNumber is rewritten to international
     * form before it is sent. refId is a fresh UUID for each submission and is used to recognise
     * the reply that belongs to it.
     */
    public String amount, phoneNumber,refId;
    public PaymentTask paymentTask;
    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioFortnight, radioMonth, radioNintydays;
    private String mtn_username, mToken;
    public Boolean ninetyDaysSelected = false, oneDaySelected = false, weekSelected = false, fortnightSelected = false, monthSelected = false;
    public Map<String, String> parameters = new HashMap<>();
    public Boolean internetAvailable = false;
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> fieldCache = new HashMap<>();
    public ProgressBar progressBar;
    public KProgressHUD progressHud;

    public ScrollView scrollView;
    public InternetConnectionHelper connectivityChecker;
    public ApiRequestProcessor paymentApiClient;


    public Map<String, String> reserveMap = new HashMap<>();

    /**
     * Accepts exactly ten digits that start with 07 and have 6, 7 or 8 as the third digit. Any
     * number that passes therefore begins with 0, which the international rewrite on Save relies
     * on.
     */
    public Pattern mtnNumberPattern = Pattern.compile("^07[6-8]\\d{7}$");

    /**
     * Plan length plus the carried-over days, in milliseconds; it is set inside the nested
     * Firestore callback just before the expiry is written.
     */
    public long durationMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Keeps the soft keyboard closed on entry, because the instructions dialog opens straight
        // away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar()!= null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mToolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Check if Internet present
        connectivityChecker = new InternetConnectionHelper(tap2paypdtnActivityVIPExtend.this);
        paymentApiClient = new ApiRequestProcessor(tap2paypdtnActivityVIPExtend.this);
        // Connectivity is sampled once here and sampled again on each Save, so a connection lost
        // in between is still caught before the request.
        internetAvailable = connectivityChecker.isConnected();
        // The non-cancellable HUD blocks the screen while prices load and is dismissed on every
        // path of the fetch below, whether the read succeeds or not, and also when no user is
        // signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtend.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();

        // A second helper instance is used only to show the no-connection dialog; the first one is
        // kept in a field for the check on Save.
        InternetConnectionHelper connectionHelper = new InternetConnectionHelper(tap2paypdtnActivityVIPExtend.this);
        // Check if Internet present

       connectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        saveButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        // The underline spans the whole string, from 0 to its length, so the instructions line
        // reads as a tappable link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ug_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // The network spinner is fixed to index 1 and disabled, so the user cannot pick another
        // network.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioNintydays = findViewById(R.id.radionintydays);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        // One dialog instance is built here and reused. It opens on every creation and again from
        // the instructions link, and its OK button moves focus to the phone field before closing.
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(tap2paypdtnActivityVIPExtend.this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("" + "Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugmtn)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        getPhoneTil(tap2paypdtnActivityVIPExtend.this).requestFocus();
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
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = dateFormat.format(calendar.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices and payment credentials are fetched only for a signed-in user. Otherwise the HUD
        // is closed and the fee fields, paymentId and paymentToken stay null.
        if (firebaseAuth.getCurrentUser() != null) {
            String userId = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            // A failed read or a missing document leaves every fee null. The HUD
                            // is still closed after this block, so the screen unlocks either way.
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    // The one-day fee is fixed in code at 3000, while every other
                                    // plan's fee comes from the constants document.
                                    dayFee = "3000";
                                    weekFee = String.valueOf(document.getData().get("ex_mtn_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(document.getData().get("mtn_fortnight_vip_fee"));
                                    monthFee = String.valueOf(document.getData().get("mtn_new_month_vip_fee"));
                                    ninetyDaysFee = String.valueOf(document.getData().get("mtn_nintydays_vip_fee"));
                                    weekSavings = String.valueOf(document.getData().get("ex_mtn_save_week"));
                                    fortnightSavings = String.valueOf(document.getData().get("mtn_save_fortnight"));
                                    monthSavings = String.valueOf(document.getData().get("mtn_save_month"));
                                    ninetyDaysSavings = String.valueOf(document.getData().get("mtn_save_nintydays"));
                                    // Starts with the week plan: the label, the amount and the
                                    // flags match the radioWeek branch below. The radio group's
                                    // checked button is not changed here.
                                    getPhoneVerification(tap2paypdtnActivityVIPExtend.this).setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + " " + "\n" + weekSavings);
                                    getAmountTil(tap2paypdtnActivityVIPExtend.this).setText(weekFee);
                                    oneDaySelected = false;
                                    weekSelected = true;
                                    monthSelected = false;
                                    fortnightSelected = false;
                                    ninetyDaysSelected = false;
                                    // The only place Save is made visible, so it appears only
                                    // after the constants (including paymentId and paymentToken)
                                    // have loaded.
                                    saveButton.setVisibility(View.VISIBLE);


                                }
                            }
                            progressHud.dismiss();
                        }
                    });
        } else {
            progressHud.dismiss();
        }

        // Each branch writes the plan's fee into the amount field and sets exactly one flag. Save
        // later reads the amount back from that field, not from the fee fields, so whatever the
        // field holds at click time is what is sent.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay: {
                        // do operations specific to this selection
                        getPhoneVerification(tap2paypdtnActivityVIPExtend.this).setText("Service Charge + \n 1 day Subscription of UGX " + dayFee );
                        getAmountTil(tap2paypdtnActivityVIPExtend.this).setText(dayFee);
                        oneDaySelected = true;
                        weekSelected = false;
                        fortnightSelected = false;
                        monthSelected = false;
                        ninetyDaysSelected = false;
                        break;
                    }
                    case R.id.radioWeek: {
                        // do operations specific to this selection

                        getPhoneVerification(tap2paypdtnActivityVIPExtend.this).setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + " " + "\n" + weekSavings);
                        getAmountTil(tap2paypdtnActivityVIPExtend.this).setText(weekFee);
                        oneDaySelected = false;
                        weekSelected = true;
                        monthSelected = false;
                        fortnightSelected = false;
                        ninetyDaysSelected = false;
                        break;
                    }
                    case R.id.radioMonth: {
                        // do operations specific to this selection
                        getPhoneVerification(tap2paypdtnActivityVIPExtend.this).setText("Service Charge + \n 30 days Subscription of UGX " + monthFee + "\n " + monthSavings);
                        getAmountTil(tap2paypdtnActivityVIPExtend.this).setText(monthFee);
                        oneDaySelected = false;
                        weekSelected = false;
                        monthSelected = true;
                        fortnightSelected = false;
                        ninetyDaysSelected = false;
                        break;
                    }
                    case R.id.radiofortnight: {
                        // do operations specific to this selection

                        getPhoneVerification(tap2paypdtnActivityVIPExtend.this).setText("Service Charge + \n 14 days Subscription of UGX " + fortnightFee + "\n " + fortnightSavings);
                        getAmountTil(tap2paypdtnActivityVIPExtend.this).setText(fortnightFee);
                        oneDaySelected = false;
                        weekSelected = false;
                        fortnightSelected = true;
                        monthSelected = false;
                        ninetyDaysSelected = false;
                        break;
                    }
                    case R.id.radionintydays: {
                        // do operations specific to this selection
                        getPhoneVerification(tap2paypdtnActivityVIPExtend.this).setText("Service Charge + \n 90 days Subscription of UGX " + ninetyDaysFee + "\n " + ninetyDaysSavings);
                        getAmountTil(tap2paypdtnActivityVIPExtend.this).setText(ninetyDaysFee);
                        oneDaySelected = false;
                        weekSelected = false;
                        fortnightSelected = false;
                        monthSelected = false;
                        ninetyDaysSelected = true;
                        break;
                    }

                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                amount = getAmountTil(tap2paypdtnActivityVIPExtend.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivityVIPExtend.this).getText().toString();
                // The checks below run in order and do not stop early. Each failing check
                // overwrites focusView, so the last failure wins focus. For example, an empty
                // amount plus an empty phone puts focus on the phone field.
                statusText = "";

                View focusView = null;
                boolean cancel = false;


                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityVIPExtend.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityVIPExtend.this);
                    cancel = true;
                }

                // Runs only for a non-empty amount. For example, "300" parses to 300, which is
                // below 500, so the warning toast appears and the submit is cancelled.
                if (!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500) {

                    ToastHelper.showWarning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();

                    focusView = getAmountTil(tap2paypdtnActivityVIPExtend.this);
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil(tap2paypdtnActivityVIPExtend.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtend.this);
                    cancel = true;
                }

                // An empty phone number fails this pattern too, so it gets both the field error
                // above and this toast.
                if (!mtnNumberPattern.matcher(phoneNumber).matches()) {
                    ToastHelper.showWarning(getApplicationContext(), "Please Enter a Valid MTN Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtend.this);
                    cancel = true;
                }

                if (cancel) {
                    // focusView is non-null here because every check that sets cancel also sets
                    // focusView.
                    focusView.requestFocus();
                } else {
                    // Connectivity is re-checked at click time instead of trusting the value read
                    // in onCreate.
                    internetAvailable = connectivityChecker.isConnected();
                    if (internetAvailable == false) {
                        paymentApiClient.showAlert("Internet Connection", "Internet is Required!");

                    } else {

                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("amount", amount);
                            // Numbers that pass the pattern always start with 0, so partyId is
                            // always set for validated input. The regex "(0)" matches that leading
                            // zero, turning 077 followed by seven digits into 25677 followed by
                            // the same seven digits.
                            if (phoneNumber.startsWith("0"))
                            {
                                phoneNumber=phoneNumber.replaceFirst("(0)", "256");
                                payload.put("partyId", phoneNumber);
                            }


                            payload.put("payeeNote", "Acmepay");
                            payload.put("payerMessage", "Acmepay");
                            // A new UUID is made for every submission and stored in refId, so
                            // onPostExecute can tell whether the reply is for this request.
                            UUID idOne = UUID.randomUUID();
                            refId = String.valueOf(idOne);
                            payload.put("ref_id", refId);
                            System.out.println(payload);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Replaces the HUD field with a new one that stays up until onPostExecute
                        // or onCancelled dismisses it, covering the time the user spends
                        // confirming on the phone.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtend.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();
                        paymentTask = new PaymentTask(payload);
                        // AsyncTask runs doInBackground on a worker thread and delivers the reply
                        // to onPostExecute on the main thread.
                        paymentTask.execute((Void) null);


                    }
                }
            }
        });


    }

    @Override
    public void onDestroy() {
        // Dismissing here stops a HUD window from outliving the activity. Nulling the field lets
        // the task callbacks, which check for null, skip the dismiss once the activity is gone.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow just closes this screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Posts the payment payload and sorts the reply text into success, rejection and other
     * outcomes. Only the success path touches Firestore.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {
        public JSONObject payload;

        public PaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            // The endpoint path ends with paymentId, and paymentToken is passed as the third
            // argument; both come from the constants document.
            return paymentApiClient.postRequest(payload, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        @Override
        public void onPostExecute(String results) {
            // Clearing the field marks that no payment is in flight.
            paymentTask = null;
            // UUID.toString produces lowercase hex, so refId can still be found after the reply is
            // lowercased. A reply that does not echo this submission's refId skips straight to the
            // error branches.
            if (results.toLowerCase().contains(refId)) {
                // Within a reply that carries refId, the word "success" anywhere in it counts as a
                // completed payment.
                if (results.toLowerCase().contains("success")) {
                    if (getFirebaseAuth(tap2paypdtnActivityVIPExtend.this).getCurrentUser() != null) {
                        final String userId = getFirebaseAuth(tap2paypdtnActivityVIPExtend.this).getCurrentUser().getUid();

                        // The PIN-wait HUD is swapped for a local "Processing" HUD that only the
                        // Firestore callbacks below dismiss.
                        if (progressHud != null) progressHud.dismiss();

                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtend.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        Map<String, Object> vip_account = new HashMap<>();

                        vip_account.put("user_id", userId);
                        vip_account.put("paid_timestamp", FieldValue.serverTimestamp());
                        // Firestore's update fails when the document does not exist, so this path
                        // only extends a subscriber record that is already there. A failure ends
                        // in the error toast further down.
                        getFirebaseFirestore(tap2paypdtnActivityVIPExtend.this).collection("VIPPaidSubscribers").document(userId).update(vip_account).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // The document is read back because a serverTimestamp value is
                                    // filled in on the server; reading it gives the actual payment
                                    // time to count from.
                                    getFirebaseFirestore(tap2paypdtnActivityVIPExtend.this).collection("VIPPaidSubscribers").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                DocumentSnapshot document = task.getResult();
                                                if (document.exists()) {

                                                    com.google.firebase.Timestamp myTimestamp = document.getTimestamp("paid_timestamp");
                                                    Date date = myTimestamp.toDate();
                                                    long paid_timestampmillis = date.getTime();

                                                    // days_left is read as a whole number of days and
                                                    // turned into milliseconds. For example, 3 days ×
                                                    // 86,400,000 gives 259,200,000 ms.
                                                    long completed_daysmills = (Long) document.getData().get("days_left");
                                                    long completed_daysmillisinms = completed_daysmills * 24 * 60 * 60 * 1000;
                                                    if (ninetyDaysSelected)
                                                    {
                                                        // The 90- and 30-day products need the L suffix.
                                                        // Thirty days is 2,592,000,000 ms, which is past the
                                                        // int limit of 2,147,483,647.
                                                        durationMillis = 90L * 24 * 60 * 60 * 1000 + completed_daysmillisinms;
                                                    }
                                                    if (monthSelected)
                                                    {
                                                        durationMillis = 30L * 24 * 60 * 60 * 1000 + completed_daysmillisinms;
                                                    }
                                                    if (weekSelected)
                                                    {
                                                        // Seven and fourteen days (604,800,000 and
                                                        // 1,209,600,000 ms) still fit in an int. For
                                                        // example, a week plus 3 days left gives 604,800,000
                                                        // + 259,200,000 = 864,000,000 ms, so the expiry
                                                        // lands 10 days after the payment time.
                                                        durationMillis = 7 * 24 * 60 * 60 * 1000 + completed_daysmillisinms;
                                                    }

                                                    if (fortnightSelected)
                                                    {
                                                        durationMillis = 14 * 24 * 60 * 60 * 1000 + completed_daysmillisinms;
                                                    }

                                                    if (oneDaySelected)
                                                    {
                                                        durationMillis = 1 * 24 * 60 * 60 * 1000 + completed_daysmillisinms;
                                                    }

                                                    Map<String, Object> newInfo = new HashMap<>();
                                                    // The expiry is stored as plain epoch milliseconds,
                                                    // not as a Firestore Timestamp like paid_timestamp.
                                                    newInfo.put("expiry_timestamp", paid_timestampmillis+durationMillis);
                                                    getFirebaseFirestore(tap2paypdtnActivityVIPExtend.this).collection("VIPPaidSubscribers").document(userId).update(newInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                ToastHelper.showSuccess(tap2paypdtnActivityVIPExtend.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                Intent intent = new Intent(tap2paypdtnActivityVIPExtend.this, MainActivity.class);
                                                                // CLEAR_TOP drops any screens stacked above an
                                                                // existing MainActivity, and finish() removes this
                                                                // one as well.
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                                finish();

                                                                processingHud.dismiss();
                                                            }
                                                            else
                                                            {
                                                                processingHud.dismiss();
                                                                // The Firestore error text is shown as-is in the
                                                                // toast.
                                                                String errorMessage = task.getException().getMessage();
                                                                ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                            }
                                                        }
                                                    });

                                                }
                                            } else {
                                                String errorMessage = task.getException().getMessage();
                                                ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                processingHud.dismiss();
                                            }
                                        }
                                    });

                                }
                                else {
                                    processingHud.dismiss();
                                    String errorMessage = task.getException().getMessage();
                                    ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                }

                            }
                        });
                    }
                }
                else {

                    // The reply matched this refId but did not say success, so the raw reply text
                    // is shown to the user.
                    ToastHelper.showError(getApplicationContext(), results, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }
            } else if
            (results.toLowerCase().contains("incorrect")) {
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(), results, Toast.LENGTH_LONG, true).show();

            } else {
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(), results, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        public void onCancelled() {
            // On cancellation the in-flight marker is cleared and the PIN-wait HUD is closed, with
            // the same null guard used in onPostExecute.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

    /**
     * Static accessors like this one read a field of the given instance. The anonymous listeners
     * and PaymentTask use them instead of touching the private fields directly.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityVIPExtend tap2paypdtnActivityVIPExtend) {
        return tap2paypdtnActivityVIPExtend.phoneTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityVIPExtend tap2paypdtnActivityVIPExtend) {
        return tap2paypdtnActivityVIPExtend.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityVIPExtend tap2paypdtnActivityVIPExtend) {
        return tap2paypdtnActivityVIPExtend.amountTil;
    }

    /**
     * Returns the same FirebaseAuth instance that onCreate assigned. PaymentTask uses it to read
     * the current user after the payment.
     */
    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPExtend tap2paypdtnActivityVIPExtend) {
        return tap2paypdtnActivityVIPExtend.firebaseAuth;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPExtend tap2paypdtnActivityVIPExtend) {
        return tap2paypdtnActivityVIPExtend.firebaseFirestore;
    }
}
