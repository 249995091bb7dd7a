/*
 * Lets a signed-in user pay by mobile money to extend a subscription, then pushes the stored
 * expiry forward by the chosen plan's length. onCreate loads the fees from the Firestore document
 * payments/constants, defaults to the 7-day plan, and wires the plan radio group, the network
 * spinner and the save button. Those handlers fill shared fields (the plan flags, networkId,
 * amount, referenceId) that a KecollectPaymentTask or DusupayPaymentTask reads after posting the
 * request through ApiRequestProcessor with paymentToken. When a task sees its own referenceId in a
 * successful response, it writes paid_timestamp, reads back that value and days_left, then stores
 * expiry_timestamp and returns to MainActivity.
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

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityVIPExtendKeNew3 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPExtendKeNew3";
    private RadioGroup radioGroup;
    private RadioButton radioButton, radioDay , radioWeek ,radioFortnight ,radioMonth,radioNintydays;
    private TextView payment_instructions;
    private EditText phoneTil,amountTil;
    private String mtn_username, mToken;
    /**
     * amount and phoneNumber are reread from the form on every save click. referenceId gets a
     * fresh random UUID on each submitted request, and both tasks require the server response to
     * contain it before treating the reply as theirs.
     */
    public String amount, networkId, phoneNumber, message, referenceId;

    private TextView phone_verification;
    public ProgressBar progressBar;
    public ScrollView scrollView;

    public Spinner networkSpinner;
    public Button saveButton;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    public KProgressHUD progressHud;
    private SessionManager session;
    /**
     * Each holds the task most recently started from the save button. onPostExecute and
     * onCancelled set it back to null.
     */
    public KecollectPaymentTask kecollectTask;
    public DusupayPaymentTask dusupayTask;

    /**
     * Every place that writes these flags sets exactly one to true and the rest to false. After
     * payment, the true one picks how many milliseconds are added to the expiry. All five stay
     * false until the fee load succeeds or a radio button is checked.
     */
    public Boolean isDayPlan =false,isWeekPlan = false , isFortnightPlan = false , isMonthPlan = false , isNinetyDayPlan = false ;

    /**
     * Set inside the task callbacks from the active plan flag. If no flag is true, it keeps its
     * earlier value, which is 0 on a fresh activity.
     */
    public long durationMillis;
    public InternetConnectionHelper connectionChecker;
    public ApiRequestProcessor apiClient;
    public Map<String, String> paymentParams = new HashMap<>();

    /**
     * Filled asynchronously from payments/constants in onCreate. paymentToken is passed to every
     * postRequest call, so it is null if a request goes out before that load has finished.
     */
    public String paymentId;
    public String paymentToken;
    public Boolean isConnected = false;
    public Calendar calendar = Calendar.getInstance();
    public Map<String,String> feeMap = new HashMap<String,String>();
    /**
     * Each value comes from String.valueOf on a Firestore field, so a key missing from the
     * document becomes the literal text "null", not a Java null.
     */
    public String dayFee,weekFee,fortnightFee,monthFee,ninetyDayFee;

    public Map<String,String> savingsMap = new HashMap<String,String>();
    public String weekSavings,fortnightSavings,monthSavings,ninetyDaySavings;

    public Pattern prefix076To078Pattern;
    public Pattern landlinePattern;
    public Pattern prefix070Pattern;
    public Pattern prefix074Pattern;
    public Pattern prefix0757To0759Pattern;
    public Pattern prefix0768To0769Pattern;
    public Pattern anyMobilePattern;

    {
        // This instance initializer runs before the constructor body, so every pattern is compiled
        // once per activity object, before onCreate. For example, "0771234567" matches this first
        // pattern: 077 followed by seven digits, ten digits in all.
        prefix076To078Pattern = Pattern.compile("^07[6-8]\\d{7}$");
        landlinePattern = Pattern.compile("^011\\d{7}$");
        prefix070Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
        prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
        prefix0757To0759Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
        prefix0768To0769Pattern = Pattern.compile("^076[8||9]\\d{6}$");
        // Ten digits: a leading 0, a digit from 1 to 9, then eight more. "0712345678" matches.
        // "712345678" (nine digits) and "+254712345678" do not.
        anyMobilePattern = Pattern.compile("^0[1-9]\\d{8}$");
    }

    /**
     * The keyboard is hidden through the window token of whichever view has focus. When nothing is
     * focused, there is no token to use and the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inpuMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            inpuMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be inflated before any of the findViewById calls below, or they would
        // return null.
        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Hide soft keyboard until user touches an EditText form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // Taken after setSupportActionBar so that it refers to the toolbar's action bar. It is
        // used again further down to allow a custom title view.
        ActionBar actionBar = getSupportActionBar();
        //Up Navigation button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        //checks for internet connection before loading home screen
        connectionChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // This is only the state at launch. The save handler checks connectivity again right
        // before sending a payment.
        isConnected = connectionChecker.isConnected();
        // This blocking spinner covers the fee load. It is dismissed in the Firestore callback
        // whether the read succeeds or fails, or at once when no user is signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        // A second helper instance is used only to show its no-connection dialog. The first one,
        // connectionChecker, is kept for the later checks.
        InternetConnectionHelper helper = new InternetConnectionHelper(tap2paypdtnActivityVIPExtendKeNew3.this);
        helper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        saveButton = (Button) findViewById(R.id.btnSave);

        amountTil = (EditText) findViewById(R.id.rave_amountTil);

        phone_verification = (TextView) findViewById(R.id.phone_verification);

        payment_instructions = (TextView) findViewById(R.id.payment_instructions);
        // Underlining the whole string makes the TextView read as a link. Tapping it reopens the
        // instructions dialog.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        //Spinner Drop down elements - networks
        ArrayAdapter<CharSequence> networkList = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks3, R.layout.spinner_item);
        //Mention the drop down mode
        networkList.setDropDownViewResource(R.layout.spinner_item);
        //Attaching the adapter to the spinner
        networkSpinner.setAdapter(networkList);
        // A literal string sentinel is used instead of Java null, so the
        // networkId.equalsIgnoreCase calls in the save handler cannot throw before the user picks
        // a network.
        networkId = "null";
        // check network code and set network Id
        networkSpinner.setSelection(0);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions map to the provider ids sent to the server, so this order must
                // match the entries of R.array.ke_mobile_money_networks3. Position 0 means "not
                // chosen". For example, position 3 sets "airtel_ke", which is routed to
                // DusupayPaymentTask, while position 1 ("mpesa_be") goes to KecollectPaymentTask.
                // Any position above 4 leaves the previous id unchanged.
                if (i == 0) {
                    networkId = "null";
                }
                if (i == 1) {
                    networkId = "mpesa_be";
                }
                if (i == 2) {
                networkId = "mpesa_ke";
               }
                if (i == 3) {
                    networkId = "airtel_ke";
                }
                if (i == 4) {
                    networkId = "equitel_ke";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clearing back to the sentinel makes the save handler reject the form until a
                // network is picked again.
                networkId = "null";
            }
        });

        //You get a reference of the radio button please Here
        radioGroup = (RadioGroup) findViewById(R.id.radio);
        radioDay = (RadioButton)findViewById(R.id.radioDay);
        radioWeek = (RadioButton)findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton)findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton)findViewById(R.id.radioMonth);
        radioNintydays = (RadioButton)findViewById(R.id.radionintydays);

        actionBar.setDisplayShowCustomEnabled(true);
        // The positive button moves focus to the phone field before closing, so the user can start
        // typing the number right after reading the instructions.
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(tap2paypdtnActivityVIPExtendKeNew3.this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).requestFocus();
                        // Close the dialog
                        dialog.dismiss();
                    }
                });
        // Built once and kept final so the same dialog can be shown now, on launch, and again from
        // the instructions link's click listener.
        final FancyAlertDialog.Builder instructionsDialog = builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        instructionsDialog.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionsDialog.show();
            }
        });

        Calendar calendar = Calendar.getInstance();
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        firebaseAuth           = FirebaseAuth.getInstance();
        firebaseFirestore      = FirebaseFirestore.getInstance();
        // Fees are only fetched for a signed-in user. Otherwise the spinner is dropped and the fee
        // fields stay null, so the plan labels show "null".
        if (firebaseAuth.getCurrentUser() != null) {
            final String currentUserId = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // If the read fails or the document is missing, nothing below runs.
                            // The fees stay unset, the button is not made visible here and no plan
                            // flag is set.
                            if (task.isSuccessful()) {
                                //all constants here
                                DocumentSnapshot document    = task.getResult();
                                if(document.exists()) {
                                    // Each Firestore field is read one by one from getData().
                                    // These values are read later: paymentToken by the tasks, and
                                    // the fee and savings strings by the radio listener.
                                    paymentId                   = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken                = String.valueOf(document.getData().get("payment_token"));
                                    dayFee                      = String.valueOf(document.getData().get("ke_day_vip_fee"));
                                    weekFee                     = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                                    fortnightFee                = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                                    monthFee                    = String.valueOf(document.getData().get("ke_new_month_vip_fee"));
                                    ninetyDayFee                = String.valueOf(document.getData().get("ke_nintydays_vip_fee"));

                                    weekSavings                     = String.valueOf(document.getData().get("ke_save_week"));
                                    fortnightSavings                = String.valueOf(document.getData().get("ke_save_fortnight"));
                                    monthSavings                    = String.valueOf(document.getData().get("ke_save_month"));
                                    ninetyDaySavings                = String.valueOf(document.getData().get("ke_save_nintydays"));

                                    // The 7-day plan is the default once prices arrive. The label,
                                    // the amount field and isWeekPlan are set together so that the
                                    // amount sent and the duration added later agree.
                                    phone_verification.setText("Service Charge + \n 7 days Subscription of KES "+weekFee+"\n "+weekSavings);
                                    amountTil.setText(weekFee);
                                    //Plan
                                    isDayPlan = false;
                                    isWeekPlan = true;
                                    isMonthPlan = false;
                                    isFortnightPlan = false;
                                    isNinetyDayPlan = false;
                                    saveButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // Placed outside the success check so the loading spinner never stays
                            // up after a failed read.
                            progressHud.dismiss();
                        }
                    });
        } else {
            progressHud.dismiss();
        }

        // Each case updates the label, the amount field and the plan flags together. The amount
        // sent is whatever amountTil holds at click time, so these three must stay in step.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId)
                {
                    case R.id.radioDay:
                        // The 1-day plan is the only one whose label has no savings line.
                        phone_verification.setText("Service Charge + \n 1 day Subscription of KES "+dayFee);
                        amountTil.setText(dayFee);
                        //Plan
                        isDayPlan = true;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        isNinetyDayPlan = false;
                        break;

                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of KES "+weekFee+"\n "+weekSavings);
                        amountTil.setText(weekFee);
                        //Plan
                        isDayPlan = false;
                        isWeekPlan = true;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        isNinetyDayPlan = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of KES "+fortnightFee+"\n "+fortnightSavings);
                        amountTil.setText(fortnightFee);
                        //Plan
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = true;
                        isNinetyDayPlan = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of KES "+monthFee+"\n "+monthSavings);
                        amountTil.setText(monthFee);
                        //Plan
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = true;
                        isFortnightPlan = false;
                        isNinetyDayPlan = false;
                        break;
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of KES "+ninetyDayFee+"\n "+ninetyDaySavings);
                        amountTil.setText(ninetyDayFee);
                        //Plan
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        isNinetyDayPlan = true;
                        break;
                }
            }
        });

        // Every check runs and ORs into cancel instead of returning early. That way all field
        // errors show at once, and focusView ends on the last failing field (the phone field wins
        // over the amount).
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;

                //amount
                // Reset errors for amount.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                message = "";

                hideKeyboard((Activity) tap2paypdtnActivityVIPExtendKeNew3.this);

                // Check for a valid amount.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                // A missing network only shows a toast and leaves focusView as it is, so no field
                // is focused when this is the only error.
                if(networkId.equalsIgnoreCase("null")) {
                    ToastHelper.show(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }
                // Check for a valid phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;

                }
                Matcher landMatcher = landlinePattern.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).getText().toString());
                Matcher prefix070Matcher = prefix070Pattern.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).getText().toString());
                Matcher prefix074Matcher = prefix074Pattern.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).getText().toString());
                Matcher prefix0757To0759Matcher = prefix0757To0759Pattern.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).getText().toString());
                Matcher prefix0768To0769Matcher = prefix0768To0769Pattern.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).getText().toString());
                Matcher anyMobileMatcher = anyMobilePattern.matcher(getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).getText().toString());

                // Only this pattern decides whether the phone number is accepted. An empty phone
                // field also fails here, so this error text replaces the "required" error set just
                // above.
                if (!anyMobileMatcher.matches()) {
                    getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this).setError("Enter a valid Mobile money number");
                    focusView = getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3.this);
                    cancel = true;
                }

                // With no field error, the user returns to the form with nothing sent. The
                // requestFocus below brings the keyboard-free form back to the first problem
                // field.
                if (cancel) {
                    // There was an error; don't attempt payment and focus the first
                    // form field with an error (none when only the network is missing).
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Connectivity is checked again at click time because the network may have
                    // changed since onCreate.
                    isConnected = connectionChecker.isConnected();
                    if (!isConnected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        // Show a progress spinner, and kick off a background task to
                        // perform payment request
                        JSONObject requestPayload = new JSONObject();
                        JSONObject payload = new JSONObject();
                        try {
                            if (networkId.equalsIgnoreCase("mpesa_be")) {
                                requestPayload.put("amount", amount);
                                // Validation already requires a leading 0, so this branch always
                                // runs here. replaceFirst swaps that first 0 for the country code:
                                // "0712345678" becomes "254712345678". phoneNumber itself is
                                // overwritten, but it is reread from the field on the next click.
                                if (phoneNumber.startsWith("0")) {
                                    phoneNumber = phoneNumber.replaceFirst("(0)", 254 + "");
                                    requestPayload.put("partyId", phoneNumber);
                                }
                                requestPayload.put("payeeNote", "VipPay");
                                requestPayload.put("payerMessage", "VipPay");
                                // UUID.toString gives lowercase hex. That is why the tasks can
                                // lowercase the whole response and still find referenceId in it.
                                UUID uuid = UUID.randomUUID();//creating a new random UUID
                                String ref_id = String.valueOf(uuid);
                                referenceId = ref_id;
                                requestPayload.put("ref_id", ref_id);
                            } else {
                                UUID uuid = UUID.randomUUID();//creating a new random UUID
                                String ref_id = String.valueOf(uuid);
                                referenceId = ref_id;
                                payload.put("ref_id", ref_id);
                                payload.put("provider_id", networkId);
                                if (phoneNumber.startsWith("0")) {
                                    phoneNumber = phoneNumber.replaceFirst("(0)", 254 + "");
                                    payload.put("partyId", phoneNumber);
                                }
                                payload.put("currency", "KES");
                                payload.put("amount", amount);
                                payload.put("payerMessage", "VipPay");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        //show progress
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The same networkId test that chose the payload chooses the task, so a
                        // payload always goes to the endpoint whose fields it carries.
                        if (networkId.equalsIgnoreCase("mpesa_be")) {
                            //Kecollect
                            kecollectTask = new KecollectPaymentTask(requestPayload);
                             // The single null argument only satisfies the varargs signature;
                             // doInBackground ignores its params.
                             kecollectTask.execute((Void) null);
                        } else {
                            //Dusupay
                            dusupayTask = new DusupayPaymentTask(payload);
                            dusupayTask.execute((Void) null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the payload to "kecollect2" off the main thread. Back on the main thread, it decides
     * from the response text whether the payment went through, and on success extends the
     * subscription in Firestore.
     */
    public class KecollectPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public KecollectPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            //perform  API checkup and return safely
            return apiClient.postRequest(payload, "kecollect2", paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {
            // The finished task is dropped so the field no longer points at a completed task.
            kecollectTask = null;

            // Matching is plain substring search on the lowercased text. The reply counts as this
            // request's only if it contains the UUID, and as a success only if it also contains
            // "success". Every other reply is shown to the user as raw text.
            if (response.toLowerCase().contains(referenceId)) {
                if (response.toLowerCase().contains("success")) {
                    String happyMessage = "Transaction Successful";
                    // The same long toast is queued twice, so the message stays on screen for two
                    // toast durations.
                    for(int i=0;i<2;i++){
                        ToastHelper.showSuccess(getApplicationContext(), happyMessage, Toast.LENGTH_LONG, true).show();
                    }


                    //track vip status , show new start ...
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String currentUserId = firebaseAuth.getCurrentUser().getUid();
                        // The request spinner is replaced by a local "Processing" spinner that
                        // covers the three Firestore steps below.
                        if (progressHud != null) progressHud.dismiss();
                        KProgressHUD progressDialog = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        /////////////////////////////////// VIP subcription
                        Map<String, Object> paidUser = new HashMap<>();
                        paidUser.put("user_id", currentUserId);
                        // A server timestamp puts the new expiry on the server's clock rather than
                        // the device's. It has to be read back after the write to get its resolved
                        // value.
                        paidUser.put("paid_timestamp", FieldValue.serverTimestamp());

                        firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                .update(paidUser)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            // The document is read back after the update so that
                                            // paid_timestamp holds the resolved server time and
                                            // days_left is current.
                                            firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                DocumentSnapshot document = task.getResult();
                                                                if (document.exists()) {
                                                                    //Get timestamp
                                                                    Timestamp timestamp = document.getTimestamp("paid_timestamp");
                                                                    Date timestampDate = timestamp.toDate();
                                                                    long timestampMillis = timestampDate.getTime();
                                                                    // days_left is converted to milliseconds at
                                                                    // 86,400,000 per day. For example, 3 days left is
                                                                    // 259,200,000 ms, which is carried over into the new
                                                                    // period.
                                                                    long previousDaysLeftMillis =((Long) document.getData().get("days_left")) * 86400000L;
                                                                    // Plan lengths in milliseconds: 90, 30, 7, 14 and 1
                                                                    // days times 86,400,000. Worked example: a week plan
                                                                    // with 3 days left gives 604,800,000 + 259,200,000 =
                                                                    // 864,000,000 ms, which is 10 days after
                                                                    // paid_timestamp.
                                                                    if (isNinetyDayPlan) {
                                                                        durationMillis =7776000000L + previousDaysLeftMillis;
                                                                    }
                                                                    if (isMonthPlan) {
                                                                        durationMillis =2592000000L + previousDaysLeftMillis;
                                                                    }
                                                                    if (isWeekPlan) {
                                                                        durationMillis = 604800000L + previousDaysLeftMillis;
                                                                    }
                                                                    if (isFortnightPlan) {
                                                                        durationMillis =1209600000L + previousDaysLeftMillis;
                                                                    }
                                                                    if (isDayPlan) {
                                                                        durationMillis = 86400000L + previousDaysLeftMillis;
                                                                    }
                                                                    // Stored as plain epoch milliseconds (a long), not
                                                                    // as a Firestore Timestamp.
                                                                    long  expiryTimeStampMillis = timestampMillis + durationMillis;
                                                                    Map<String, Object> paidUserTimeStamps = new HashMap<>();
                                                                    paidUserTimeStamps.put("expiry_timestamp", expiryTimeStampMillis);

                                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                                                            .update(paidUserTimeStamps)
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if (task.isSuccessful()) {
                                                                                        // CLEAR_TOP removes any screens above an existing
                                                                                        // MainActivity, and finish removes this one, so Back
                                                                                        // does not return to the payment form.
                                                                                        ToastHelper.showSuccess(tap2paypdtnActivityVIPExtendKeNew3.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                                        //send to main activity
                                                                                        Intent homeIntent = new Intent(tap2paypdtnActivityVIPExtendKeNew3.this, MainActivity.class);
                                                                                        //set flag to clear all previous activity
                                                                                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                        startActivity(homeIntent);
                                                                                        //finish or destroy this activity
                                                                                        finish();
                                                                                        progressDialog.dismiss();
                                                                                    } else {
                                                                                        progressDialog.dismiss();
                                                                                        String errorMessage = task.getException().getMessage();
                                                                                        ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            } else {
                                                                String errorMessage = task.getException().getMessage();
                                                                ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            progressDialog.dismiss();
                                            String errorMessage = task.getException().getMessage();
                                            ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });

                        /////////////////////////////////////end of VIP subscription

                    }

                } else {
                    // The reply carries this request's id but not "success". The server's own text
                    // is shown, and the request spinner is released so the user can retry.
                    ToastHelper.showError(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();

                    if (progressHud != null) progressHud.dismiss();
                }
            } else if (response.toLowerCase().contains("incorrect")) {
                String callErrorMessage = response;
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(), callErrorMessage, Toast.LENGTH_LONG, true).show();
            } else {
                String callErrorMessage = response;
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(), callErrorMessage, Toast.LENGTH_LONG, true).show();
            }
        }

        /**
         * The reference and the spinner are cleared here too, so a cancelled request does not
         * leave the screen blocked.
         */
        @Override
        public void onCancelled() {
            kecollectTask = null;
            if (progressHud != null) progressHud.dismiss();
            /*
            onCancelled is called instead of onPostExecute if you cancel your task while it is running.
            */
        }
    }

    /**
     * Posts the payload to "dusupay_kepdtn" off the main thread. The reply is parsed as JSON, and
     * the payment counts as successful only when status_code is "100" and the response field is
     * "success".
     */
    public class DusupayPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public DusupayPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            //perform  API checkup and return safely
            return apiClient.postRequest(payload, "dusupay_kepdtn", paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {
            // The finished task is dropped, as in the other task.
            dusupayTask = null;


            // If the lowercased text contains the UUID, the reply is parsed. getString throws if
            // any of status_code, message, ref_id or response is missing, and the catch below then
            // releases the spinner and shows the parser's message.
            if (response.toLowerCase().contains(referenceId)) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String responseCode = responseObject.getString("status_code");
                    String responseMessage = responseObject.getString("message");
                    String responseResponseRef = responseObject.getString("ref_id");
                    String responseResponse = responseObject.getString("response");
                    // Both checks ignore case. For example, status_code "100" with response
                    // "SUCCESS" passes, while "100" with "pending" falls through to the ref_id
                    // comparison.
                    if (responseCode.equalsIgnoreCase("100") && responseResponse.equalsIgnoreCase("success")) {
                        if (response.toLowerCase().contains("success")) {
                            for(int i=0;i<2;i++){
                                // On this path the server's message is shown instead of a fixed
                                // text, queued twice like the other task's success toast.
                                ToastHelper.showSuccess(getApplicationContext(), "" + responseMessage, Toast.LENGTH_LONG, true).show();
                            }


                            //track vip status , show new start ...
                            if (firebaseAuth.getCurrentUser() != null) {
                                final String currentUserId = firebaseAuth.getCurrentUser().getUid();
                                // The request spinner is swapped for a local "Processing" spinner
                                // that covers the update, read-back and expiry write.
                                if (progressHud != null) progressHud.dismiss();
                                KProgressHUD progressDialog = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();
                                /////////////////////////////////// VIP subcription
                                Map<String, Object> paidUser = new HashMap<>();
                                paidUser.put("user_id", currentUserId);
                                // As in the other task, update() needs an existing subscriber
                                // document, and the server timestamp is the base the new period is
                                // counted from.
                                paidUser.put("paid_timestamp", FieldValue.serverTimestamp());

                                firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                        .update(paidUser)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        DocumentSnapshot document = task.getResult();
                                                                        if (document.exists()) {
                                                                            //Get timestamp
                                                                            Timestamp timestamp = document.getTimestamp("paid_timestamp");
                                                                            Date timestampDate = timestamp.toDate();
                                                                            long timestampMillis = timestampDate.getTime();
                                                                            // Leftover days are carried into the new period. For
                                                                            // example, a ninety-day plan with days_left 0 gives
                                                                            // 7,776,000,000 ms, while the same plan with 5 days
                                                                            // left adds 432,000,000 more.
                                                                            long previousDaysLeftMillis =((Long) document.getData().get("days_left")) * 86400000L;
                                                                            if (isNinetyDayPlan) {
                                                                                durationMillis = 7776000000L + previousDaysLeftMillis;
                                                                            }
                                                                            if (isMonthPlan) {
                                                                                durationMillis = 2592000000L + previousDaysLeftMillis;
                                                                            }
                                                                            if (isWeekPlan) {
                                                                                durationMillis = 604800000L + previousDaysLeftMillis;
                                                                            }
                                                                            if (isFortnightPlan) {
                                                                                durationMillis = 1209600000L + previousDaysLeftMillis;
                                                                            }
                                                                            if (isDayPlan) {
                                                                                durationMillis = 86400000L + previousDaysLeftMillis;
                                                                            }
                                                                            // The new expiry is paid_timestamp plus the chosen
                                                                            // plan plus leftover days, saved below as epoch
                                                                            // milliseconds.
                                                                            long  expiryTimeStampMillis = timestampMillis + durationMillis;


                                                                            Map<String, Object> paidUserTimeStamps = new HashMap<>();
                                                                            paidUserTimeStamps.put("expiry_timestamp", expiryTimeStampMillis);

                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                                                                    .update(paidUserTimeStamps)
                                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                            if (task.isSuccessful()) {
                                                                                                ToastHelper.showSuccess(tap2paypdtnActivityVIPExtendKeNew3.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                                                //send to main activity
                                                                                                Intent homeIntent = new Intent(tap2paypdtnActivityVIPExtendKeNew3.this, MainActivity.class);
                                                                                                //set flag to clear all previous activity
                                                                                                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                                // Opens MainActivity above a cleared stack and
                                                                                                // closes this screen, so the payment form is gone
                                                                                                // after a successful extension.
                                                                                                startActivity(homeIntent);
                                                                                                //finish or destroy this activity
                                                                                                finish();
                                                                                                progressDialog.dismiss();
                                                                                            } else {
                                                                                                progressDialog.dismiss();
                                                                                                String errorMessage = task.getException().getMessage();
                                                                                                ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    } else {
                                                                        String errorMessage = task.getException().getMessage();
                                                                        ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                        progressDialog.dismiss();
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    progressDialog.dismiss();
                                                    String errorMessage = task.getException().getMessage();
                                                    ToastHelper.showError(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                }
                                            }
                                        });

                                /////////////////////////////////////end of VIP subscription

                            }

                        } else {
                            ToastHelper.showError(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();

                            if (progressHud != null) progressHud.dismiss();
                        }

                    } else if (responseResponseRef.equalsIgnoreCase("" + referenceId)) {
                        for (int i = 0; i < 3; i++) {
                            ToastHelper.showWarning(getApplicationContext(), "" + responseMessage, Toast.LENGTH_LONG, true).show();
                        }
                        if (progressHud != null) progressHud.dismiss();
                    }
                } catch (JSONException jsonException){
                    jsonException.printStackTrace();
                    if (progressHud != null) progressHud.dismiss();
                    ToastHelper.showError(getApplicationContext(), "Error: " + jsonException.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (response.toLowerCase().contains("incorrect")) {
                // Unlike KecollectPaymentTask, the failure branches show fixed error codes instead
                // of the raw server text.
                String callErrorMessage = "Error: Code A909";
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(), callErrorMessage, Toast.LENGTH_LONG, true).show();
            } else {
                String callErrorMessage = "Error: Code X909";
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.showError(getApplicationContext(), callErrorMessage, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        public void onCancelled() {
            // The reference and the spinner are cleared, as in KecollectPaymentTask.onCancelled.
            dusupayTask = null;
            if (progressHud != null) progressHud.dismiss();
            /*
            onCancelled is called instead of onPostExecute if you cancel your task while it is running.
            */
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing before the activity goes away keeps a dialog from outliving its window.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        // Nulling the field makes the "progressHud != null" guards in both tasks skip dismissal if
        // a reply arrives after the activity is gone.
        progressHud = null;
        super.onDestroy();
    }

    /**
     * These static accessors return the given instance's view and Firebase fields. The dialog's
     * click handler and the phone validation reach the phone field through getPhoneTil.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityVIPExtendKeNew3 WalletAddressActivity) {
        return WalletAddressActivity.phoneTil;
    }
    public static TextView getPhoneVerification(tap2paypdtnActivityVIPExtendKeNew3 WalletAddressActivity) {
        return WalletAddressActivity.phone_verification;
    }
    public static EditText getAmountTil(tap2paypdtnActivityVIPExtendKeNew3 WalletAddressActivity) {
        return WalletAddressActivity.amountTil;
    }
    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIPExtendKeNew3 firebaseAuth) {
        return firebaseAuth.firebaseAuth;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIPExtendKeNew3 firebaseFirestore) {
        return firebaseFirestore.firebaseFirestore;
    }

    /**
     * The toolbar's Up button finishes this activity and returns to whatever screen is below it on
     * the back stack. Other menu items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // first check if it is Up button so we can handle separately.
        int itemId = item.getItemId();
        // handle item
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
