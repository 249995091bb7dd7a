/*
 * Collects a one-time registration fee for Zambia by mobile money. On creation it loads the fee
 * and an API token from the Firestore document payments/constants and shows the fee. When the user
 * submits, it checks the amount, network and phone number, then sends a payment request on a
 * background AsyncTask. The task matches the reply to a per-submit refId. On success it writes the
 * payer to PaidUsers, tags the user in OneSignal, marks the session paid and opens MainActivity.
 * One progressHud field covers both the cost load and the payment wait, so each result path
 * dismisses it, and onDestroy does too.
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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityZmNew3 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityZmNew3";

    public InternetConnectionHelper networkChecker;
    public ApiRequestProcessor apiClient;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    public Map<String, String> requestFields = new HashMap<String, String>();
    public KProgressHUD progressHud;
    /**
     * Holds the running payment request and is reset to null when the task finishes or is
     * cancelled, so a non-null value means a request is in flight.
     */
    public PaymentRequestTask paymentTask;
    /**
     * Accepts exactly ten digits: a leading 0, then a non-zero digit, then eight more digits. For
     * example, 0971234567 matches, while 0071234567 and 097123456 do not.
     */
    public Pattern phonePattern = Pattern.compile ( "^0[123456789]\\d{8}$" );
    public Boolean isOnline = false;
    public Calendar calendar = Calendar.getInstance();
    public Map<String, String> headerValues = new HashMap<String, String>();
    public Map<String, String> formValues = new HashMap<String, String>();

    public Button submitButton;
    public String amount;
    private EditText amountTil;
    /**
     * A random UUID made on each submit and sent as ref_id. The reply is only treated as belonging
     * to this request if it contains this value.
     */
    public String refId;

    private String mtn_username;
    private String mToken;

    //Textviews
    private TextView phone_verification, payment_instructions;

    //EditTexts
    private EditText phoneTil;

    /**
     * Filled from the zm_reg_fee field of the constants document. String.valueOf turns a missing
     * key into the text "null" instead of failing.
     */
    public String registrationFee;
    public String emptyRef;

    private SessionManager session;

    private FirebaseAuth firebaseAuth;

    private StorageReference storageReference;

    private FirebaseFirestore firebaseFirestore;

    /**
     * providerId uses the literal string "null" as a no-network-chosen marker, and submit checks
     * for that text rather than for a null reference. phoneNumber is rewritten to international
     * form just before sending.
     */
    public String providerId,phoneNumber;
    public Spinner networkSpinner;
    /**
     * Read from the Firestore constants document. paymentToken is passed with every payment
     * request and stays null until that read succeeds.
     */
    public String paymentId,paymentToken;

    /**
     * Dismisses the soft keyboard for whatever window the activity shows. It is called before
     * validation so error messages and the progress overlay are not hidden behind the keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }

        // Flag 0 hides the keyboard unconditionally, not only when it was opened implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);

        // Keeps the keyboard closed on entry, because the instructions dialog opens first and its
        // button moves focus to the phone field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar myToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar ( myToolbar );
        ActionBar actionBar = getSupportActionBar ();

        if (getSupportActionBar () != null) {
            getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
            getSupportActionBar ().setDisplayShowHomeEnabled ( true );
        }

        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);

        networkChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // A first connectivity reading; submit takes a fresh reading before sending.
        isOnline = networkChecker.isConnected();

        // This overlay cannot be cancelled and stays up until the Firestore cost lookup below
        // completes, or is dismissed at once when no user is signed in.
        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ").setCancellable(false).setAnimationSpeed(1)
                .setDimAmount(0.5f).show();


        InternetConnectionHelper connectionHelper =new InternetConnectionHelper(this);
        connectionHelper.showNoConnectionDialog();


        // Get Firebase auth instance
        firebaseAuth = FirebaseAuth.getInstance ();
        firebaseFirestore = FirebaseFirestore.getInstance ();

        session = new SessionManager(getApplicationContext());

        submitButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);

        payment_instructions = findViewById ( R.id.payment_instructions );
        //using spannable string to
        SpannableString mainInstructionsContent = new SpannableString ( "CLICK HERE TO SEE PAYMENT INSTRUCTIONS" );
        //underline text
        mainInstructionsContent.setSpan ( new UnderlineSpan(), 0,mainInstructionsContent.length(), 0 );
        payment_instructions.setText ( mainInstructionsContent );

        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // The network array is expected to list a placeholder at index 0, followed by the three
        // networks in the order the listener below maps them.
        ArrayAdapter<CharSequence> networkSpinnerAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.zm_mobile_money_networks3, R.layout.spinner_item);
        networkSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkSpinnerAdapter);
        //set default selection to none of the spinner values
        providerId = "null";
        networkSpinner.setSelection(0);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Maps spinner position to the provider code sent to the API. Position 1 becomes
                // airtel_zm, 2 becomes mtn_zm and 3 becomes zamtel_zm. Position 0 and any other
                // position keep or reset the "null" marker, which blocks submit.
                if (position == 0) {
                    providerId = "null";
                }

                if (position == 1) {
                    providerId = "airtel_zm";
                }

                if (position == 2) {
                    providerId = "mtn_zm";
                }

                if (position == 3) {
                    providerId = "zamtel_zm";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                providerId = "null";
            }
        });



        actionBar.setDisplayShowCustomEnabled ( true );
        //USE FANCY ALERT DIALOG ...
        FancyAlertDialog.Builder alert_builder = new FancyAlertDialog.Builder ( this )
                .setBackgroundColor ( R.color.colorAccent )
                .setImageResource ( R.drawable.keychain )
                .setTextTitle ( "How to pay ?" )
                .setTextSubTitle ( "Instructions. " )
                .setBody ( R.string.mainpaymentinstructionsregister )
                .setPositiveButtonText ( "OKAY, NOTED." )
                .setPositiveColor ( R.color.colorPrimaryDark )
                .setOnPositiveClicked ( new FancyAlertDialog.OnPositiveClicked () {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        //focus on the phone number input
                        getPhoneInput ( tap2paypdtnActivityZmNew3.this).requestFocus ();
                        dialog.dismiss ();
                    }
                } );

        // build() returns the dialog itself, not a builder. That one instance is shown right away
        // and shown again each time the underlined instructions text is tapped.
        final FancyAlertDialog.Builder alertDialogBuilder = alert_builder
                .setBodyGravity ( FancyAlertDialog.TextGravity.CENTER )
                .setTitleGravity ( FancyAlertDialog.TextGravity.CENTER )
                .setSubtitleGravity ( FancyAlertDialog.TextGravity.CENTER )
                .setCancelable ( true )
                .build ();

        alertDialogBuilder.show ();
        payment_instructions.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.show ();
            }
        } );

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String saveCurrentDate = sdf.format(cal.getTime());

        // Get Firebase auth instance
        firebaseAuth = FirebaseAuth.getInstance ();
        firebaseFirestore = FirebaseFirestore.getInstance ();

        // Fee loading only happens for a signed-in user. Without one, the overlay is closed and
        // the amount field stays empty, so submit fails the required-amount check.
        if (firebaseAuth.getCurrentUser() != null) {
            String currentUserId = firebaseAuth.getCurrentUser().getUid();

            DocumentReference documentReference = firebaseFirestore.collection("payments").document("constants");
            documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // Only a successful read of an existing document reaches the early return. A
                    // failed task or a missing document falls through to the error toast below.
                    if (task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc.exists()) {
                            paymentId = String.valueOf(doc.getData().get("payment_id"));
                            paymentToken = String.valueOf(doc.getData().get("payment_token"));

                            registrationFee = String.valueOf(doc.getData().get("zm_reg_fee"));
                            getPhoneVerification(tap2paypdtnActivityZmNew3.this).setText("Service Charge + \n" +
                                    " One time payment of ZMW Kwacha " + registrationFee);
                            // The fee fills the amount input, and submit later reads the amount
                            // from that input rather than from registrationFee. Whatever is in the
                            // field at submit time is what gets charged.
                            getAmountInput(tap2paypdtnActivityZmNew3.this).setText(registrationFee);

                            // enable next btn
                            submitButton.setVisibility(View.VISIBLE);
                            progressHud.dismiss();
                            return;
                        }

                    }
                    if (progressHud != null) {
                        progressHud.dismiss();
                    }
                    ToastHelper.error(getApplicationContext(), "Error: Could not load the payment cost", Toast.LENGTH_LONG, true).show();
                }
            });

        } else {
            progressHud.dismiss();
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs every check instead of stopping at the first failure, so all
                // errors show at once. Because the phone checks come after the amount check, the
                // phone field takes focus whenever both are invalid.
                amount = getAmountInput(tap2paypdtnActivityZmNew3.this).getText().toString();
                phoneNumber = getPhoneInput(tap2paypdtnActivityZmNew3.this).getText().toString();
                emptyRef = "";

                tap2paypdtnActivityZmNew3.hideKeyboard(tap2paypdtnActivityZmNew3.this);
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty ( amount )) {
                    getAmountInput(tap2paypdtnActivityZmNew3.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountInput(tap2paypdtnActivityZmNew3.this);
                    cancel = true;
                }

                if (providerId.equalsIgnoreCase("null")) {
                    ToastHelper.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                if (TextUtils.isEmpty ( phoneNumber )) {
                    getPhoneInput(tap2paypdtnActivityZmNew3.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneInput(tap2paypdtnActivityZmNew3.this);
                    cancel = true;
                }

                // This runs on the raw phone text even when it is empty. In that case it replaces
                // the "required" error set just above with this message.
                if (!phonePattern.matcher(getPhoneInput(tap2paypdtnActivityZmNew3.this).getText().toString()).matches()) {
                    getPhoneInput(tap2paypdtnActivityZmNew3.this).setError("Enter a valid Mobile money number");
                    focusView = getPhoneInput(tap2paypdtnActivityZmNew3.this);
                    cancel = true;
                }

                if (cancel) {
                    // only the network may be missing, in which case no field is focused
                    if (focusView != null) {
                        focusView.requestFocus ();
                    }
                } else {
                    // Connectivity is read again here, because the network may have dropped since
                    // the screen opened.
                    isOnline = networkChecker.isConnected();
                    if (isOnline) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            UUID uuid = UUID.randomUUID();
                            // A new reference on every submit means a retry after a failure is a
                            // separate request. onPostExecute compares the reply against this
                            // latest value.
                            refId = String.valueOf(uuid);

                            jsonObject.put("ref_id", refId);
                            jsonObject.put("provider_id", providerId);
                            // The pattern has already forced a leading 0, so this always runs.
                            // replaceFirst swaps only that first 0 for the country code:
                            // 0971234567 becomes 260971234567.
                            if (phoneNumber.startsWith ( "0" )) {
                                phoneNumber = phoneNumber.replaceFirst ( "(0)", "260" );
                                jsonObject.put("partyId", (phoneNumber));
                            }
                            jsonObject.put("currency", "ZMW");
                            jsonObject.put("amount", (amount));
                            jsonObject.put("payerMessage", "Examplepay");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A new HUD replaces the cost-loading one, which was already dismissed. It
                        // cannot be cancelled, so the user must wait for onPostExecute to close
                        // it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityZmNew3.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ").setCancellable(false).setAnimationSpeed(1)
                                .setDimAmount(0.5f).show();

                        paymentTask = new PaymentRequestTask(jsonObject);
                        paymentTask.execute((Void) null);
                    } else {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }
                }
            }
        });
    }

    public static EditText getPhoneInput(tap2paypdtnActivityZmNew3 tap2paypdtnActivityzm) {

        return tap2paypdtnActivityzm.phoneTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityZmNew3 tap2paypdtnActivityzm) {

        return tap2paypdtnActivityzm.phone_verification;
    }

    public static EditText getAmountInput(tap2paypdtnActivityZmNew3 tap2paypdtnActivityzm) {

        return tap2paypdtnActivityzm.amountTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityZmNew3 tap2paypdtnActivityzm) {

        return tap2paypdtnActivityzm.firebaseAuth;
    }

    public static SessionManager getSession(tap2paypdtnActivityZmNew3 tap2paypdtnActivityzm) {

        return tap2paypdtnActivityzm.session;
    }

    public static FirebaseFirestore getFirestore(tap2paypdtnActivityZmNew3 tap2paypdtnActivityzm) {

        return tap2paypdtnActivityzm.firebaseFirestore;
    }

    /**
     * Sends one payment request off the main thread and interprets the reply on it. It reads
     * refId, paymentToken and progressHud from the enclosing activity, so those must be set before
     * execute.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {
        public JSONObject payload;

        public PaymentRequestTask(JSONObject jsonObject) {

            payload = jsonObject;
        }

        @Override
        public String doInBackground(Void... params) {
            // Posts the payload to the dusupay_zmpdtn endpoint with the token loaded from
            // Firestore. The reply is returned as raw text for onPostExecute to parse.
            return apiClient.postRequest(payload, "dusupay_zmpdtn", paymentToken);
        }

        @Override
        public void onPostExecute(final String success) {
            paymentTask = null;
            // UUID.toString produces lowercase hex, so lowercasing the reply lets the match work
            // whatever case the server uses. Replies without the reference skip JSON parsing and
            // fall to the A909 or X909 branch below.
            if (success.toLowerCase().contains(refId)) {
                try {
                    JSONObject jsonObject = new JSONObject(success);
                    // getString throws JSONException if any of these four keys is missing, which
                    // sends control to the catch block below with a generic error.
                    String status = jsonObject.getString("status_code");
                    String message = jsonObject.getString("message");
                    String reference = jsonObject.getString("ref_id");
                    String response = jsonObject.getString("response");
                    // Success requires status_code 100 and a response of "success", both compared
                    // case-insensitively.
                    if (status.equalsIgnoreCase("100") && response.equalsIgnoreCase("success")) {
                        if (success.toLowerCase().contains("success")) {

                            // Shows the server message twice in a row, which keeps a long toast on
                            // screen for about twice as long.
                            for (int x = 0; x < 2; x++) {
                                ToastHelper.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            //SEND PAYMENT REF TO DATABASE ...
                            if (getFirebaseAuth(tap2paypdtnActivityZmNew3.this).getCurrentUser() != null) {
                                String currentUserId = getFirebaseAuth(tap2paypdtnActivityZmNew3.this).getCurrentUser().getUid();

                                if (progressHud != null) {
                                    progressHud.dismiss();
                                }
                                // This separate local HUD covers the Firestore write. It is
                                // dismissed inside the write callback, not through the progressHud
                                // field.
                                KProgressHUD updateProgressDialog = KProgressHUD.create(tap2paypdtnActivityZmNew3.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ").setCancellable(false).setAnimationSpeed(1)
                                        .setDimAmount(0.5f).show();

                                // set() on PaidUsers/{uid} replaces the whole document, so a
                                // repeat payment overwrites the earlier record. The timestamp is
                                // filled in by the server, not the device clock.
                                Map userData = new HashMap();
                                userData.put("user_id", currentUserId);

                                userData.put("donated_timestamp", FieldValue.serverTimestamp());
                                userData.put("status", "donated");

                                userData.put("transaction_type", "ZMW");
                                userData.put("transaction_id", refId);
                                userData.put("txRef", "");

                                // Amount and phone are re-read from the inputs. The phone is
                                // stored as typed, with the leading 0, not in the 260 form sent to
                                // the API.
                                userData.put("amount", getAmountInput(tap2paypdtnActivityZmNew3.this).getText().toString());
                                userData.put("charged_fee", "");

                                userData.put("phone_number", getPhoneInput(tap2paypdtnActivityZmNew3.this).getText().toString());

                                getFirestore(tap2paypdtnActivityZmNew3.this).collection("PaidUsers").
                                        document(currentUserId).
                                        set(userData).
                                        addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {

                                                    JSONObject extras = new JSONObject();
                                                    try {
                                                        extras.put("registered","true");
                                                    }catch (JSONException js){
                                                        js.printStackTrace();
                                                    }
                                                    // The OneSignal tag and markPaid run only after
                                                    // Firestore confirms the write. If the write fails,
                                                    // the user stays on this screen and is not marked
                                                    // paid.
                                                    OneSignal.sendTags(extras);

                                                    ToastHelper.success(tap2paypdtnActivityZmNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();

                                                    getSession(tap2paypdtnActivityZmNew3.this).markPaid();
                                                    //open the main page
                                                    Intent donatorIntent = new Intent(tap2paypdtnActivityZmNew3.this, MainActivity.class);
                                                    startActivity(donatorIntent);
                                                    // finish removes this screen from the back stack, so
                                                    // returning from MainActivity does not reopen
                                                    // payment.
                                                    finish();
                                                } else {
                                                    updateProgressDialog.dismiss();
                                                    String errorMessage = task.getException().getMessage();
                                                    ToastHelper.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                                }
                                                updateProgressDialog.dismiss();
                                            }
                                        });
                            }
                        } else {
                            ToastHelper.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) {
                                progressHud.dismiss();
                            }
                        }
                    } else if (reference.equalsIgnoreCase("" + refId)) {
                        for (int x = 0; x < 3; x++) {
                            ToastHelper.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                        }
                        if (progressHud != null) {
                            progressHud.dismiss();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressHud != null) {
                        progressHud.dismiss();
                    }
                    ToastHelper.error(getApplicationContext(), "Error: Unexpected payment response", Toast.LENGTH_LONG, true).show();
                }
            } else {
                // Without the reference, the reply is classed only by whether it contains the word
                // "incorrect", which gives code A909. Every other unmatched reply gives X909.
                if (success.toLowerCase().contains("incorrect")) {
                    if (progressHud != null) {
                        progressHud.dismiss();
                    }
                    ToastHelper.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();
                } else {
                    if (progressHud != null) {
                        progressHud.dismiss();
                    }
                    ToastHelper.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
                }
            }
        }

        @Override
        public void onCancelled() {
            paymentTask = null;
            // Runs only if the task is cancelled, which frees paymentTask for a new request and
            // removes the blocking overlay.
            progressHud.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Closing a dialog still attached to a destroyed activity avoids a leaked-window error.
        // Nulling the field also makes the null checks in late callbacks skip the dismiss.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            item.getItemId();
        switch (item.getItemId()) {

            // The toolbar's up arrow closes this screen rather than going to a parent activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
