/*
 * Collects a one-time registration fee by mobile money and records it against the signed-in user.
 * On create, the screen shows a progress HUD and reads the fee, payment id and payment token from
 * the Firestore document payments/constants. It fills the amount field with the fee and reveals
 * the pay button. When the button is tapped, the form is validated and a RequestToPayTask posts
 * the payment request off the main thread. If the reply names this attempt's transaction id and
 * contains "success", the task writes a PaidUsers record, tags the user in OneSignal, marks the
 * session as paid and moves to MainActivity.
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
import com.onesignal.OneSignal;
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

public class tap2paypdtnActivity extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivity";
    public ProgressBar progressBar;
    public ScrollView scrollView;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public Button saveButton;
    private SessionManager session;
    private TextView payment_instructions;
    private TextView phone_verification;
    private EditText amountTil;
    private EditText phoneTil;
    public  Spinner networkSpinner;
    public Map<String, String> params = new HashMap<>();
    public  String amount;
    public  String phoneNumber;
    public String note;
    public  KProgressHUD progressHud;
    public ApiRequestProcessor apiClient;
    public InternetConnectionHelper internetChecker;
    /**
     * Set on create and checked again just before each payment request, so the online state used
     * is the one at tap time.
     */
    public  Boolean connected = false;
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> paymentFields = new HashMap<>();
    public Map<String, String> registrationFields = new HashMap<>();
    private StorageReference storageReference;
    /**
     * Filled only by the constants load in onCreate; RequestToPayTask builds its URL from
     * paymentId and sends paymentToken, so a request needs that load to have finished first.
     */
    public  String paymentId, paymentToken, registrationFee;
    /**
     * Accepts exactly ten digits: 07, then 6, 7 or 8, then seven more digits. For example,
     * 0771234567 matches, while 0751234567 and 077123456 do not.
     */
    public Pattern phonePattern= Pattern.compile("^07[6-8]\\d{7}$");
    private String mToken;
    private String mtn_username;
    /**
     * A fresh UUID string made for each payment attempt; onPostExecute and the PaidUsers record
     * both use it.
     */
    public String transactionId;

    /**
     * These static accessors take the activity explicitly, so anonymous listeners and the inner
     * task reach its fields through tap2paypdtnActivity.this.
     */
    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivity instance) {return instance.firebaseAuth;}

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivity instance){return instance.firebaseFirestore;}

    public static SessionManager getSession(tap2paypdtnActivity instance) {return instance.session;}

    public static EditText getPhoneTil(tap2paypdtnActivity instance) {return instance.phoneTil;}

    public static TextView getPhoneVerification(tap2paypdtnActivity instance){return instance.phone_verification;}

    public static EditText getAmountTil(tap2paypdtnActivity instance){return instance.amountTil;}

    /**
     * Hides the keyboard using the window token of the focused view, and does nothing when no view
     * has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Sets up the form, starts the fee lookup and wires the pay button; the button's listener
     * depends on the fields and the HUD assigned here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay);
        // Keeps the soft keyboard closed when the screen opens, even though the form contains text
        // fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView)findViewById(R.id.scrollViewbid);
        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView title = toolbar.findViewById(R.id.toolbar_title);
        // internet checker and API Processor
        internetChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);

        // checking internet
        connected = internetChecker.isConnected();
        // This HUD cannot be cancelled and stays up until the constants lookup or the signed-out
        // branch below dismisses it.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(this);
        internetConnectionHelper.showNoConnectionDialog();

        // get firebase auth instance
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // create object of SessionManager
        session = new SessionManager(getApplicationContext());

        saveButton = (Button) findViewById(R.id.btnSave);
        amountTil = (EditText)findViewById(R.id.rave_amountTil);
        phone_verification = (TextView)findViewById(R.id.phone_verification);
        payment_instructions = (TextView)findViewById(R.id.payment_instructions);
        // Underlines the whole label so the text reads as a link; its click listener reopens the
        // instructions dialog.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = (EditText)findViewById(R.id.rave_phoneTil);
        networkSpinner =(Spinner)findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ug_mobile_money_networks, R.layout.spinner_item);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(arrayAdapter);
        // Fixes the network choice to adapter position 1 and disables the spinner, so the user
        // cannot change it.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // The instructions dialog; its positive button moves focus to the phone field before it
        // closes, so the user can type the number straight away.
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsregisterugmtn)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View v, Dialog dialog) {
                        getPhoneTil(tap2paypdtnActivity.this).requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true);

        final FancyAlertDialog.Builder alertDialog = alert.build();

        // Shown as soon as the screen opens, and shown again on each tap of the instructions
        // label.
        alertDialog.show();

        payment_instructions.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               alertDialog.show();
            }
        });


        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = sdf.format(cal.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The fee lookup runs only for a signed-in user; otherwise the HUD is dismissed at once
        // and no payment details are loaded.
        if (firebaseAuth.getCurrentUser() != null) {
            // already signed in
            String uid = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                // A successful read of an existing document fills the fee text and
                                // the amount field, shows the save button, and returns before the
                                // error path below.
                                if (document.exists()) {
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    registrationFee = String.valueOf(document.getData().get("mtn_reg_fee"));
                                    getPhoneVerification(tap2paypdtnActivity.this).setText("Service Charge + \n One time payment of UGX " + registrationFee);
                                    getAmountTil(tap2paypdtnActivity.this).setText(registrationFee);
                                    saveButton.setVisibility(View.VISIBLE);
                                    progressHud.dismiss();
                                    return;
                                }
                            }
                            // Reached when the read fails or the document is missing; the HUD is
                            // dismissed, an error toast is shown, and the payment fields stay
                            // unset.
                            progressHud.dismiss();
                            ToastHelper.error(getApplicationContext(), "Could not load payment details", Toast.LENGTH_LONG, true).show();
                        }
                    });
        } else {
            progressHud.dismiss();
            ToastHelper.error(getApplicationContext(), "Please sign in to continue", Toast.LENGTH_LONG, true).show();
        }




        // Each check below that fails sets focusView and cancel. Because the phone checks run
        // after the amount checks, the phone field takes focus when both fields fail.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;

                amount = getAmountTil(tap2paypdtnActivity.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivity.this).getText().toString();
                note ="";

                hideKeyboard(tap2paypdtnActivity.this);

                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivity.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivity.this);
                    cancel = true;
                }
                // Amounts below 500 are rejected with a toast, not a field error. For example,
                // "450" cancels the request, while "500" passes.
                if (!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500){
                    ToastHelper.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = getAmountTil(tap2paypdtnActivity.this);
                    cancel = true;

                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    getPhoneTil(tap2paypdtnActivity.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivity.this);
                    cancel = true;
                }

                // Runs even when the phone field is empty, so an empty number gets both the
                // required-field error and this toast.
                if (!phonePattern.matcher(phoneNumber).matches()){
                    ToastHelper.warning(getApplicationContext(), "Please Enter a Valid MTN Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = getPhoneTil(tap2paypdtnActivity.this);
                    cancel = true;
                }


                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focusView.requestFocus();
                } else {
                    // Send the payment request in the background.
                    connected = internetChecker.isConnected();
                    // With no connection, the user sees an alert and no task or HUD is created.
                    if (connected) {
                        JSONObject postParams = new JSONObject();
                        try {
                            postParams.put("amount", amount);
                            // Validation guarantees a leading 0, so partyId is always set here.
                            // The first 0 becomes the 256 prefix: 0771234567 becomes 256771234567.
                            if (phoneNumber.startsWith("0")){
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                postParams.put("partyId", phoneNumber);
                            }
                            postParams.put("payeeNote", "Samplepay");
                            postParams.put("payerMessage", "Samplepay");
                            // A new id for each tap; the response is matched against it and it is
                            // stored as transaction_id on success.
                            UUID uuid =UUID.randomUUID();
                            transactionId = String.valueOf(uuid);
                            postParams.put("ref_id", transactionId);
                            System.out.println(postParams);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This replaces the lookup HUD. It stays up while the phone holder
                        // approves the payment and is dismissed in onPostExecute or onCancelled.
                        progressHud = KProgressHUD.create(tap2paypdtnActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // The reference is held in requestTask and cleared when the task finishes
                        // or is cancelled.
                        requestTask = new RequestToPayTask(postParams);
                        requestTask.execute((Void) null);
                    }
                    else{
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }

                }
            }
        });
    }

    /**
     * Dismisses a HUD that is still showing, so its window is not left attached to the destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (progressHud!=null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();

    }




    /**
     * The request that is currently running, if any; it is set when the pay button is tapped and
     * set back to null by the task itself.
     */
    public RequestToPayTask requestTask = null;


    /**
     * Sends the request-to-pay through apiClient on a background thread, then interprets the text
     * reply and updates the UI on the main thread.
     */
    public class RequestToPayTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public RequestToPayTask(JSONObject payload) { this.payload = payload; }

        /**
         * Posts the JSON payload to the merchant path ending in paymentId, authorised with
         * paymentToken, and returns the raw response text.
         */
        @Override
        public String doInBackground(Void... params) {
            return apiClient.postRequest(payload,  "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        /**
         * Sorts the lowercased reply into three cases: it contains this transaction id and
         * "success"; it contains the id but not "success"; or it lacks the id. The last two cases
         * show the reply itself as an error toast.
         */
        @Override
        public void onPostExecute(final String response) {
            requestTask = null;

            // transactionId comes from UUID.toString, which is already lowercase, so it can be
            // found in the lowercased reply.
            if (response.toLowerCase().contains(transactionId)){
                if (response.toLowerCase().contains("success")){
                    if (getFirebaseAuth(tap2paypdtnActivity.this).getCurrentUser() != null) {
                        // already signed in
                        String uid = getFirebaseAuth(tap2paypdtnActivity.this).getCurrentUser().getUid();
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Builds the payment record. The timestamp comes from the Firestore
                        // server, and txRef and charged_fee are stored as empty strings. Because
                        // set() is used on the document keyed by uid, a later payment replaces the
                        // earlier record.
                        Map<String, Object> registrationDetails = new HashMap<String, Object>();
                        registrationDetails.put("user_id", uid);
                        registrationDetails.put("donated_timestamp", FieldValue.serverTimestamp());
                        registrationDetails.put("status", "donated");
                        registrationDetails.put("transaction_type", "MTN");
                        registrationDetails.put("transaction_id", transactionId);
                        registrationDetails.put("txRef", "");
                        registrationDetails.put("amount", getAmountTil(tap2paypdtnActivity.this).getText().toString());
                        registrationDetails.put("charged_fee", "");
                        registrationDetails.put("phone_number", getPhoneTil(tap2paypdtnActivity.this).getText().toString());
                        // Store the payment under the user's id
                        getFirebaseFirestore(tap2paypdtnActivity.this).collection("PaidUsers").document(uid).set(registrationDetails).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task1) {
                                // Only a stored record marks the user as registered in OneSignal
                                // and in the session; a failed write leaves the user on this
                                // screen with the error message.
                                if(task1.isSuccessful())
                                {
                                    // tag this user as registered in OneSignal
                                    JSONObject object = new JSONObject();
                                    try {
                                        object.put("registered", "true");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                    OneSignal.sendTags(object);
                                    ToastHelper.success(tap2paypdtnActivity.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                    // Records the paid state locally before moving to
                                    // MainActivity; finish() then removes this screen from the
                                    // back stack.
                                    getSession(tap2paypdtnActivity.this).markRegistrationPaid();
                                    startActivity(new Intent(tap2paypdtnActivity.this, MainActivity.class));
                                    finish();
                                } else {
                                    // Dismisses the processing HUD before showing the Firestore
                                    // error, so the message is not hidden behind the dimmed
                                    // overlay.
                                    processingHud.dismiss();
                                    String message = task1.getException().getMessage();
                                    ToastHelper.error(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                }
                                // Runs after both branches, so the processing HUD is dismissed
                                // whether or not the write succeeded.
                                processingHud.dismiss();
                            }
                        });
                    }
                }
                else{
                    ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }
            }
            else if(response.toLowerCase().contains("incorrect")) {
                // Dismisses the request HUD and shows the server's reply text unchanged.
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            } else {
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }



        }

        /**
         * Clears the task reference and removes the request HUD when the task is cancelled instead
         * of finishing.
         */
        @Override
        public void onCancelled() {
            requestTask = null;
            progressHud.dismiss();
        }
    }

    /**
     * The toolbar's up arrow closes this screen; all other menu items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
