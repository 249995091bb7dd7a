/*
 * Runs a paid VIP subscription screen that pays through mobile money and records the subscription
 * in Firestore. On start it reads fee amounts and the payment endpoint's id and token from the
 * payments/constants document, fills the amount and summary text for the one-day plan, and shows
 * the save button. The radio group switches the amount, the summary text and four mutually
 * exclusive plan flags. Saving validates amount and phone, builds a JSON payload with a fresh
 * reference id, and posts it on a PaymentTask. On a matching successful reply, a subscriber
 * document is written under the user's id and the app process is restarted into MainActivity.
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

import app.resources.ToastHelper;
import app.connectivity.InternetConnectionHelper;

import session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is shared between the load callback, the radio and save listeners and
 * PaymentTask, so fees, plan flags, refId and progressHud are fields rather than locals.
 */
public class tap2paypdtnActivityVIP extends AppCompatActivity {

    public ProgressBar progressBar;
    public ScrollView scrollView;
    public InternetConnectionHelper networkChecker;
    /**
     * Plan flags: each radio case and the initial price load set exactly one of these true, and
     * PaymentTask reads them to choose expiry_timestamp and days_left.
     */
    public Boolean daySelected = false, weekSelected = false, fortnightSelected = false, monthSelected = false;
    private static final String TAG = "tap2paypdtnActivityVIP";
    public ApiRequestProcessor apiClient;
    public Map <String, String> extras = new HashMap<>();
    /**
     * Fees and savings text come from the constants document; paymentId and paymentToken form the
     * request path and credential; refId is regenerated for each payment and matched against the
     * reply.
     */
    public String amount, message, phoneNumber, refId, paymentToken, paymentId,
            weekFee,fortnightFee,monthFee,dayFee, weekSave,fortnightSave,monthSave;
    /**
     * Holds the running payment task; cleared again in onPostExecute and onCancelled.
     */
    public PaymentTask paymentTask;
    /**
     * Reused for two loading overlays: first the price-loading one, then the payment-waiting one
     * created on save; whichever is current is dismissed by the task or onDestroy.
     */
    public  KProgressHUD progressHud;
    public Boolean internetAvailable = false;
    // Textviews
    private TextView payment_instructions,phone_verification;
    private StorageReference storageReference;
    private EditText amountTil, phoneTil;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    private SessionManager session;
    public Spinner networkSpinner;
    public Calendar calendar = Calendar.getInstance();
    private RadioGroup radioGroup;
    private RadioButton radioButton,radioDay,radioWeek,radioFortnight,radioMonth;
    public Button saveButton;
    private String mToken;
    private String mtn_username;
    public Map<String,String> fieldMap = new HashMap<>();
    public Map<String,String> lookupMap = new HashMap<>();
    /**
     * Accepts exactly ten digits that start with 07 followed by 6, 7 or 8, e.g. 0771234567 matches
     * while 0701234567 and 771234567 do not.
     */
    public Pattern mtnPhonePattern = Pattern.compile("^07[6-8]\\d{7}$");

    /**
     * Static so any activity can call it; it needs a window token, which any view attached to the
     * activity's window supplies.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flags 0 hides the keyboard regardless of how it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Order matters here: views are bound before the Firestore callback and listeners use them,
     * and the save button is only made visible once prices have arrived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the keyboard closed on entry so the instructions dialog and price summary are not
        // covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        final Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//Show back arrow
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // Snapshot taken at start; the save handler re-checks connectivity before posting, so this
        // value is not relied on for the payment.
        internetAvailable = networkChecker.isConnected();
        // Show loading spinner while the prices load
        progressHud = KProgressHUD.create(this)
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
        saveButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ug_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // The network is fixed to the second entry of the networks array and the spinner is
        // disabled, so the user cannot switch networks; the phone pattern below matches that
        // choice.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        radioGroup = findViewById(R.id.radio);
        radioDay =  (RadioButton)  findViewById(R.id.radioDay);
        radioWeek = (RadioButton)  findViewById(R.id.radioWeek);
        radioFortnight=(RadioButton)  findViewById(R.id.radiofortnight);
        radioMonth=(RadioButton)  findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        // The instructions dialog is built once, shown immediately at start, and reused by the
        // instructions link.
        FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugmtn)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        // Dismissing the instructions moves focus straight to the phone field, the
                        // only field the user normally types in.
                        getPhoneField(tap2paypdtnActivityVIP.this).requestFocus();
                        dialog.dismiss();
                    }
                });

        final FancyAlertDialog.Builder alertDialog = alert.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        alertDialog.show();

        // Reopens the same dialog instance built above rather than building a new one.
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.show();
            }
        });

        //Today's Date as a variable
        Calendar calender = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = simpleDateFormat.format(calender.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        final String current_user_id;
        // Without a signed-in user the constants are never read, fees and credentials stay null,
        // and only the loading overlay is dismissed.
        if (firebaseAuth.getCurrentUser()!=null) {
            current_user_id = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // On a failed read or a missing document, nothing is filled in and the
                            // save button is left as the layout defines it, but the overlay is
                            // still dismissed below.
                            if (task.isSuccessful()){
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()){
                                    // String.valueOf turns each stored value, numeric or text,
                                    // into a string for the text fields and request; a key absent
                                    // from the document becomes the text "null".
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    dayFee =  String.valueOf(document.getData().get("mtn_day_vip_fee"));
                                    weekFee =  String.valueOf(document.getData().get("mtn_new_week_vip_fee"));
                                    fortnightFee =  String.valueOf(document.getData().get("mtn_fortnight_vip_fee"));
                                    monthFee =  String.valueOf(document.getData().get("mtn_new_month_vip_fee"));
                                    weekSave =  String.valueOf(document.getData().get("mtn_save_week"));
                                    fortnightSave = String.valueOf(document.getData().get("mtn_save_fortnight"));
                                    monthSave =  String.valueOf(document.getData().get("mtn_save_month"));
                                    // Starts on the one-day plan, matching the radioDay case of
                                    // the listener, so the flags are consistent before the user
                                    // touches the radio group.
                                    getPhoneVerificationView(tap2paypdtnActivityVIP.this).setText("Service Charge + \n" + " 1 day Subscription of UGX " + dayFee);
                                    getAmountField(tap2paypdtnActivityVIP.this).setText(dayFee)   ;
                                    daySelected = true;
                                    weekSelected = false;
                                    monthSelected = false;
                                    fortnightSelected = false;
                                    // Revealed only here, after fees and payment credentials are
                                    // set, so a press of the button has the values the request
                                    // needs.
                                    saveButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // Placed outside both checks so the overlay closes whether the read
                            // succeeded, failed or found no document.
                            progressHud.dismiss();
                        }
                    });
        } else {
            progressHud.dismiss();
        }

        // Each case writes the chosen fee into the amount field and sets one flag true and the
        // rest false; the save handler reads the amount from the field, not from the flags.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.radioDay:
                            getPhoneVerificationView(tap2paypdtnActivityVIP.this).setText("Service Charge + \n" + " 1 day Subscription of UGX " + dayFee);
                            getAmountField(tap2paypdtnActivityVIP.this).setText(dayFee)   ;
                            daySelected = true;
                            weekSelected = false;
                            fortnightSelected = false;
                            monthSelected = false;
                        break;
                    case R.id.radioWeek:
                            // Longer plans add their savings line from the constants document
                            // under the price, e.g. "7 days Subscription of UGX" followed by
                            // weekFee, then weekSave on its own line.
                            getPhoneVerificationView(tap2paypdtnActivityVIP.this).setText("Service Charge + \n" + " 7 days Subscription of UGX " + weekFee  + "\n "+weekSave);
                            getAmountField(tap2paypdtnActivityVIP.this).setText(weekFee) ;
                            daySelected = false;
                            weekSelected = true;
                            fortnightSelected = false;
                            monthSelected = false;
                        break;
                    case R.id.radiofortnight:
                            getPhoneVerificationView(tap2paypdtnActivityVIP.this).setText("Service Charge + \n" + " 14 days Subscription of UGX " + fortnightFee + "\n "+fortnightSave);
                            getAmountField(tap2paypdtnActivityVIP.this).setText(fortnightFee) ;
                            daySelected = false;
                            weekSelected = false;
                            fortnightSelected = true;
                            monthSelected = false;
                        break;
                    case R.id.radioMonth:
                            getPhoneVerificationView(tap2paypdtnActivityVIP.this).setText("Service Charge + \n" + " 30 days Subscription of UGX " + monthFee + "\n "+monthSave);
                            getAmountField(tap2paypdtnActivityVIP.this).setText(monthFee)   ;
                            daySelected = false;
                            weekSelected = false;
                            fortnightSelected = false;
                            monthSelected = true;
                        break;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Amount comes from the field, which the plan radio buttons fill, so whatever text
               // is in it is what gets charged.
               amount = getAmountField(tap2paypdtnActivityVIP.this).getText().toString();
               phoneNumber = getPhoneField(tap2paypdtnActivityVIP.this).getText().toString();
               message = "";
               boolean cancel = false;
               View focusView = null;
               hideKeyboard(tap2paypdtnActivityVIP.this);
               // Every check runs even after one fails, so focusView ends up on the last failing
               // field; an empty phone fails both the required check and the pattern check below.
               if (TextUtils.isEmpty(amount)) {
                    getAmountField(tap2paypdtnActivityVIP.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountField(tap2paypdtnActivityVIP.this);
                    cancel = true;}
                    // Guarded by the empty check so Integer.parseInt is skipped on an empty
                    // string; e.g. "400" is refused and "500" passes.
                    if(!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500){
                        ToastHelper.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG,  true).show();
                        focusView = getAmountField(tap2paypdtnActivityVIP.this);
                        cancel = true;
                    }
                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneField(tap2paypdtnActivityVIP.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneField(tap2paypdtnActivityVIP.this);
                    cancel = true;}
                    if(!mtnPhonePattern.matcher(phoneNumber).matches()){
                        ToastHelper.warning(getApplicationContext(), "Please Enter a Valid MTN Phone Number", Toast.LENGTH_LONG,  true).show();
                        focusView = getPhoneField(tap2paypdtnActivityVIP.this);
                        cancel = true;
                    }
                // If any check failed nothing is sent; focus goes to the field recorded last.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Connectivity is re-read at the moment of saving, since the start-up value
                    // may be stale.
                    internetAvailable = networkChecker.isConnected();
                    if (!internetAvailable) {apiClient.showAlert("Internet Connection", "Internet is Required!");
                } else {JSONObject payload = new JSONObject();
                    try { payload.put("amount", amount);
                        // Swaps only the first 0 for the 256 country prefix, e.g. 0771234567
                        // becomes 256771234567; the pattern check guarantees a leading 0, so
                        // partyId is always added.
                        if (phoneNumber.startsWith("0")) {phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                            payload.put("partyId", phoneNumber);
                            }
                            payload.put("payeeNote", "SamplePay");
                            payload.put("payerMessage", "SamplePay");
                            // A new random id per attempt lets onPostExecute recognise the reply
                            // to this request; it is also stored as the subscription's
                            // transaction_id.
                            UUID uuid = UUID.randomUUID();
                            refId = String.valueOf(uuid);
                            payload.put("ref_id", refId);
                        } catch (JSONException e)
                        {e.printStackTrace();}
                        // Replaces the reference to the price overlay, which was already
                        // dismissed; PaymentTask and onDestroy dismiss this one.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIP.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // Runs the network call off the main thread; results come back in
                        // onPostExecute on the UI thread.
                        paymentTask = new PaymentTask(payload);
                        paymentTask.execute((Void) null);
                    }
               }
            }
            });
    }
// main ends here
       public class PaymentTask extends AsyncTask<Void, Void, String> {
       /**
        * Carries the payload built in the save handler into the background call; being an inner
        * class it reads the activity's refId, flags, HUD and views directly.
        */
       public JSONObject payload;
       public PaymentTask(JSONObject jsonObject) {payload = jsonObject;}

       @Override
       public String doInBackground(Void... params) {
        // Posts to the collection endpoint path ending in paymentId, passing paymentToken as the
        // credential; the returned string is inspected as plain text, not parsed as JSON.
        return apiClient.postRequest(payload, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        @Override
        public void onPostExecute(final String response) {
        // Cleared first so the finished task is no longer referenced, whatever the outcome below.
        paymentTask = null;
            // Checks the response for this payment's reference id
          boolean status = response.toLowerCase().contains(refId);
             // The reply must contain this attempt's reference id before "success" is even
             // checked; UUID's string form is lower-case hex, so it still matches after the reply
             // is lower-cased.
             if (status) { boolean status2 = response.toLowerCase().contains("success");
                if (status2) {

                    // firebase stuff here
                    if (getFirebaseAuth(tap2paypdtnActivityVIP.this).getCurrentUser() != null) {
                        String current_user_id = getFirebaseAuth(tap2paypdtnActivityVIP.this).getCurrentUser().getUid();
                        // The payment-waiting overlay is swapped for a processing one that stays
                        // up until the Firestore write finishes.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIP.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Amount and phone are read again from the fields, so they record what was
                        // on screen when the reply arrived; both timestamps are filled in by the
                        // server at write time.
                        final Map<String,Object> vipMap = new HashMap<>();
                        final  String account = "VIPPaidSubscribers";
                        vipMap.put("user_id",current_user_id);
                        vipMap.put("paid_timestamp", FieldValue.serverTimestamp());
                        vipMap.put("transaction_type", "MTN");
                        vipMap.put("transaction_id",refId);
                        vipMap.put("txRef","");
                        vipMap.put("amount",  getAmountField(tap2paypdtnActivityVIP.this).getText().toString());
                        vipMap.put("charged_fee","");
                        vipMap.put("phone_number", getPhoneField(tap2paypdtnActivityVIP.this).getText().toString());
                        vipMap.put("status","active");
                        vipMap.put("diff_timestamp", "");
                        vipMap.put("last_login",FieldValue.serverTimestamp());
                        // Independent ifs, but only one flag is ever true, so exactly one pair of
                        // expiry_timestamp and days_left is written: 1/30, 2/7, 3/14 or 4/1.
                        if (monthSelected){
                        vipMap.put("expiry_timestamp", 1);
                        vipMap.put("days_left", 30);
                        } if (weekSelected) {
                        vipMap.put("expiry_timestamp", 2);
                        vipMap.put("days_left", 7);
                        } if (fortnightSelected) {
                        vipMap.put("expiry_timestamp", 3);
                        vipMap.put("days_left", 14);
                        } if (daySelected){
                        vipMap.put("expiry_timestamp", 4);
                        vipMap.put("days_left", 1);

                        }

                        // set without merge replaces the whole document for this user, so a repeat
                        // payment overwrites the earlier subscription record instead of adding
                        // one.
                        getFirebaseFirestore(tap2paypdtnActivityVIP.this).collection(account).document(current_user_id).set(vipMap)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()){
                                            ToastHelper.success(tap2paypdtnActivityVIP.this, "VIP Subscription successfully, App is Updating Now ... " , Toast.LENGTH_LONG,  true).show();
                                                // Waits six seconds so the success toast can be read
                                                // before the restart.
                                                Handler handler = new android.os.Handler();
                                                    handler.postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                            processingHud.dismiss();
                                                                Intent restartIntent = new Intent(tap2paypdtnActivityVIP.this, MainActivity.class);
                                                                // ProcessPhoenix kills and relaunches the app
                                                                // process starting at MainActivity, so every screen
                                                                // reloads with the new VIP state.
                                                                ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIP.this, restartIntent);

                                                     }
                                                }, 6000);
                                        } else {
                                            processingHud.dismiss();
                                            // A failed write leaves the user on this screen with
                                            // the error message; the payment itself has already
                                            // succeeded at this point.
                                            String error = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error , Toast.LENGTH_LONG,  true).show();
                                        }
                                    }
                                });
                            }
                        } else { ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG,  true).show();
                            // A reply that carries the reference id but not "success" is shown to
                            // the user verbatim.
                            if (progressHud != null) progressHud.dismiss();
                        }
                    } else { boolean status2 = response.toLowerCase().contains("incorrect");
                        // A reply without this attempt's reference id is also shown verbatim, and
                        // the overlay is closed so the user can try again.
                        if (progressHud != null) progressHud.dismiss();
                        ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG,  true).show();

                    }
        }
        @Override
        public void onCancelled() {
            // Mirrors onPostExecute's cleanup so a cancelled payment does not leave the overlay
            // blocking the screen.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
            }
        }

    @Override
    public void onDestroy() {
        // Closes any overlay still showing so its dialog window is not left attached after the
        // activity is destroyed; the null then keeps late task callbacks from dismissing it again.
        if(progressHud != null){ if (progressHud.isShowing()){ progressHud.dismiss();}} progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Toolbar back arrow closes this screen
        if (id == android.R.id.home) {
            // The back arrow enabled in onCreate arrives as android.R.id.home and simply closes
            // the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static accessors that take the activity instance; the listeners and PaymentTask reach the
     * views and Firebase handles through these.
     */
    public static EditText getPhoneField(tap2paypdtnActivityVIP tap2paypdtnActivityVIP) {
        return tap2paypdtnActivityVIP.phoneTil;
    }

    public static TextView getPhoneVerificationView(tap2paypdtnActivityVIP tap2paypdtnActivityVIPclass) {
        return tap2paypdtnActivityVIPclass.phone_verification;
    }

    public static EditText getAmountField(tap2paypdtnActivityVIP tap2paypdtnActivityVIP) {
        return tap2paypdtnActivityVIP.amountTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityVIP tap2paypdtnActivityVIP) {
        return tap2paypdtnActivityVIP.firebaseAuth;
    }
        public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityVIP tap2paypdtnActivityVIP) {
        return tap2paypdtnActivityVIP.firebaseFirestore;
    }
}
