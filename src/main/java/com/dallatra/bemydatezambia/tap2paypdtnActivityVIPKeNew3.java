/*
 * Lets a signed-in user pick a VIP plan (day, week, fortnight or month), enter a mobile-money
 * number and network, and pay for it. onCreate reads the plan fees and the payment token from the
 * Firestore document payments/constants, fills the amount field and reveals the pay button. The
 * pay button validates the form, builds a JSON request, stores a fresh transactionId and starts
 * one of two AsyncTasks, chosen by network: KecollectTask for "mpesa_be", DusupayTask for every
 * other network. Each task posts through ApiRequestProcessor and matches the reply to
 * transactionId. On success it writes VIPPaidSubscribers/<uid> from the plan flags and restarts
 * the app. The single progressHud field is shared by onCreate, the pay handler, both tasks and
 * onDestroy.
 */
package com.dallatra.bemydatezambia;

import android.annotation.SuppressLint;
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
import com.google.firebase.auth.FirebaseAuth;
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

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

/**
 * Activity behind the VIP payment screen; its fields are shared between the UI listeners and the
 * two inner task classes, which read them when a reply comes back.
 */
public class tap2paypdtnActivityVIPKeNew3 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityVIPKeNew3.class.getSimpleName();
    /**
     * Sends the HTTP posts in both tasks and shows the no-internet alert in the pay handler;
     * created once in onCreate.
     */
    public ApiRequestProcessor apiClient;
    /**
     * Gives the connectivity flag, read once in onCreate and again on every pay tap.
     */
    public InternetConnectionHelper connectivity;
    /**
     * Hold the task while it runs; each task sets its own field back to null in onPostExecute or
     * onCancelled.
     */
    public KecollectTask kecollectTask;
    public DusupayTask dusupayTask;
    private String mToken;
    /**
     * Random UUID made on each pay tap; a reply is only treated as belonging to this payment if it
     * contains this string, and a newer tap overwrites it.
     */
    public String transactionId;
    private String  mtn_username;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    public Button payButton;
    /**
     * One HUD reference is reused: first the price-loading HUD, then the payment-wait HUD created
     * in the pay handler; the tasks and onDestroy dismiss whichever one it holds.
     */
    public KProgressHUD progressHud;
    private EditText amountTil, phoneTil;
    public Spinner networkSpinner;
    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioMonth, radioButton, radioFortnight;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private TextView phone_verification, payment_instructions;
    /**
     * Fee and savings texts come from the Firestore constants document; networkProvider holds the
     * spinner's provider code, with the string "null" meaning no network chosen.
     */
    public String dayFee, weekFee, fortnightFee, monthFee, weekSavings, fortnightSavings, monthSavings, networkProvider;
    private SessionManager session;
    private StorageReference storageReference;
    /**
     * Once prices load or a plan radio is checked, exactly one flag is true; the tasks read them
     * to choose expiry_timestamp and days_left. Before prices load all four are false.
     */
    public Boolean dayPlan = false, weekPlan = false, fortnightPlan = false, monthPlan = false;
    /**
     * Filled on the pay tap, except paymentId and paymentToken, which come from the constants
     * document; paymentToken goes with every post.
     */
    public String amount,phoneNumber,memo,paymentId,paymentToken;
    /**
     * Ten digits: a leading 0, a digit from 1 to 9, then eight more. For example, 0712345678
     * matches, while 712345678 and 0012345678 do not; the pay handler rejects any number that
     * fails it.
     */
    public Pattern phonePattern = Pattern.compile("^0[1-9]\\d{8}$");
    public Map<String, String> paramMap = new HashMap<>();
    public Boolean internetAvailable = false;
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> pricesMap = new HashMap<>();
    public Map<String, String> savingsMap = new HashMap<>();
    public Pattern prefix076Pattern = Pattern.compile("^07[6-8]\\d{7}$");
    public Pattern prefix011Pattern = Pattern.compile("^011\\d{7}$");
    public Pattern prefix070Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    public Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    public Pattern prefix075Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    public Pattern prefix0768Pattern = Pattern.compile("^076[8||9]\\d{6}$");


    /**
     * Builds the screen in a fixed order: views and helpers, the instruction dialog, then an async
     * read of the constants document whose callback fills the fees and shows the pay button, then
     * the plan and pay listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = (ProgressBar)findViewById(R.id.progressBid1);
        scrollView = (ScrollView)findViewById(R.id.scrollViewbid) ;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // Kept for setDisplayShowCustomEnabled further down, after the toolbar has been made the
        // support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        final TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        connectivity = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // First connectivity snapshot; the pay handler reads it again before each payment.
        internetAvailable = connectivity.isConnected();
        // Non-cancellable HUD held until the constants read finishes. Its callback dismisses it
        // whether or not the read succeeds, and it is dismissed at once when no user is signed in.
        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        InternetConnectionHelper connection = new InternetConnectionHelper(this );
        // A second helper instance is used only to show the no-connection dialog; setup below
        // continues either way.
        connection.showNoConnectionDialog();
        /**
         * Creating an instance of  the Firebase Auth
         * then Firestore database
         * we then create an instance of our sessionManager*/
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        /**Here we carry out the casting of the objects and variables
         * we declared externally to our layout*/
         payButton = (Button) findViewById(R.id.btnSave);
         amountTil = (EditText) findViewById(R.id.rave_amountTil);
         phone_verification = (TextView)findViewById(R.id.phone_verification);
         payment_instructions = (TextView) findViewById(R.id.payment_instructions);
        // Underlines the whole link text, from index 0 to its length, so it reads as tappable.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
         phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
         networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
         // Spinner entries come from the ke_mobile_money_networks3 array; the selection starts at
         // 0, which maps to the no-network code.
         ArrayAdapter<CharSequence> networkListAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks3, R.layout.spinner_item);
         networkListAdapter.setDropDownViewResource(R.layout.spinner_item);
         networkSpinner.setAdapter(networkListAdapter);
         // The string "null" is the no-network sentinel; the pay handler compares against this
         // exact text, so position 0 and onNothingSelected must keep producing it.
         networkProvider = "null";
         networkSpinner.setSelection(0);
         networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to the provider codes sent in the request, so this mapping must
                // follow the order of the spinner array. Position 1, "mpesa_be", is the only code
                // routed to KecollectTask.
                if (position == 0 ) {

                    networkProvider = "null";
                }
                if (position == 1) {

                    networkProvider = "mpesa_be";
                }
                if (position == 2) {

                    networkProvider = "mpesa_ke";
                }
                if (position == 3) {

                    networkProvider = "airtel_ke";
                }
                if (position == 4) {

                    networkProvider = "equitel_ke";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                networkProvider = "null";
            }
        });
       radioGroup = (RadioGroup) findViewById(R.id.radio);
       radioDay = (RadioButton) findViewById(R.id.radioDay);
       radioWeek = (RadioButton) findViewById(R.id.radioWeek);
       radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
       radioMonth = (RadioButton) findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);
        // The instructions dialog is built once and shown right away, then again each time the
        // underlined link is tapped; its OK button moves focus to the phone field.
        FancyAlertDialog.Builder alertDialog2 = new FancyAlertDialog.Builder(this)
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
                       phoneTil.requestFocus();
                       dialog.dismiss();
                   }
               });
        FancyAlertDialog.Builder alertDialog = alertDialog2.setBodyGravity(FancyAlertDialog.TextGravity.CENTER).setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER).setCancelable(true).build();

        alertDialog.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               alertDialog.show();
            }
        });
         Calendar c = Calendar.getInstance();
         @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
         String formattedDate = df.format(c.getTime());
         firebaseAuth = FirebaseAuth.getInstance();
         firebaseFirestore = FirebaseFirestore.getInstance();

         // Prices are read only for a signed-in user; otherwise the HUD closes and this code never
         // makes the pay button visible.
         if(  firebaseAuth.getCurrentUser() != null){
             String userId = firebaseAuth.getCurrentUser().getUid();
             firebaseFirestore.collection("payments").document("constants")
                     .get()
                     .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                         @Override
                         public void onComplete( @NonNull Task<DocumentSnapshot> task) {
                             if (task.isSuccessful()) {
                                 DocumentSnapshot document = task.getResult();
                                 if (document.exists()) {
                                     // String.valueOf turns a missing field into the text "null",
                                     // so an absent fee shows as "null" in the label and amount
                                     // field instead of throwing.
                                     paymentId = String.valueOf(document.getData().get("payment_id"));
                                     paymentToken = String.valueOf(document.getData().get("payment_token"));
                                     dayFee = String.valueOf(document.getData().get("ke_day_vip_fee"));
                                     weekFee = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                                     fortnightFee = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                                     monthFee = String.valueOf(document.getData().get("ke_new_month_vip_fee"));
                                     weekSavings = String.valueOf(document.getData().get("ke_save_week"));
                                     fortnightSavings = String.valueOf(document.getData().get("ke_save_fortnight"));
                                     monthSavings = String.valueOf(document.getData().get("ke_save_month"));
                                     // Defaults to the day plan. The label, amount and flags match
                                     // the radioDay case, and the pay button appears only now that
                                     // the fees and token are loaded.
                                     phone_verification.setText("Service Charge + \n" + " 1 day Subscription of KES "+ dayFee);
                                     amountTil.setText(dayFee);
                                     dayPlan = true;
                                     weekPlan = false;
                                     monthPlan = false;
                                     fortnightPlan = false;
                                     payButton.setVisibility(View.VISIBLE);
                                 }
                             }
                             // Runs after success, failure and a missing document alike, so the
                             // loading HUD never stays up after the read.
                             progressHud.dismiss();
                         }}    );
         } else {
             progressHud.dismiss();
         }
         radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(RadioGroup group, int checkedId) {
                 // Each case sets the label, copies the plan fee into the amount field and raises
                 // exactly one plan flag. For example, checking radioWeek with weekFee "500" puts
                 // 500 in the amount field and leaves only weekPlan true.
                 switch (checkedId){
                     case R.id.radioDay: {
                         phone_verification.setText("Service Charge + \n" +" 1 day Subscription of KES "+ dayFee);
                         amountTil.setText(dayFee);
                         dayPlan = true;
                         weekPlan = false;
                         monthPlan = false;
                         fortnightPlan = false;

                         break;
                     }
                     case R.id.radioWeek: {
                         phone_verification.setText("Service Charge + \n"+" 7 days Subscription of KES "+ weekFee + "\n" + " " + weekSavings);
                         amountTil.setText(weekFee);
                         dayPlan = false;
                         weekPlan = true;
                         monthPlan = false;
                         fortnightPlan = false;
                         break;
                     }
                     case R.id.radioMonth:{
                         phone_verification.setText("Service Charge + \n"+" 30 days Subscription of KES "+ monthFee + "\n" + " "+ monthSavings);
                         amountTil.setText(monthFee);
                         dayPlan = false;
                         weekPlan = false;
                         fortnightPlan = false;
                         monthPlan = true;
                         break;
                     }
                     case R.id.radiofortnight: {
                         phone_verification.setText("Service Charge + \n"+ " 14 days Subscription of KES "+ fortnightFee + "\n" + " "+ fortnightSavings);
                         amountTil.setText(fortnightFee);
                         dayPlan = false;
                         weekPlan = false;
                         fortnightPlan = true;
                         monthPlan = false;
                     }
                 }
             }
         });

         payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //Methods initialization from the edit texts from the form as strings
                 // Inputs are copied into fields for the request; phoneNumber is rewritten below
                 // to its 254 form, while the field on screen keeps what was typed.
                 amount = amountTil.getText().toString();
                 phoneNumber = phoneTil.getText().toString();
                 memo = "";


                hideKeyboard(tap2paypdtnActivityVIPKeNew3.this);

                // Every check runs, so all errors show at once. focusView ends on the last failing
                // field, so the phone field wins over the amount field.
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(amount)) { //Displays a message for reminding the user to re-sit his details
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true; }

                if(networkProvider.equalsIgnoreCase("null")){  //confirms if the user has selected a valid provider
                    ToastHelper.makeToast(getApplicationContext(),"Select a payment mobile network", Toast.LENGTH_LONG).show(); cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) { //Displays a message for reminding the user to re-sit his details
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true; }

                prefix011Pattern.matcher(phoneTil.getText().toString());
                prefix070Pattern.matcher(phoneTil.getText().toString());
                prefix074Pattern.matcher(phoneTil.getText().toString());
                prefix075Pattern.matcher(phoneTil.getText().toString());
                prefix0768Pattern.matcher(phoneTil.getText().toString());
                // For example, 0712345678 passes, while 07123 or +254712345678 fails and blocks
                // the payment.
                if (!phonePattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");  //Displays a message for reminding the user to re-sit his details
                    focusView = phoneTil;
                    cancel = true;}
                // Connectivity is read again at tap time because it may have changed since
                // onCreate.
                internetAvailable = connectivity.isConnected();
                if(cancel){
                    // only the network may be missing, in which case no field takes the focus
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                }
                    else if(!internetAvailable) {
                    apiClient.showAlert("Internet Connection","Internet is Required!");
                }
                else { //when the form is valid now we can now implement our payment Api
                    // Built on the main thread and handed to the task, which posts it as is.
                    JSONObject paymentJSONData = new JSONObject();

                    try {
                        // Request shape depends on the network. "mpesa_be" sends payeeNote and no
                        // provider_id or currency; the other networks send provider_id and
                        // currency "KES" instead of payeeNote.
                        if (networkProvider.equalsIgnoreCase("mpesa_be")){
                             paymentJSONData.put("amount", amount);

                            // phonePattern already required a leading 0, so on the valid path this
                            // branch always runs. replaceFirst swaps only the first 0: 0712345678
                            // becomes 254712345678.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                paymentJSONData.put("partyId", phoneNumber);
                            }
                            paymentJSONData.put("payeeNote", "Examplepay");
                            paymentJSONData.put("payerMessage", "Examplepay");
                            UUID transId = UUID.randomUUID();
                            transactionId = String.valueOf(transId);
                            paymentJSONData.put("ref_id", transactionId);

                        }
                        else {

                            // A new UUID on every tap; the task looks for it in the reply.
                            UUID transId = UUID.randomUUID();
                            transactionId = String.valueOf(transId);
                            paymentJSONData.put("ref_id", transactionId);
                            paymentJSONData.put("provider_id", networkProvider);
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                paymentJSONData.put("partyId", phoneNumber);
                            }

                            paymentJSONData.put("currency", "KES");
                            paymentJSONData.put("amount", amount);
                            paymentJSONData.put("payerMessage", "Examplepay");

                        }
                    } catch (JSONException e) {
                        // A JSON error is only logged; the request is still sent with whatever
                        // keys were added before it.
                        e.printStackTrace();
                    }


                    // Replaces the loading HUD reference with a non-cancellable wait HUD; the
                    // task's onPostExecute or onCancelled dismisses it.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew3.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();
                    // This routing must agree with the request shapes built above: "mpesa_be" goes
                    // to KecollectTask and the kecollect2 endpoint, every other code to
                    // DusupayTask and dusupay_kepdtn.
                    if (networkProvider.equalsIgnoreCase("mpesa_be")){
                        kecollectTask = new KecollectTask(paymentJSONData);
                        kecollectTask.execute((Void) null);
                    }
                    else {
                        dusupayTask = new DusupayTask(paymentJSONData);
                        dusupayTask.execute((Void) null);
                    }
                   }
            }
        });
    }

    /**This class extends the async task so as to implement our long running Http operations in the background
     Like Api Calls*/
    public class KecollectTask extends AsyncTask<Void, Void, String> {

        /**
         * The JSON built in the pay handler, posted unchanged.
         */
        public JSONObject request;
        public KecollectTask(JSONObject request) {
            this.request = request;
        }
        @Override
        public String doInBackground(Void... params) {
            // Runs off the main thread; paymentToken is read from the activity, where the
            // constants read stored it.
            return apiClient.postRequest(request, "kecollect2", paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {
            /**
             * For us to catch the response from the server
             * we implement this implement which returns a string response
             */
            kecollectTask= null;
                // The reply is lowercased before searching; UUID.toString yields lowercase hex, so
                // the id still matches. Only a reply that carries this id and also contains
                // "success" counts as paid.
                if (response.toLowerCase().contains(transactionId)) {
                    if (response.toLowerCase().contains("success")) {
                        // Shows the same success toast two times in a row.
                        for (int i =0 ; i < 2; i++) {
                            ToastHelper.makeSuccessToast(getApplicationContext(), "Transaction Successful", Toast.LENGTH_LONG, true).show();
                        }
                        // The subscription record is keyed by the signed-in user's id, so it is
                        // written only when a user is present.
                        if (firebaseAuth.getCurrentUser() != null) {
                            String userId = firebaseAuth.getCurrentUser().getUid();
                            // The wait HUD is swapped for a local processing HUD that stays up
                            // until the write fails or the delayed restart runs.
                            if (progressHud != null) progressHud.dismiss();
                            final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew3.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel(  "Processing ... ")
                                    .setCancellable(false)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();
                            String docId = userId;
                            // amount and phone_number come from the fields on screen, so the phone
                            // is stored in its typed 0-prefixed form, not the 254 form sent to the
                            // API.
                            Map<String, Object> resp = new HashMap<>();
                            resp.put("user_id", userId);
                            // Both timestamps are filled in by the Firestore server at write time.
                            resp.put("paid_timestamp", FieldValue.serverTimestamp());
                            resp.put("transaction_type", "KES");
                            resp.put("transaction_id", transactionId);
                            resp.put("txRef", "");
                            resp.put("amount", amountTil.getText().toString());
                            resp.put("charged_fee", "");
                            resp.put("phone_number", phoneTil.getText().toString());
                            resp.put("status", "active");
                            resp.put("diff_timestamp","");
                            resp.put("last_login", FieldValue.serverTimestamp());

                            // The plan flags pick the expiry_timestamp code and days_left: month
                            // 1/30, week 2/7, fortnight 3/14, day 4/1. With exactly one flag true,
                            // exactly one pair is written.
                            if (monthPlan) {
                                resp.put("expiry_timestamp", 1);
                                resp.put("days_left", 30);
                            }
                            if (weekPlan) {
                                resp.put("expiry_timestamp", 2);
                                resp.put("days_left", 7);
                            }
                            if (fortnightPlan) {
                                resp.put("expiry_timestamp", 3);
                                resp.put("days_left", 14);
                            }
                            if (dayPlan) {
                                resp.put("expiry_timestamp", 4);
                                resp.put("days_left", 1);
                            }

                            // set() without merge replaces the whole VIPPaidSubscribers document
                            // for this user, so a later payment overwrites the previous record.
                            firebaseFirestore.collection("VIPPaidSubscribers")
                                    .document(docId)
                                    .set(resp)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                ToastHelper.makeSuccessToast(tap2paypdtnActivityVIPKeNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                                // After a 6000 ms delay, ProcessPhoenix restarts the
                                                // app process into MainActivity.
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        // This method will be executed once the timer is over
                                                        processingHud.dismiss();
                                                        Intent intent = new Intent(tap2paypdtnActivityVIPKeNew3.this, MainActivity.class);
                                                        ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeNew3.this, intent);
                                                    }
                                                },6000);

                                            } else {
                                                processingHud.dismiss();
                                                // Shows the Firestore exception message; by this
                                                // point the payment reply has already reported
                                                // success.
                                                String error = task.getException().getMessage();
                                                ToastHelper.makeErrorToast(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                            }

                                        }
                                    });

                        }


                    }

                    else {
                        // The reply carries this id but not "success": its raw text is shown as
                        // the error and the wait HUD closes.
                        ToastHelper.makeErrorToast(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();

                        if (progressHud != null) progressHud.dismiss();
                    }
                }
                else {if (response.toLowerCase().contains("incorrect")) {
                    if (progressHud != null) progressHud.dismiss();
                    ToastHelper.makeErrorToast(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                } else {
                if (progressHud != null) progressHud.dismiss();
                    ToastHelper.makeErrorToast(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }

        }
        }
        /**
         * Runs instead of onPostExecute when the task is cancelled; clears the task field and
         * closes the wait HUD.
         */
        @Override
        public void onCancelled() {
            kecollectTask = null;
            if (progressHud != null) progressHud.dismiss();
        }}

    /**
     * This class extends the async task so as to implement our long running Http operations in the background
     * Like Api Calls*/
    public class DusupayTask extends AsyncTask<Void, Void, String> {

        /**
         * The JSON built in the pay handler for any network other than "mpesa_be".
         */
        public JSONObject request;
        public DusupayTask(JSONObject request) {
            this.request = request;
        }
        @Override
        public String doInBackground(Void... params) {
            // Same as KecollectTask's post, but to the dusupay_kepdtn endpoint.
            return apiClient.postRequest(request, "dusupay_kepdtn", paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {
            /**
             * For us to catch the response from the server
             * we implement this implement which returns a string response
             */
            dusupayTask = null;

            // The reply must contain the lowercased transactionId and parse as JSON with
            // status_code, message, ref_id and response keys; a missing key throws JSONException,
            // which is handled below.
            if (response.toLowerCase().contains(transactionId)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status_code = jsonObject.getString("status_code");
                    String message = jsonObject.getString("message");
                    String ref_id = jsonObject.getString("ref_id");
                    String response2 = jsonObject.getString("response");
                    // Paid only when status_code is "100" and response is "success", both compared
                    // case-insensitively. For example, {"status_code":"100","response":"SUCCESS"}
                    // passes, while the same reply with status_code "101" does not.
                    if (status_code.equalsIgnoreCase("100") && response2.equalsIgnoreCase("success")) {

                        if (response.toLowerCase().contains("success")) {
                            for (int i =0 ; i < 2; i++) {
                                // Shows the server's message two times as the success text.
                                ToastHelper.makeSuccessToast(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            if (firebaseAuth.getCurrentUser() != null) {
                                String userId = firebaseAuth.getCurrentUser().getUid();
                                if (progressHud != null) progressHud.dismiss();
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel(  "Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();
                                String docId = userId;
                                // Same record and plan codes as in KecollectTask, including the
                                // phone as typed on screen.
                                Map<String, Object> resp = new HashMap<>();
                                resp.put("user_id", userId);
                                resp.put("paid_timestamp", FieldValue.serverTimestamp());
                                resp.put("transaction_type", "KES");
                                resp.put("transaction_id", transactionId);
                                resp.put("txRef", "");
                                resp.put("amount", amountTil.getText().toString());
                                resp.put("charged_fee", "");
                                resp.put("phone_number", phoneTil.getText().toString());
                                resp.put("status", "active");
                                resp.put("diff_timestamp","");
                                resp.put("last_login", FieldValue.serverTimestamp());

                                if (monthPlan) {
                                    resp.put("expiry_timestamp", 1);
                                    resp.put("days_left", 30);
                                }
                                if (weekPlan) {
                                    resp.put("expiry_timestamp", 2);
                                    resp.put("days_left", 7);
                                }
                                if (fortnightPlan) {
                                    resp.put("expiry_timestamp", 3);
                                    resp.put("days_left", 14);
                                }
                                if (dayPlan) {
                                    resp.put("expiry_timestamp", 4);
                                    resp.put("days_left", 1);
                                }

                                // Same overwrite-then-delayed-restart sequence as in
                                // KecollectTask.
                                firebaseFirestore.collection("VIPPaidSubscribers")
                                        .document(docId)
                                        .set(resp)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    ToastHelper.makeSuccessToast(tap2paypdtnActivityVIPKeNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            // This method will be executed once the timer is over
                                                            processingHud.dismiss();
                                                            Intent intent = new Intent(tap2paypdtnActivityVIPKeNew3.this, MainActivity.class);
                                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeNew3.this, intent);
                                                        }
                                                    },6000);

                                                } else {
                                                    processingHud.dismiss();
                                                    String error = task.getException().getMessage();
                                                    ToastHelper.makeErrorToast(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                }

                                            }
                                        });

                            }


                        }

                        else {
                            ToastHelper.makeErrorToast(getApplicationContext(), "Error: Code S909" , Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();
                        }
                    }
                    else {
                            // For a non-success reply naming this request, the server's message is
                            // shown three times as info and the wait HUD closes.
                            if (ref_id.equalsIgnoreCase("" + transactionId)){
                            for (int i =0 ; i < 3; i++) {
                            ToastHelper.makeInfoToast(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                                }
                                if (progressHud != null) progressHud.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that holds the id but is not valid JSON, or lacks one of the four
                    // keys, ends here with the HUD closed and the parse message shown.
                    e.printStackTrace();
                    if (progressHud != null) progressHud.dismiss();
                    ToastHelper.makeErrorToast(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
            else {
                // A reply without the id is not shown raw; only a fixed code appears, chosen by
                // whether the reply mentions "incorrect".
                if (response.toLowerCase().contains("incorrect")) {
                    if (progressHud != null) progressHud.dismiss();
                    ToastHelper.makeErrorToast(getApplicationContext(), "Error: Code A909" , Toast.LENGTH_LONG, true).show();
                } else {
                    if (progressHud != null) progressHud.dismiss();
                    ToastHelper.makeErrorToast(getApplicationContext(), "Error: Code X909" , Toast.LENGTH_LONG, true).show();
                }

            }
        }
        @Override
        public void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled; clears the task field and
            // closes the wait HUD.
            dusupayTask = null;
            if (progressHud != null) progressHud.dismiss();
        }}


    /** hides the keyboard */
    public static void hideKeyboard(Activity activity) {
        // Hides the keyboard for whichever view holds focus; with no focused view it does nothing.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * This events apply to the Navigation options available in the
     * application's Action Bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's Up arrow, enabled in onCreate, closes this screen; other items go to the
        // superclass.
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // A HUD still showing is dismissed so its window is not left attached to the destroyed
        // activity.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();

        }
        progressHud = null;
        progressHud = null;
        super.onDestroy();

    }
}
