/*
 * Collects a registration fee by mobile money and records the payment. On start it reads the fee,
 * merchant id and token from the Firestore document payments/constants, shows the fee and
 * pre-fills the amount field. When the save button is pressed, it validates the amount and phone
 * number and builds a JSON payload with a fresh random reference id, which a background
 * PaymentRequestTask posts through ApiRequestProcessor. Only a reply that echoes that reference id
 * and contains "success" leads to arraywithcompletion, which writes to PaidUsers, tags the device
 * through OneSignal, marks the session paid and opens MainActivity. paymentId, paymentToken and
 * refId are shared across these steps, so the constants must load before a request is sent.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the view references and the state of the current payment attempt; the click handler,
 * the inner task and the Firestore write all read the same fields.
 */
public class tap2paypdtnActivityAirtel extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityAirtel";
    public String amount;
    public String phoneNumber;
    public Spinner networkSpinner;
    public ScrollView scrollView;
    public ProgressBar progressBar;
    private TextView payment_instructions,phone_verification;
    private StorageReference storageReference;
    public Button saveButton;
    private EditText phoneTil,amountTil;
    public Map<String,String> extras = new HashMap<>();
    public KProgressHUD progressHud;
    public InternetConnectionHelper networkChecker;
    public Boolean isOnline = false;
    private SessionManager session;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    public Calendar calendar = Calendar.getInstance();
    public ApiRequestProcessor apiRequestProcessor;
    public PaymentRequestTask paymentTask;
    public String airtelRegFee;
    public String paymentId;
    public String paymentToken;
    public String emptyText;
    public Map<String,String> pendingData = new HashMap<>();
    public Map<String,String> completedData = new HashMap<>();
    public String refId;
    /**
     * Accepts exactly ten digits: 07, then 0, 4 or 5, then seven more digits. For example,
     * 0751234567 matches, while 0771234567 and 256751234567 do not.
     */
    public Pattern phonePattern = Pattern.compile("^07[045]\\d{7}$");
    private String mToken,mtn_username;

    /**
     * Static so any activity can call it; it asks the input method service to close the soft
     * keyboard attached to the focused view's window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        // Keeps the keyboard closed on entry so the instructions dialog and the fee text are seen
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        TextView cert2_appbartitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new InternetConnectionHelper(this);
        apiRequestProcessor = new ApiRequestProcessor(this);
        isOnline = networkChecker.isConnected();
        // This non-cancellable spinner blocks the screen until the constants read finishes; each
        // branch of that read, and the signed-out branch, dismisses it.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        InternetConnectionHelper connectionHelper = new InternetConnectionHelper(this);
        connectionHelper.showNoConnectionDialog();

        //initialize firebase variables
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
        ArrayAdapter<CharSequence> networakAdapter
                = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ug_mobile_money_networks, R.layout.spinner_item);
        networakAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networakAdapter);

        //select the Airtel entry and disable the spinner
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        actionBar.setDisplayShowCustomEnabled(true);

        final FancyAlertDialog.Builder alert;
        alert = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsregisterugairtel)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        phoneTil.requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        // The instructions dialog opens once on entry and again on each tap of the underlined
        // link; its button moves focus to the phone field.
        alert.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.show();

            }

        });

        //get today's date
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        //initialize firebase variables
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        if (firebaseAuth.getCurrentUser() != null) {
            String userId = firebaseAuth.getCurrentUser().getUid();
            // Reads the merchant credentials and fee. String.valueOf turns a missing field into
            // the text "null" rather than a null reference, so the later URL and token are always
            // non-null strings.
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                final DocumentSnapshot documentSnapshot = task.getResult();

                                if (documentSnapshot.exists()) {
                                    paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                                    paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));
                                    airtelRegFee = String.valueOf(documentSnapshot.getData().get("airtel_reg_fee"));

                                    // With a stored fee of 20000, the label reads "Service Charge
                                    // +", then on a new line "One time payment of UGX 20000".
                                    phone_verification.setText("Service Charge + \n" +" One time payment" +
                                            " of UGX " + airtelRegFee);
                                    // The amount is pre-filled but stays editable; the click
                                    // handler still enforces the 500 minimum on whatever is in the
                                    // field.
                                    amountTil.setText(airtelRegFee);
                                    // The save button is made visible here, after paymentId and
                                    // paymentToken have been assigned.
                                    saveButton.setVisibility(View.VISIBLE);
                                    progressHud.dismiss();
                                    // Returning here keeps the success path from falling through
                                    // to the error toast below.
                                    return;
                                }
                            }
                            // Reached when the read fails or the constants document does not
                            // exist.
                            progressHud.dismiss();
                            ToastHelper.error(getApplicationContext(), "Could not load payment details", Toast.LENGTH_LONG, true).show();
                        }
                    });
        } else {
            // Without a signed-in user the constants are never read, and the spinner is dismissed
            // at once.
            progressHud.dismiss();
            ToastHelper.error(getApplicationContext(), "Please sign in to continue", Toast.LENGTH_LONG, true).show();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are re-read from the fields on each click, so edits made after the fee
                // loaded are used.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                emptyText = "";
                tap2paypdtnActivityAirtel.hideKeyboard(tap2paypdtnActivityAirtel.this);

                View focusView = null;
                // Each failed check overwrites focusView, so the last failing field gets focus.
                // Because the phone checks run after the amount checks, the phone field wins when
                // both fail.
                boolean cancel = false;

                //check if amount and phone are empty
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                // The comparison is on the parsed integer: "499" is rejected with a toast, while
                // "500" passes.
                if (!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500) {
                    ToastHelper.warning(getApplicationContext(),
                            "Please Enter amount greater than or equal to 500",
                            Toast.LENGTH_LONG, true).show();
                    focusView = amountTil;
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                // An empty phone also fails the pattern, so it gets both the required-field error
                // and the invalid-number toast.
                Matcher m = phonePattern.matcher(phoneNumber);
                Boolean checkPhoneNumberCorrectness = m.matches();
                if (!checkPhoneNumberCorrectness) {
                    ToastHelper.warning(getApplicationContext(),
                            "Please Enter a Valid Airtel Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = phoneTil;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again at click time instead of trusting the value
                    // read in onCreate.
                    isOnline = networkChecker.isConnected();
                    if (!isOnline) {
                        apiRequestProcessor.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        JSONObject jsonBody = new JSONObject();
                        try{
                            jsonBody.put("amount", amount);
                            // convert the local number to international format
                            if (phoneNumber.startsWith("0")){
                                // Validation guarantees a leading 0, so this branch always runs
                                // and partyId is always set. The regex "(0)" replaces the first
                                // zero, which is the leading one: 0751234567 becomes 256751234567.
                                // The phone field itself keeps the local form.
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                jsonBody.put("partyId", phoneNumber);

                            }
                            jsonBody.put("payeeNote","Samplepay");
                            jsonBody.put("payerMessage","Samplepay");
                            UUID uuid = UUID.randomUUID();
                            // Stored in a field so onPostExecute can look for it in the reply and
                            // arraywithcompletion can save it as the transaction id.
                            refId = String.valueOf(uuid);
                            jsonBody.put("ref_id", refId);
                            System.out.println(jsonBody);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Replaces the reference to the constants spinner, which was already
                        // dismissed, with a new spinner that the task's result handling dismisses.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        paymentTask = new PaymentRequestTask(jsonBody);
                        // Runs the network call off the main thread; the result comes back to
                        // onPostExecute on the main thread.
                        paymentTask.execute((Void) null);
                    }

                }

            }
        });

    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the spinner window from outliving the activity. Setting the field
        // to null makes the null checks in onPostExecute skip it if the reply arrives after the
        // activity is destroyed.
        if (progressHud!=null && progressHud.isShowing()){
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //respond to menu item selection
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Sends one payment request. The payload is fixed at construction, while paymentId,
     * paymentToken and refId are read from the activity when the task runs.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public PaymentRequestTask(JSONObject payload) {
            super();
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            // The merchant id from the constants document forms the last path segment, and the
            // token is passed alongside the payload; the raw reply text becomes the task result.
            String status = apiRequestProcessor.postRequest(payload,
                    "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
            return status;
        }

        @Override
        public void onPostExecute(final String success) {
            // Cleared first so the field no longer points at a finished task, whatever the
            // outcome.
            paymentTask = null;
            // UUID.toString yields lowercase hex, so the lowercased reply can contain it verbatim.
            // A reply such as "REF <id> SUCCESSFUL" passes both checks, because "successful"
            // contains "success".
            if (success.toLowerCase().contains(refId)) {
                if (success.toLowerCase().contains("success")) {
                    if (getFirebaseAuth().getCurrentUser() != null) {
                        String userId = getFirebaseAuth().getCurrentUser().getUid();
                        // The request spinner is swapped for a "Processing" spinner, which
                        // arraywithcompletion dismisses once the Firestore write completes.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD updateProgressHUD = KProgressHUD.create(tap2paypdtnActivityAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        arraywithcompletion(userId, updateProgressHUD);

                    }

                } else {
                    // A reply that carries the reference but not "success" is shown to the user
                    // unchanged.
                    ToastHelper.error(getApplicationContext(), success,
                            Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }
            } else if (success.toLowerCase().contains("incorrect")){
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), success,
                        Toast.LENGTH_LONG, true).show();
            } else {
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), success,
                        Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        public void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled; it clears the task field
            // and removes the spinner.
            paymentTask = null;
            progressHud.dismiss();
        }
    }

    //getters
    private EditText getPhoneTil() {
        return phoneTil;
    }
    private EditText getAmountTil() {
        return amountTil;
    }
    private FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }
    private SessionManager getSession() {
        return session;
    }
    private FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }
    /**
     * Records a confirmed payment under the user's id, then unlocks registration. It is called
     * only after the reply matched both the reference id and "success".
     */
    private void arraywithcompletion(String userId, final KProgressHUD updateProgressHUD) {
        Map<String,Object> registrationHasBeenPaid = new HashMap<>();
        registrationHasBeenPaid.put("user_id",userId);
        // The timestamp comes from the Firestore server rather than the device clock.
        registrationHasBeenPaid.put("donated_timestamp", FieldValue.serverTimestamp());
        registrationHasBeenPaid.put("status","donated");
        registrationHasBeenPaid.put("transaction_type", "AIRTEL");
        registrationHasBeenPaid.put("transaction_id", refId);
        registrationHasBeenPaid.put("txRef", "");
        // Amount and phone are read again from the fields, so the stored phone is in the local 07
        // form, not the 256 form sent in the payload.
        registrationHasBeenPaid.put("amount", getAmountTil().getText().toString());
        registrationHasBeenPaid.put("charged_fee", "");
        registrationHasBeenPaid.put("phone_number", getPhoneTil().getText().toString());
        // set replaces the whole document keyed by the user id, so a later payment by the same
        // user overwrites the earlier record instead of adding one.
        getFirebaseFirestore().collection("PaidUsers").document(userId).set(registrationHasBeenPaid)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            JSONObject userperason = new JSONObject();
                            try {
                                userperason.put("registered", "true");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Tags the device with registered=true so OneSignal can tell paid
                            // users apart.
                            OneSignal.sendTags(userperason);
                            ToastHelper.success(tap2paypdtnActivityAirtel.this,
                                    "Registration Fee received! You can now register.", Toast.LENGTH_LONG,true).show();
                            // Marks the local session as paid after the remote write succeeds, so
                            // the two agree.
                            getSession().markRegistrationPaid();


                            // Opens MainActivity and closes this screen, so the back button does
                            // not return to the payment form.
                            startActivity(new Intent(tap2paypdtnActivityAirtel.this, MainActivity.class));
                            finish();
                        } else {
                            updateProgressHUD.dismiss();
                            // The exception message from the failed write is shown after an
                            // "Error: " prefix.
                            String error = task.getException().getMessage();
                            ToastHelper.error(getApplicationContext(),
                                    "Error: " + error, Toast.LENGTH_LONG, true).show();
                        }

                        // Runs after both branches, so the processing spinner is removed whether
                        // or not the write succeeded.
                        updateProgressHUD.dismiss();
                    }
                });
    }

}
