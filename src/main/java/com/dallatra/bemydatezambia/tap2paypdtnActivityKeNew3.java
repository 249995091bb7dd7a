/*
 * Collects a one-time registration fee in Kenyan shillings by mobile money, then lets the user go
 * on to MainActivity. onCreate reads the payment id, token and fee from the Firestore document
 * payments/constants, fills the amount field and shows the pay button. Tapping pay validates
 * amount, network and phone, rewrites the leading 0 of the phone as 254, tags the request with a
 * fresh UUID and starts one of two AsyncTasks that post through ApiRequestProcessor. When the
 * response carries that UUID and reports success, the task writes a PaidUsers record, sets a
 * OneSignal tag, marks the session paid and opens MainActivity. The tasks share the activity's
 * progressHud, transactionRef, paymentToken and input fields with the click handler.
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
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import app.connectivity.InternetConnectionHelper;

public class tap2paypdtnActivityKeNew3 extends AppCompatActivity {
    private static final String TAG = tap2paypdtnActivityKeNew3.class.getSimpleName();
    private String mtn_username;
    private String mToken;
    /**
     * Loaded from payments/constants; because String.valueOf is used, a missing field becomes the
     * text "null" rather than a Java null.
     */
    public String paymentId;
    /**
     * Sent with every payment request from both tasks, so it holds the loaded value only after the
     * constants read has completed.
     */
    public String paymentToken;
    /**
     * Fee shown to the user and copied into the amount field, also passed through String.valueOf.
     */
    public String regFee;
    /**
     * Fresh UUID string for each pay tap. Both tasks treat a response as theirs only when its
     * lowercased text contains this value, which works because UUID.toString yields lowercase hex.
     */
    public String transactionRef;

    /**
     * Set when the position-1 network is paid, and cleared again in onPostExecute or onCancelled.
     */
    public MpesaPaymentTask mpesaTask;
    /**
     * Set for every other network and cleared the same way as mpesaTask.
     */
    public ProviderPaymentTask providerTask;
    /**
     * Replaced by a new HUD on each pay tap. The tasks dismiss whichever HUD this field holds when
     * they finish.
     */
    public KProgressHUD progressHud;

    public ProgressBar progressBar;
    public ScrollView scrollView;
    public InternetConnectionHelper connectionChecker;
    /**
     * First read in onCreate, then read again on each pay tap, so the value used at send time is
     * current.
     */
    public Boolean isConnected = false;
    public ApiRequestProcessor apiClient;
    public Calendar calendar = Calendar.getInstance();
    public Spinner networkSpinner;
    /**
     * The string "null" is the marker for no network chosen and is compared with equalsIgnoreCase,
     * so it is distinct from a Java null.
     */
    public String provider;

    private EditText amountTil;
    public String amount;
    private EditText phoneTil;
    public String phone;

    public Pattern pattern011 = Pattern.compile("^011\\d{7}$");
    public Pattern pattern070To079 = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    public Pattern pattern074 = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    public Pattern pattern075 = Pattern.compile("^075[7||8||9]\\d{6}$");
    public Pattern pattern076 = Pattern.compile("^076[8||9]\\d{6}$");
    public Pattern pattern076To078 = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * Ten digits with a leading 0 and a non-zero second digit: 0712345678 passes, while 712345678
     * (nine digits) and 0012345678 fail.
     */
    public Pattern phonePattern = Pattern.compile("^0[123456789]\\d{8}$");

    private TextView phone_verification;
    private TextView payment_instructions;

    public Button payButton;
    /**
     * Cleared to empty on every pay tap.
     */
    public String pendingNote;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private SessionManager session;

    public Map<String, String> requestHeaders = new HashMap<>();
    public Map<String, String> pendingParams = new HashMap<>();
    public Map<String, String> queryParams = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);

        // Keeps the soft keyboard closed when the screen opens. The instructions dialog later
        // moves focus to the phone field on purpose.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        this.scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // Held so the custom toolbar title can be enabled further down.
        final ActionBar Ab = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);


        connectionChecker = new InternetConnectionHelper(this);
        apiClient = new ApiRequestProcessor(this);
        // Initial reading only; the pay handler checks connectivity again before sending.
        this.isConnected = connectionChecker.isConnected();

        // Shown at once while the fee loads. Every branch of the constants read below dismisses
        // it, and so does the no-user branch.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f).show();




        // A separate helper instance whose only job here is to show its no-connection dialog.
        InternetConnectionHelper ich = new InternetConnectionHelper(this);
        ich.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        payButton = (Button) findViewById(R.id.btnSave);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        payment_instructions = (TextView) findViewById(R.id.payment_instructions);
        // The underline spans the full text so the label reads as a tappable link.
        final SpannableString pay_inst = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        pay_inst.setSpan(new UnderlineSpan(), 0, pay_inst.length(), 0);
        payment_instructions.setText(pay_inst);

        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);

        // Spinner entries come from a string array. The listener below maps positions 0 to 4 onto
        // provider ids.
        ArrayAdapter<CharSequence> networkProviders = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks3,
                R.layout.spinner_item);
        networkProviders.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkProviders);
        // Starts as the no-network marker until a selection arrives through the listener.
        this.provider = "null";
        networkSpinner.setSelection(0);


        networkSpinner.setOnItemSelectedListener(
                new android.widget.AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(
                            android.widget.AdapterView<?> parent,
                            android.view.View view, int position, long id) {
                        // Position 0 leaves no network chosen; positions 1 to 4 each set a
                        // provider id. A position above 4 leaves provider unchanged.
                        if (position == 0)
                            tap2paypdtnActivityKeNew3.this.provider = "null";
                        if (position == 1)
                            tap2paypdtnActivityKeNew3.this.provider = "mpesa_be";

                        if (position == 2)
                            tap2paypdtnActivityKeNew3.this.provider = "mpesa_ke";

                        if (position == 3)
                            tap2paypdtnActivityKeNew3.this.provider = "airtel_ke";

                        if (position == 4)
                            tap2paypdtnActivityKeNew3.this.provider = "equitel_ke";
                    }

                    // Resets to the marker so a cleared selection cannot keep a stale provider.
                    public void onNothingSelected(android.widget.AdapterView<?> arg0) {
                        tap2paypdtnActivityKeNew3.this.provider = "null";
                    }
                });

        Ab.setDisplayShowCustomEnabled(true);

      // Built once and reused. It shows immediately below, and again each time the instructions
      // link is tapped.
      final FancyAlertDialog.Builder dialog2 = new FancyAlertDialog.Builder(this)

                .setBackgroundColor(R.color.colorAccent)

                .setImageResource(R.drawable.keychain)

                .setTextTitle("How to pay ?")

                .setTextSubTitle("Instructions. ")

                .setBody(R.string.mainpaymentinstructionsregister)

                .setPositiveButtonText("OKAY, NOTED.")

                .setPositiveColor(R.color.colorPrimaryDark)

                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        // Closing the instructions moves the cursor to the phone field, the next
                        // thing the user must fill.
                        tap2paypdtnActivityKeNew3.getPhoneTil(tap2paypdtnActivityKeNew3.this).requestFocus();
                        dialog.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
                dialog2.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.show();
            }
        });
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat date_format = new SimpleDateFormat(
                "yyyy-MM-dd");
        String sqlDate = date_format.format(calendar.getTime());


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The fee is fetched only for a signed-in user. With no user the HUD is simply dismissed,
        // and the pay button is not revealed by this code.
        if (firebaseAuth.getCurrentUser() != null) {

            String userActiveId = firebaseAuth.getCurrentUser().getUid();

            // One shared document holds the payment id, token and Kenyan fee for all users.
            DocumentReference docref = firebaseFirestore.collection("payments").document("constants");

            docref.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {


                            // All three values come from the same snapshot, so they are filled
                            // together or not at all.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            regFee = String.valueOf(document.getData().get("ke_reg_fee"));
                            getPhoneVerification(tap2paypdtnActivityKeNew3.this).setText("Service Charge + \n One time payment of KES " + regFee);
                            amountTil.setText(regFee);
                            // Revealing the button here ties tapping pay to a loaded token and
                            // fee.
                            payButton.setVisibility(View.VISIBLE);
                            progressHud.dismiss();
                            // Returning skips the error toast below. A failed read and a missing
                            // document both fall through to it.
                            return;
                        }
                    }
                    progressHud.dismiss();
                    ToastHelper.error(getApplicationContext(), "Could not load payment details", Toast.LENGTH_LONG, true)
                            .show();
                }
            });


        } else {
            progressHud.dismiss();
        }


        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copied into fields at tap time. The tasks later read the EditTexts again, not
                // these copies, when they build the Firestore record.
                amount = getAmountTil(tap2paypdtnActivityKeNew3.this).getText().toString();
                phone = getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString();
                pendingNote = "";
                hideKeyboard(tap2paypdtnActivityKeNew3.this);
                boolean cancel = false;
                View focusView = null;
                // Every check runs before acting, so all errors show at once. Each failing field
                // overwrites focusView, so the last failing field (phone over amount) gets focus.
                if (TextUtils.isEmpty(amount)) {
                    getAmountTil(tap2paypdtnActivityKeNew3.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityKeNew3.this);
                    cancel = true;
                }

                // A chosen network needs no action; only the marker value cancels the tap.
                if (!provider.equalsIgnoreCase("null")) {

                } else {
                    ToastHelper.info(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG)
                            .show();
                    cancel = true;

                }

                // An empty phone also fails phonePattern below, so its "required" error is
                // replaced by the invalid-number message.
                if (TextUtils.isEmpty(phone)) {
                    getPhoneTil(tap2paypdtnActivityKeNew3.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityKeNew3.this);
                    cancel = true;

                }
                Matcher matcher011 = pattern011.matcher(getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());
                Matcher matcher070To079 = pattern070To079.matcher(getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());
                Matcher matcher074 = pattern074.matcher(getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());
                Matcher matcher075 = pattern075.matcher(getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());
                Matcher matcher076 = pattern076.matcher(getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());

                // This is the only pattern that decides validity. It forces a leading 0, which
                // makes the 254 rewrite below apply to every phone that gets through.
                if (phonePattern.matcher(getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString()).matches()) {

                } else {

                    getPhoneTil(tap2paypdtnActivityKeNew3.this).setError("Enter a valid Mobile money number");
                    focusView = getPhoneTil(tap2paypdtnActivityKeNew3.this);
                    cancel = true;
                }


                if (cancel) {
                    // only the network selection may have failed, which has no field to focus
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {

                    // request the payment from the selected mobile money provider
                    isConnected = connectionChecker.isConnected();
                    // With no connection only an alert is shown: no HUD, no task, and no new
                    // transactionRef.
                    if (!isConnected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {


                        // Only one of these two objects is filled, according to the provider. The
                        // unused one is never sent.
                        JSONObject body = new JSONObject();
                        JSONObject paybody = new JSONObject();
                        try {

                            // The position-1 network has its own body layout and endpoint. Every
                            // other network shares paybody.
                            if (provider.equalsIgnoreCase("mpesa_be")) {
                                body.put("amount", amount);

                                // local number to international format
                                if (phone.startsWith("0")) {
                                    // The regex (0) replaces the first 0, which is always the
                                    // leading one here: 0712345678 becomes 254712345678.
                                    phone = phone.replaceFirst("(0)", "254");

                                    body.put("partyId", phone);
                                }

                                body.put("payeeNote", "Examplepay");
                                body.put("payerMessage", "Examplepay");

                                // New reference for each attempt, so a retry is never matched
                                // against an earlier response.
                                UUID random = UUID.randomUUID();
                                transactionRef = String.valueOf(random);
                                body.put("ref_id", transactionRef);

                            } else {
                                UUID random = UUID.randomUUID();
                                transactionRef = String.valueOf(random);

                                // provider_id tells the shared endpoint which network to charge.
                                paybody.put("ref_id", transactionRef);
                                paybody.put("provider_id", provider);

                                if (phone.startsWith("0")) {
                                    phone = phone.replaceFirst("(0)", "254");
                                    paybody.put("partyId", phone);
                                }
                                paybody.put("currency", "KES");
                                paybody.put("amount", amount);
                                paybody.put("payerMessage", "Examplepay");
                            }


                        } catch (JSONException e) {
                            // A JSONException is only logged, and the request still goes out with
                            // whatever keys were already put.
                            e.printStackTrace();
                        }

                        // Replaces the fee-loading HUD reference. It stays up until the task's
                        // onPostExecute or onCancelled dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f).show();

                        // The routing here matches the one used when the body was built, so each
                        // task receives the object that was filled for it.
                        if (provider.equalsIgnoreCase("mpesa_be")) {
                            mpesaTask = new MpesaPaymentTask(body);
                            mpesaTask.execute((Void) null);
                        }else {
                            providerTask = new ProviderPaymentTask(paybody);
                            providerTask.execute((Void) null);
                        }



                    }


                }


            }
        });


    }


    /**
     * Posts the position-1 body to the "kecollect2" endpoint off the main thread. It reads the raw
     * response text on the UI thread by substring checks, without parsing JSON.
     */
    public class MpesaPaymentTask extends AsyncTask<Void, Void, String> {
        public JSONObject payload;

        public MpesaPaymentTask(JSONObject payload) {

            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {

            // Runs on a background thread. paymentToken is read from the activity at this moment.
            return apiClient.postRequest(payload, "kecollect2", paymentToken);
        }

        @Override
        public void onPostExecute(String status) {
            // Cleared first so the activity no longer holds a finished task.
            mpesaTask = null;


            // A response counts as this attempt's only if its lowercased text contains
            // transactionRef. It then needs "success" anywhere in the text to be treated as paid.
            if (status.toLowerCase().contains(transactionRef)) {
                if (status.toLowerCase().contains("success")) {
                    // Two identical long toasts are queued one after the other.
                    for (int i = 0; i < 2; i++) {
                        ToastHelper.success(getApplicationContext(), "Transaction Successful", Toast.LENGTH_LONG, true)
                                .show();
                    }

                    if (getFirebaseAuth(tap2paypdtnActivityKeNew3.this).getCurrentUser() != null) {

                        String user_id = getFirebaseAuth(tap2paypdtnActivityKeNew3.this).getCurrentUser().getUid();
                        // The request HUD is swapped for a processing HUD that covers the
                        // Firestore write.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD progressHud2 = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f).show();


                        // The record is keyed by user id, so set() overwrites any earlier record
                        // for the same user rather than adding a second one.
                        Map<String, Object> paid = new HashMap<>();
                        paid.put("user_id", user_id);
                        // Firestore fills this in with its own server time on write.
                        paid.put("donated_timestamp", FieldValue.serverTimestamp());
                        paid.put("status", "donated");
                        paid.put("transaction_type", "KES");
                        paid.put("transaction_id", transactionRef);
                        paid.put("txRef", "");
                        // Amount and phone are read again from the fields, so the stored phone
                        // keeps its local 0 form, e.g. 0712345678, not the 254 form that was sent.
                        paid.put("amount", getAmountTil(tap2paypdtnActivityKeNew3.this).getText().toString());
                        paid.put("charged_fee", "");
                        paid.put("phone_number", getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());

                        getFirestore(tap2paypdtnActivityKeNew3.this).collection("PaidUsers").document(user_id)
                                .set(paid).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // The tag, session flag and navigation happen only after the write
                                // succeeds. On failure the user stays here and can pay again under
                                // a new reference.
                                if (task.isSuccessful()) {
                                    JSONObject tags = new JSONObject();
                                    try {
                                        tags.put("registered", "true");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    OneSignal.sendTags(tags);

                                    ToastHelper.success(tap2paypdtnActivityKeNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true)
                                            .show();
                                    // Records locally that the fee is paid, before moving on.
                                    getSession(tap2paypdtnActivityKeNew3.this).markAsPaid();
                                    startActivity(new Intent(tap2paypdtnActivityKeNew3.this, MainActivity.class));
                                    // Removes this screen so back navigation does not return to
                                    // payment.
                                    finish();
                                } else {
                                    progressHud2.dismiss();
                                    String error = task.getException().getMessage();
                                    ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true)
                                            .show();

                                }

                                // Runs after either branch; on failure this is a second dismiss of
                                // the same HUD.
                                progressHud2.dismiss();
                            }
                        });


                    }


                } else {
                    // Reference found but no "success": the raw response text is shown as the
                    // error.
                    ToastHelper.error(getApplicationContext(), status, Toast.LENGTH_LONG, true)
                            .show();
                    if (progressHud != null) progressHud.dismiss();
                }




            }else if (status.toLowerCase().contains("incorrect")) {

                // Reached when the reference is absent but the text contains "incorrect". Like the
                // final else, it shows the raw response.
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), status, Toast.LENGTH_LONG, true)
                        .show();
            }else {

                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), status, Toast.LENGTH_LONG, true)
                        .show();
        }}

        @Override
        public void onCancelled() {
            // Also clears the task reference, matching the path through onPostExecute.
            mpesaTask = null;


            progressHud.dismiss();
        }
    }

    /**
     * Posts paybody to the shared provider endpoint. Unlike MpesaPaymentTask, it parses the
     * response as a JSON object and judges success from its fields.
     */
    public class ProviderPaymentTask extends AsyncTask<Void, Void, String> {
        public JSONObject payload;

        public ProviderPaymentTask(JSONObject payload) {

            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {

            // Same token and background-thread rules as the other task, with a different endpoint
            // name.
            return apiClient.postRequest(payload,"dusupay_kepdtn", paymentToken);
        }

        @Override
        public void onPostExecute(String status) {
            providerTask = null;


            // Same gate as the other task: only responses that contain this attempt's reference
            // are parsed.
            if (status.toLowerCase().contains(transactionRef)) {
                JSONObject providerResponse;
                try {
                    // All four keys must be present. A missing key or non-JSON text throws, and
                    // the catch below reports it.
                    providerResponse = new JSONObject(status);

                    String status_code = providerResponse.getString("status_code");

                    String message = providerResponse.getString("message");
                    String ref_id = providerResponse.getString("ref_id");
                    String response = providerResponse.getString("response");


                    // Both conditions ignore case, so
                    // {"status_code":"100","response":"SUCCESS",...} counts as success.
                    if (status_code.equalsIgnoreCase("100") && response.equalsIgnoreCase("success")) {

                        if (status.toLowerCase().contains("success")) {

                            // The server's own message is toasted twice instead of a fixed text.
                            for (int i = 0; i < 2; i++) {
                                ToastHelper.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true)
                                        .show();
                            }
                            if (getFirebaseAuth(tap2paypdtnActivityKeNew3.this).getCurrentUser() != null) {

                                String user_id = getFirebaseAuth(tap2paypdtnActivityKeNew3.this).getCurrentUser().getUid();
                                if (progressHud != null) progressHud.dismiss();
                                final KProgressHUD progressHud2 = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f).show();


                                // Same record and overwrite-by-user-id rule as in
                                // MpesaPaymentTask.
                                Map<String, Object> paid = new HashMap<>();
                                paid.put("user_id", user_id);
                                paid.put("donated_timestamp", FieldValue.serverTimestamp());
                                paid.put("status", "donated");
                                paid.put("transaction_type", "KES");
                                paid.put("transaction_id", transactionRef);
                                paid.put("txRef", "");
                                paid.put("amount", getAmountTil(tap2paypdtnActivityKeNew3.this).getText().toString());
                                paid.put("charged_fee", "");
                                paid.put("phone_number", getPhoneTil(tap2paypdtnActivityKeNew3.this).getText().toString());

                                getFirestore(tap2paypdtnActivityKeNew3.this).collection("PaidUsers").document(user_id)
                                        .set(paid).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // Same follow-up as the other task: tag, mark paid, open
                                        // MainActivity and finish, only after a successful write.
                                        if (task.isSuccessful()) {
                                            JSONObject tags = new JSONObject();
                                            try {
                                                tags.put("registered", "true");

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            OneSignal.sendTags(tags);

                                            ToastHelper.success(tap2paypdtnActivityKeNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true)
                                                    .show();
                                            getSession(tap2paypdtnActivityKeNew3.this).markAsPaid();
                                            startActivity(new Intent(tap2paypdtnActivityKeNew3.this, MainActivity.class));
                                            finish();
                                        } else {
                                            progressHud2.dismiss();
                                            String error = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true)
                                                    .show();

                                        }

                                        progressHud2.dismiss();
                                    }
                                });


                            }


                        } else {
                            // The fixed code S909 stands for this branch in place of the server
                            // text.
                            ToastHelper.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true)
                                    .show();

                            if (progressHud != null) progressHud.dismiss();
                        }
                    } else {

                        // A non-success reply is shown, three times, only when its ref_id equals
                        // transactionRef, ignoring case.
                        if (ref_id.equalsIgnoreCase("" + transactionRef)) {

                            for (int i = 0; i < 3; i++) {
                                ToastHelper.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true)
                                        .show();
                            }
                            if (progressHud != null) progressHud.dismiss();
                        }

                    }

                } catch (JSONException e) {
                    // Parse failures dismiss the HUD and show a fixed message, not the raw text.
                    e.printStackTrace();
                    if (progressHud != null) progressHud.dismiss();
                    ToastHelper.error(getApplicationContext(), "Payment response could not be read", Toast.LENGTH_LONG, true)
                            .show();
                }


            } else if (status.toLowerCase().contains("incorrect")) {

                // Fixed codes separate the two fallbacks: A909 when the text contains "incorrect",
                // X909 for anything else without the reference.
                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true)
                        .show();
            } else {

                if (progressHud != null) progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true)
                        .show();
            }
        }

        @Override
        public void onCancelled() {
            // Mirrors onPostExecute's clearing of the task reference.
            providerTask = null;


            progressHud.dismiss();
        }
    }




    @Override
    public void onDestroy() {
        // Dismissing a HUD that is still showing keeps its dialog window from outliving the
        // activity. Nulling the field lets the tasks' null checks skip dismissal after destroy.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    /**
     * These static accessors hand the private views and services to the inner task classes and the
     * anonymous listeners.
     */
    public static EditText getPhoneTil(tap2paypdtnActivityKeNew3 activity) {
        return activity.phoneTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityKeNew3 activity) {
        return activity.phone_verification;
    }


    public static EditText getAmountTil(tap2paypdtnActivityKeNew3 activity) {
        return activity.amountTil;
    }


    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityKeNew3 activity) {
        return activity.firebaseAuth;
    }

    public static SessionManager getSession(tap2paypdtnActivityKeNew3 activity) {
        return activity.session;
    }

    public static FirebaseFirestore getFirestore(tap2paypdtnActivityKeNew3 activity) {
        return activity.firebaseFirestore;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow just closes this screen and does not return a result.
        if (id == android.R.id.home) {

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the soft keyboard using the focused view's window token. With nothing focused there
     * is no token, so it does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }


}
