/*
 * Takes a one-time Kenyan registration fee by M-Pesa and, once a backend confirms it, records the
 * user as paid. onCreate loads payment constants (keys, currency, email, fee) from the Firestore
 * document payments/constants into fields and prefills the amount. The save button's listener
 * validates the phone number, builds a Flutterwave RaveNonUIManager with a fresh UUID txRef and
 * charges through MpesaPaymentManager. Both the onSuccessful and onError callbacks send that txRef
 * and the currency to a verification endpoint through VerifyPaymentTask, and only its response
 * decides whether a PaidUsers document is written and the session marked paid. The charge reads
 * currency, email and keys from the fields the constants load sets, so it uses whatever they hold
 * when the button is pressed.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

/**
 * Collects the one-time Kenyan registration fee through M-Pesa and records the payment.
 */
public class tap2paypdtnActivityKe
        extends AppCompatActivity
        implements MpesaPaymentCallback

{

    /**
     * Replaced over the screen's life: first the "Checking Cost" spinner, then a new one for each
     * charge. The callbacks and VerifyPaymentTask share it, and onDestroy sets it to null.
     */
    public KProgressHUD progressHud;

    private static final String TAG = "tap2paypdtnActivityKe";
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public Button saveButton;
    private EditText voucherTil, amountTil, phoneTil;
    public Spinner networkSpinner;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    private String mtn_username, mToken;
    private SessionManager session;
    private StorageReference storageReference;
    /**
     * The first group (paymentId, paymentToken, countryCode, currency, encryptionKey, publicKey,
     * email, registrationFee) comes from payments/constants. amount, chargedFee and txRef are
     * reset on every save press.
     */
    public String countryCode, currency, paymentId, paymentToken, email, publicKey, encryptionKey, txRef, registrationFee, amount, chargedFee;
    public Map<String, String> params = new HashMap<>();
    public Map<String, String> extraData = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();
    public Boolean internetConnected = false;
    public InternetConnectionHelper networkChecker;
    public ApiRequestProcessor api;
    public Calendar calendar = Calendar.getInstance();
    public com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager paymentManager;
    private TextView phone_verification;


    public String phoneNumber;
    public Pattern kenyanPhonePatternA = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * The save listener accepts a number matching this landline pattern or patterns B to E. Each
     * is anchored with ^ and $ and spans exactly ten digits; for example, 0111234567 matches here.
     */
    public Pattern kenyanLandlinePattern = Pattern.compile("^011\\d{7}$");
    /**
     * 0712345678 matches: "07", then 1 from [0129], then the seven digits 2345678. 0731234567
     * fails, because 3 is not in the class.
     */
    public Pattern kenyanPhonePatternB = Pattern.compile("^07[0129]\\d{7}$");
    /**
     * 0741234567 matches: "074", then 1 from the class, then six digits. 0744234567 fails, because
     * 4 is excluded.
     */
    public Pattern kenyanPhonePatternC = Pattern.compile("^074[0123568]\\d{6}$");
    /**
     * Same shape as C: "075" plus one of 7, 8 or 9, plus six digits, e.g. 0758123456.
     */
    public Pattern kenyanPhonePatternD = Pattern.compile("^075[789]\\d{6}$");
    public Pattern kenyanPhonePatternE = Pattern.compile("^076[89]\\d{6}$");
    /**
     * Holds the verification in flight. onPostExecute and onCancelled set it back to null.
     */
    public VerifyPaymentTask verifyTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_ke);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        networkChecker = new InternetConnectionHelper(this);
        api = new ApiRequestProcessor(this);
        // Startup reading only. The save listener checks connectivity again before charging.
        internetConnected = networkChecker.isConnected();
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        new InternetConnectionHelper(this)
                .showNoConnectionDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        saveButton = (Button) findViewById(R.id.btnSave);
        voucherTil = (EditText) findViewById(R.id.rave_Voucher);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(spinnerAdapter);
        // Selection is fixed at position 1 and the spinner is disabled. The save listener
        // therefore sees position 1 and takes the charge branch, unless the selection is changed
        // elsewhere.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both positions hide the voucher field, so it never appears for either network
                // choice.
                if (position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ToastHelper.warning(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        actionBar.setDisplayShowCustomEnabled(true);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat smpl = new SimpleDateFormat("yyyy-MM-dd");
        String today = smpl.format(calendar.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Constants are fetched only for a signed-in user. Otherwise the spinner is dismissed at
        // once and the save button keeps its layout visibility.
        if (firebaseAuth.getCurrentUser() != null) {
            final String user_id = firebaseAuth.getCurrentUser().getUid();
            DocumentReference docRef = firebaseFirestore.collection("payments").document("constants");
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // String.valueOf turns a missing key into the text "null" rather than
                            // a Java null. An absent ke_reg_fee would therefore put "null" in the
                            // amount field.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            countryCode = String.valueOf(document.getData().get("ke_country_code"));
                            currency = String.valueOf(document.getData().get("ke_currency"));
                            encryptionKey = String.valueOf(document.getData().get("ekey"));
                            publicKey = String.valueOf(document.getData().get("pkey"));
                            email = String.valueOf(document.getData().get("email"));
                            registrationFee = String.valueOf(document.getData().get("ke_reg_fee"));
                            // The fee label and the amount field both show registrationFee. The
                            // button is made visible only on this path, where the read succeeded
                            // and the document exists.
                            getPhoneVerification(tap2paypdtnActivityKe.this).setText("Service Charge + \n One time payment of KES " + registrationFee);
                            getAmountTil(tap2paypdtnActivityKe.this).setText(registrationFee);
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs whether the read failed, the document was absent or the fields were
                    // loaded, so the cost-check spinner is always closed once the query completes.
                    progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read fresh on each press. The amount is whatever the field holds
                // then, normally the prefilled fee.
                amount = getAmountTil(tap2paypdtnActivityKe.this).getText().toString();
                phoneNumber = getPhoneTil(tap2paypdtnActivityKe.this).getText().toString();
                chargedFee = "";
                boolean cancel = false;
                View focusView = null;
                // Matchers run on the raw field text with no trimming or reformatting. "0712
                // 345678" or "+254712345678" is rejected.
                Matcher landlineMatcher = kenyanLandlinePattern.matcher(getPhoneTil(tap2paypdtnActivityKe.this).getText().toString());
                Matcher phoneMatcherB = kenyanPhonePatternB.matcher(getPhoneTil(tap2paypdtnActivityKe.this).getText().toString());
                Matcher phoneMatcherC = kenyanPhonePatternC.matcher(getPhoneTil(tap2paypdtnActivityKe.this).getText().toString());
                Matcher phoneMatcherD = kenyanPhonePatternD.matcher(getPhoneTil(tap2paypdtnActivityKe.this).getText().toString());
                Matcher phoneMatcherE = kenyanPhonePatternE.matcher(getPhoneTil(tap2paypdtnActivityKe.this).getText().toString());
                // Checks run in order (network, amount, empty phone, phone pattern), and each
                // failure overwrites focusView. Focus lands on the last failing field.
                if(networkSpinner.getSelectedItemPosition() == 0){
                    ToastHelper.warning(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = getAmountTil(tap2paypdtnActivityKe.this);
                    cancel = true;
                }
                if (TextUtils.isEmpty(amount) ) {
                    getAmountTil(tap2paypdtnActivityKe.this).setError(getString(R.string.error_field_required));
                    focusView = getAmountTil(tap2paypdtnActivityKe.this);
                    cancel = true;
                }
                // An empty phone also fails the pattern check below. Its "required" error is then
                // replaced by "Enter a valid Mpesa number".
                if (TextUtils.isEmpty(phoneNumber) ) {
                    getPhoneTil(tap2paypdtnActivityKe.this).setError(getString(R.string.error_field_required));
                    focusView = getPhoneTil(tap2paypdtnActivityKe.this);
                    cancel = true;
                }

                if (!(landlineMatcher.matches() || phoneMatcherB.matches() || phoneMatcherC.matches() || phoneMatcherD.matches() || phoneMatcherE.matches() )) {
                    getPhoneTil(tap2paypdtnActivityKe.this).setError("Enter a valid Mpesa number");
                    focusView = getPhoneTil(tap2paypdtnActivityKe.this);
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner and start the M-Pesa charge.
                    internetConnected = networkChecker.isConnected();
                    // Uses the connectivity result taken at press time, not the onCreate reading.
                    // Without a connection, no HUD is shown and only an alert appears.
                    if (internetConnected) {
                        progressHud = KProgressHUD.create(tap2paypdtnActivityKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // A new reference for every attempt. UUID.toString() yields lowercase hex,
                        // which onPostExecute relies on when it searches the lowercased response
                        // for txRef.
                        txRef = UUID.randomUUID().toString();
                        // Amount, currency, email, public key and encryption key come from the
                        // fields above. Double.parseDouble needs the amount text to be a plain
                        // number.
                        com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager raveNonUIManager = new com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Example")
                                .setlName("Payments Inc")
                                .setNarration("ExamplePay")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();
                        // This activity is passed as the MpesaPaymentCallback, so results arrive
                        // at onSuccessful, onError and showProgressIndicator below.
                        paymentManager = new com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager(raveNonUIManager, tap2paypdtnActivityKe.this);

                        // The charge starts only for spinner position 1. For any other position
                        // the HUD shown above stays up without a payment.
                        if(networkSpinner.getSelectedItemPosition() == 1){paymentManager.charge();}

                    } else {
                        api.showAlert("Internet Connection", "Internet is Required!");
                    }

                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Closes a HUD still on screen together with the activity. Setting it to null lets
        // VerifyPaymentTask's null checks skip it if verification finishes later.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public void onError(String message, @Nullable String flwRef) {
        // An error from the payment manager does not end the flow. The same txRef is still sent
        // for verification, and the server response decides the outcome.
        Log.d("ERROR MESSAGE", message);
        JSONObject s2jsTxRef = new JSONObject();
        try {
            // If a put throws, the task still runs with whatever keys were added before the
            // failure.
            s2jsTxRef.put("txRef", txRef);
            s2jsTxRef.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(s2jsTxRef);
        verifyTask.execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            tap2paypdtnActivityKe.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSuccessful(String flwRef) {
        Log.d("VERIFICATION MESSAGE", flwRef);
        JSONObject s2jsTxRef = new JSONObject();
        try {
            s2jsTxRef.put("txRef", txRef);
            s2jsTxRef.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(s2jsTxRef);
        verifyTask.execute((Void) null);
    }

    @Override
    public void showProgressIndicator(boolean active) {
        // Only logs. The payment-time spinner is the HUD created in the save listener.
        Log.d("SHOW MESSAGE", "showing ");
    }

    /**
     * Posts the txRef and currency off the main thread. onPostExecute, on the main thread, then
     * sorts the raw response text by substring matches.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        public JSONObject payload;

        public VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public String doInBackground(Void... params) {
            // Sends the payload to example_pay/ke_verify using paymentToken from
            // payments/constants. The raw response string is handed to onPostExecute unchanged.
            String response = api.postRequest(payload, "example_pay/ke_verify", paymentToken);
            return response;
        }

        @Override
        public void onPostExecute(final String success) {
            verifyTask = null;
            Log.d("PASSX", success);
            // Outcome by content: txRef and "success" both present means the fee is recorded.
            // txRef alone shows a failure warning. "incorrect", or anything else, shows the raw
            // response. For example, a reply echoing the txRef with a failed status lands in the
            // warning branch.
            if (success.toLowerCase().contains(txRef)) {
                if (success.toLowerCase().contains("success")) {
                    ToastHelper.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    // With no signed-in user, the success toast appears but nothing is recorded,
                    // and the payment HUD stays as it is.
                    if (getFirebaseAuth(tap2paypdtnActivityKe.this).getCurrentUser() != null) {
                        final String user_id = getFirebaseAuth(tap2paypdtnActivityKe.this).getCurrentUser().getUid();
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD registrationHUD = KProgressHUD.create(tap2paypdtnActivityKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Registration loading ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // set() replaces the whole PaidUsers/{uid} document, so a later payment by
                        // the same user overwrites this one. The transaction reference goes into
                        // transaction_id, while the txRef and charged_fee fields are stored empty.
                        Map<String, Object> makePaymentForm = new HashMap<>();
                        makePaymentForm.put("user_id", user_id);
                        makePaymentForm.put("donated_timestamp", FieldValue.serverTimestamp());
                        makePaymentForm.put("status", "donated");
                        makePaymentForm.put("transaction_type", "KES");
                        makePaymentForm.put("transaction_id", txRef);
                        makePaymentForm.put("txRef", "");
                        // Amount and phone are read again from the fields at write time, not from
                        // the values captured on the button press.
                        makePaymentForm.put("amount", getAmountTil(tap2paypdtnActivityKe.this).getText().toString());
                        makePaymentForm.put("charged_fee", "");
                        makePaymentForm.put("phone_number", getPhoneTil(tap2paypdtnActivityKe.this).getText().toString());
                        getFirebaseFirestore(tap2paypdtnActivityKe.this)
                                .collection("PaidUsers")
                                .document(user_id)
                                .set(makePaymentForm)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // On a successful write, the steps run in order: the
                                        // "registered" push tag, the confirmation toast, markPaid,
                                        // then MainActivity starts and this screen finishes. The
                                        // session flag is therefore set before MainActivity
                                        // launches.
                                        if (task.isSuccessful()) {
                                            JSONObject json = new JSONObject();
                                            try {
                                                json.put("registered", "true");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            OneSignal.sendTags(json);
                                            ToastHelper.confirmation(tap2paypdtnActivityKe.this, "Registration Fee received; You can register now!", Toast.LENGTH_LONG , true).show();
                                            getSession(tap2paypdtnActivityKe.this).markPaid();
                                            Intent main = new Intent(tap2paypdtnActivityKe.this, MainActivity.class);
                                            startActivity(main);

                                            finish();
                                        } else {
                                            registrationHUD.dismiss();
                                            String error_message = task.getException().getMessage();
                                            ToastHelper.error(getApplicationContext(), "Error: " + error_message, Toast.LENGTH_LONG , true).show();
                                        }
                                        // Reached after either branch, so the registration HUD is
                                        // also closed after finish() is called on the success
                                        // path.
                                        registrationHUD.dismiss();
                                    }
                                });
                    }

                } else {
                    // The response names this txRef but lacks "success", so the payment was found
                    // and not completed. Only the HUD is cleared, and the user may press save
                    // again with a new txRef.
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    ToastHelper.warning(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG).show();
                }
            } else if (success.toLowerCase().contains("incorrect")) {
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
                // Shows the server's own text in full when it reports something "incorrect", for
                // example a rejected request.
                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG).show();

            }else{
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            // Does the same cleanup as onPostExecute (clears the task field and closes any HUD)
            // but shows no message.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    }

    /**
     * These static accessors let the anonymous listeners and the inner task reach the outer
     * activity's private fields through an explicit instance. Each returns the field as it stands,
     * which is null before onCreate assigns it.
     */
    public static EditText getVoucherTil(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.voucherTil;
    }

    public static TextView getPhoneVerification(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.phone_verification;
    }

    public static EditText getAmountTil(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.amountTil;
    }

    public static EditText getPhoneTil(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.phoneTil;
    }

    public static FirebaseAuth getFirebaseAuth(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.firebaseAuth;
    }

    public static SessionManager getSession(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.session;
    }

    public static FirebaseFirestore getFirebaseFirestore(tap2paypdtnActivityKe tap2paypdtnActivityKe) {
        return tap2paypdtnActivityKe.firebaseFirestore;
    }
}
