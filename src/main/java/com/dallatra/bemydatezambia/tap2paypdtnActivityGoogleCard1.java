/*
 * Sells a one-time registration through Google Play in-app billing and records the payment in
 * Firestore. onCreate loads the fee from the payments/constants document and displays it. It also
 * builds a BillingClient whose purchase listener feeds onPurchasesUpdated. Pressing save checks
 * the form and, with the network spinner at index 2, reconnects billing and queries the product. A
 * completed purchase is then acknowledged, consumed and written to PaidUsers under the user's uid,
 * after which the session is marked paid and MainActivity opens. The steps share state through
 * fields, and productId must be set before a product query runs.
 */
package com.dallatra.bemydatezambia;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

/**
 * Every billing and Firestore step finishes in its own callback, so the values one step needs from
 * an earlier one are kept in fields rather than passed along.
 */
public class tap2paypdtnActivityGoogleCard1  extends AppCompatActivity {
        private static final String TAG = "tap2paypdtnActivityGoogleCard1";
        public ProgressBar progressBar;
        private StorageReference storageReference;
        private EditText amountTil;
        private EditText phoneTil;
        public Spinner networkSpinner;
        public boolean billingReady;
        public Button saveButton,closeButton;
        public ScrollView scrollView;

    /**
     * Holds the text of gcard_reg_fee from the constants document. String.valueOf turns a missing
     * field into the text "null" and a stored number 10 into "10".
     */
    public String regFee;
        public String amount;
        /**
         * productId is set to "reg_onetime" both when the constants load and when the first
         * billing connection succeeds. queryProductDetails and handlePurchaseUpdate depend on it
         * being set by then.
         */
        public String txRef,productId;
        public Boolean connected=false;
        public InternetConnectionHelper networkChecker;
        public String phoneNumber;
        public String playConsoleLicense;
        /**
         * Counters for retryBillingConnection, which resets both to 1 and 3 on every call, so
         * values from an earlier call never carry over.
         */
        public int retryCount,maxRetries;
        private FirebaseAuth firebaseAuth;
        public KProgressHUD progressHud;
        private EditText voucherTil;
        private FirebaseFirestore firebaseFirestore;
        /**
         * A fresh random UUID is generated on each save press that passes validation while online.
         * It is stored with the payment record.
         */
        public String transactionId;
        private SessionManager session;
        private TextView phone_verification;
        private String mToken,mtn_username;
        private BillingClient billingClient;
        public ApiRequestProcessor dialogHelper;
        public Map<String, String> paymentData = new HashMap<>();

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_requesttopay_google_card);
            final Calendar c = Calendar.getInstance();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date1 = sdf.format(c.getTime());
            // Keeps the soft keyboard hidden when the screen opens, even though the form has text
            // fields.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            progressBar = findViewById(R.id.progressBid1);
            scrollView = findViewById(R.id.scrollViewbid);

            final Toolbar toolbar = findViewById(R.id.toolbar2);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            TextView tvToolbar = toolbar.findViewById(R.id.toolbar_title);
            networkChecker = new InternetConnectionHelper(this);
            dialogHelper = new ApiRequestProcessor(this);
            connected = networkChecker.isConnected();

            // The HUD blocks the screen until the fee lookup below finishes. Each branch of that
            // lookup, and the signed-out branch, dismisses it.
            progressHud = KProgressHUD.create(tap2paypdtnActivityGoogleCard1.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Checking Cost ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            new InternetConnectionHelper(tap2paypdtnActivityGoogleCard1.this).showNoConnectionDialog();
            firebaseAuth = FirebaseAuth.getInstance();
            firebaseFirestore = FirebaseFirestore.getInstance();
            session = new SessionManager(getApplicationContext());

            saveButton = findViewById(R.id.btnSave);
            closeButton = findViewById(R.id.btnClose);
            voucherTil = findViewById(R.id.rave_Voucher);
            amountTil = findViewById(R.id.rave_amountTil);
            phone_verification = findViewById(R.id.phone_verification);
            phoneTil = findViewById(R.id.rave_phoneTil);
            networkSpinner = findViewById(R.id.rave_networkSpinner);

            // The network list comes from a string-array resource. Index 2 is the entry that leads
            // to Play billing in the save handler.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            networkSpinner.setAdapter(adapter);
            // The selection is fixed at 2 and the spinner is disabled, so the user cannot reach
            // the index-0 check in the save handler or any other branch.
            networkSpinner.setSelection(2);
            networkSpinner.setEnabled(false);
            networkSpinner.setClickable(false);
            // Each of indices 0, 1 and 2 hides the voucher field, so it stays hidden whatever is
            // selected.
            networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if( pos == 0){
                        voucherTil.setVisibility(View.GONE);
                    }
                    if( pos == 1){
                        voucherTil.setVisibility(View.GONE);
                    }
                    if( pos == 2){
                        voucherTil.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    ToastHelper.info(getApplicationContext(),"Nothing",Toast.LENGTH_SHORT).show();
                }
            });
            actionBar.setDisplayShowCustomEnabled(true);

            firebaseAuth = FirebaseAuth.getInstance();
            firebaseFirestore = FirebaseFirestore.getInstance();
            // The fee is read only for a signed-in user. Signed out, the HUD is dismissed and the
            // save button keeps its layout visibility, unless the billing connection later changes
            // it.
            if (firebaseAuth.getCurrentUser() != null) {
                final String uid2 =  firebaseAuth.getCurrentUser().getUid();

                firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // Make sure the task was successful
                        if (task.isSuccessful()) {
                            DocumentSnapshot documentSnapshot = task.getResult();
                            // Only an existing document shows the fee and the save button. A
                            // failed task or a missing document falls through to the error toast
                            // below.
                            if(documentSnapshot.exists()){
                                playConsoleLicense = String.valueOf(documentSnapshot.getData().get("play_console_license"));
                                regFee = String.valueOf(documentSnapshot.getData().get("gcard_reg_fee"));
                                // For example, a stored fee of 10 shows "One time payment of USD
                                // 10" and puts "10" in the amount field. recordPayment later saves
                                // that field's text as the amount.
                                phone_verification.setText("One time payment of USD "+regFee);
                                amountTil.setText(regFee);
                                productId="reg_onetime";
                                progressHud.dismiss();
                                saveButton.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        progressHud.dismiss();
                        ToastHelper.error(getApplicationContext(), "Could not load payment details", Toast.LENGTH_LONG, true).show();
                    }
                });
            } else {
                progressHud.dismiss();
                ToastHelper.error(getApplicationContext(), "Please sign in to continue", Toast.LENGTH_LONG, true).show();
            }

            // Pending purchases are enabled, and every purchase result from the Play dialog is
            // routed to onPurchasesUpdated. This is the only entry point for completed payments.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases)).build();

            // The first connection only decides whether the save button is shown and sets
            // productId. It does not query products.
            connectBilling();

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation is only a non-empty amount and a spinner index other than 0. The
                    // phone field is read but not checked.
                    amount = amountTil.getText().toString();

                    phoneNumber = phoneTil.getText().toString();
                    txRef = "";
                    boolean cancel = false;
                    View focusView = null;

                    if (networkSpinner.getSelectedItemPosition() == 0) {
                        ToastHelper.info(getApplicationContext(),"Select a network",Toast.LENGTH_LONG).show();
                        cancel = true;
                        focusView = amountTil;
                    }
                    // When both checks fail, the amount field wins the focus because it is
                    // assigned last.
                    if (TextUtils.isEmpty(amount)) {
                        amountTil.setError(getString(R.string.error_field_required));
                        focusView = amountTil;
                        cancel = true;
                    }

                    if (cancel) {
                        // There was an error; focus the form field with the error.
                        focusView.requestFocus();
                    } else {
                        connected = networkChecker.isConnected();
                        // Offline, only an alert is shown and no billing call is made, so the user
                        // must press save again once connected.
                        if(connected==false){
                            dialogHelper.showAlert("Internet Connection","Internet is Required!");
                        }else{
                            transactionId = UUID.randomUUID().toString();
                            networkSpinner.getSelectedItemPosition();
                            // Only index 2 starts the Play purchase. Any other index that passes
                            // validation ends here after generating a transaction id.
                            if (networkSpinner.getSelectedItemPosition() == 2){
                                connectAndQueryProducts();
                            }
                        }
                    }
                }
            });
        }

    @Override
    public void onDestroy() {
        // The HUD is dismissed before the window goes away, and the field is nulled so that
        // recordPayment's null check skips it afterwards.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
            // Ending the connection releases the Play billing service binding held by this
            // activity.
            if (billingClient != null) {
                billingClient.endConnection();
            }
        }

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


        /**
         * Sets up billing when the screen opens. Success shows the save button and sets productId,
         * while a setup error or a later disconnect hides the button. Neither case retries.
         */
        public final void connectBilling() {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e("err", String.valueOf(billingResult.getResponseCode()));
                        Log.e("err", "baglamtı başarılı");
                        saveButton.setVisibility(View.VISIBLE);
                        productId="reg_onetime";
                    }else {
                        saveButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    saveButton.setVisibility(View.GONE);
                }
            });
        }
        /**
         * Called from the save button. The client connects again and, on success, queries the
         * product, which leads on to the purchase dialog.
         */
        public final void connectAndQueryProducts() {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e("err", String.valueOf(billingResult.getResponseCode()));
                        Log.e("err", "baglamtı başarılı");
                        saveButton.setVisibility(View.VISIBLE);
                        queryProductDetails();
                    }else {
                        saveButton.setVisibility(View.GONE);
                        retryBillingConnection();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    saveButton.setVisibility(View.GONE);
                    retryBillingConnection();
                }
            });
        }

        /**
         * Turns a billing response code into a readable message and only logs it; nothing is shown
         * to the user. SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE share one message, and every
         * code not listed, including OK, gets the unknown-error text.
         */
        public final void logBillingError(int errorCode) {
            String errorMessage;
            switch (errorCode) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    errorMessage = "Billing service has been disconnected. Please try again later.";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    errorMessage = "The purchase has been canceled.";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    errorMessage = "This feature is not supported on your device.";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    errorMessage = "Billing service timed out. Please try again later.";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    errorMessage = "This item is not available for purchase.";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    errorMessage = "An error occurred while processing the request. Please try again later.";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    errorMessage = "You already own this item.";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    errorMessage = "You do not own this item.";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    errorMessage = "Billing service is currently unavailable. Please try again later.";
                    break;
                default:
                    errorMessage = "An unknown error occurred.";
                    break;
            }
            Log.e("BillingError", errorMessage);
        }


        /**
         * Asks Play for the details of the single in-app product named by productId. The request
         * runs asynchronously, and the answer arrives in the listener below.
         */
        public void queryProductDetails() {
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build()
            );

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                    // Only a non-empty list leads to the purchase dialog, using its first entry.
                    // An empty list ends the flow without any message, whatever the billing result
                    // says.
                    if (!list.isEmpty()) {
                        launchBillingFlow(list.get(0));
                    }
                }
            });
        }

    //satin alim ekranini başlatir.
        public void launchBillingFlow(ProductDetails productDetails) {

            // The billing flow is built for exactly one product. Its outcome comes back through
            // the listener set on the client in onCreate, not through this call's return value.
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    /**
     * Each pass of the loop calls startConnection. retryCount advances only inside the setup
     * callback or when startConnection throws, and billingReady becomes true only in a callback
     * that reports OK. The loop runs while retryCount is at most maxRetries and billingReady is
     * false.
     */
    public void retryBillingConnection() {
        retryCount = 1;
        maxRetries = 3;
        billingReady = false;
        do {
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // Starting from 1 with a limit of 3, two failed callbacks move the count
                        // to 2 and then 3. The second one matches maxRetries and logs the error,
                        // and a third failure would push the count to 4 and end the loop.
                        retryCount++;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            billingReady = true;
                        } else {
                            if(retryCount == maxRetries) {
                                logBillingError(billingResult.getResponseCode());
                            }
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect starts the whole retry cycle over, resetting the counter
                        // and the flag.
                        retryBillingConnection();
                    }
                });
            } catch (Exception e) {
                retryCount++;
            }
        } while (retryCount <= maxRetries && billingReady == false);

        // If the loop ends with billingReady still false, a disconnection message is logged no
        // matter which code the callbacks returned.
        if (billingReady == false) {
            logBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List list) {
            // A non-OK result, including a cancelled purchase, or a null list only writes a debug
            // log. Each purchase in an OK result is sent on to be acknowledged.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Object purchase : list) {
                    ((Purchase) purchase).getOrderId();
                    Log.d("TAG", "Response is OK");
                    acknowledgePurchase((Purchase) purchase);
                }
            } else {
                Log.d("TAG", "Response NOT OK");
            }
        }
        public void acknowledgePurchase(Purchase purchase) {
            // Only unacknowledged purchases continue. For one that is already acknowledged, no
            // acknowledgement, consumption or payment record follows from this path.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The acknowledgement result comes back asynchronously and is passed, together
                // with the purchase, to handlePurchaseUpdate.
                billingClient.acknowledgePurchase(params, billingResult -> handlePurchaseUpdate(purchase, billingResult));
            }
        }
        private void handlePurchaseUpdate(Purchase purchase, BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Matching is case-insensitive against productId. recordPayment runs once for each
                // matching product id in the purchase, and purchases for other products are
                // ignored.
                for (String product : purchase.getProducts()) {
                    if (product.equalsIgnoreCase(productId)) {
                        Log.d("TAG", "Purchase is successful");
                        recordPayment(purchase);
                    }
                }
            } else {
                // A failed acknowledgement is only logged through logBillingError, and no payment
                // is recorded.
                logBillingError(billingResult.getResponseCode());
            }
        }

        public void recordPayment(Purchase purchase) {
            // Consuming the purchase token lets the same in-app product be bought again. The
            // Firestore record is written from the consume callback, after Play has answered.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    // The worker thread only posts back to the main thread, so the Firebase calls,
                    // the HUD and the toasts all run on the UI thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Without a signed-in user, nothing is written and the
                                    // purchase has still been consumed.
                                    if (firebaseAuth.getCurrentUser() != null) {

                                        final String current_uid = firebaseAuth.getCurrentUser().getUid();

                                        // Any HUD left in the field is dismissed first. A new
                                        // local HUD with the same name then covers the Firestore
                                        // write and is dismissed on both outcomes.
                                        if (progressHud != null) progressHud.dismiss();
                                        final KProgressHUD progressHud = KProgressHUD.create(tap2paypdtnActivityGoogleCard1.this)
                                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                                .setLabel("Registration loading ... ")
                                                .setCancellable(false)
                                                .setAnimationSpeed(1)
                                                .setDimAmount(0.5f)
                                                .show();


                                        // This local map shadows the paymentData field. Its values
                                        // come from the form: the amount is the loaded fee text,
                                        // txRef and charged_fee are empty strings, and the
                                        // timestamp is filled in by the server.
                                        Map<String, Object> paymentData = new HashMap<>();
                                        paymentData.put("user_id", current_uid);
                                        paymentData.put("donated_timestamp", FieldValue.serverTimestamp());
                                        paymentData.put("status", "donated");
                                        paymentData.put("transaction_type", "USD");
                                        paymentData.put("transaction_id", transactionId);
                                        paymentData.put("txRef", "");
                                        paymentData.put("amount", amountTil.getText().toString());
                                        paymentData.put("charged_fee", "");
                                        paymentData.put("phone_number", phoneTil.getText().toString());

                                        // set() replaces the whole document keyed by the user's
                                        // uid, so a repeat payment overwrites the earlier record
                                        // rather than adding a new one.
                                        firebaseFirestore.collection("PaidUsers").document(current_uid).set(paymentData)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()) {



                                                            JSONObject tags = new JSONObject();
                                                            try {
                                                                // JSONObject.put with a string key and value only
                                                                // throws for a null key, so the catch branch is not
                                                                // reached here.
                                                                tags.put("registered", "true");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // The "registered" tag is sent to OneSignal, the
                                                            // local session is marked paid, and MainActivity
                                                            // opens. This screen then finishes so it is not left
                                                            // on the back stack.
                                                            OneSignal.sendTags(tags);

                                                            ToastHelper.success(tap2paypdtnActivityGoogleCard1.this,
                                                                    "Registration Fee received; You can register now!", Toast.LENGTH_LONG, true).show();
                                                            session.markPaid();
                                                            startActivity(new Intent(tap2paypdtnActivityGoogleCard1.this,MainActivity.class));
                                                            finish();
                                                        }else {
                                                            // On failure the user sees the exception message and
                                                            // stays on this screen. The purchase has already
                                                            // been consumed at this point.
                                                            progressHud.dismiss();
                                                            String error = task.getException().getMessage();
                                                            ToastHelper.error(tap2paypdtnActivityGoogleCard1.this.getApplicationContext(),"Error: "+error,Toast.LENGTH_LONG, true).show();
                                                        }
                                                        progressHud.dismiss();
                                                    }
                                                });
                                    }
                                }
                            });
                        }};
                    thread.start();
                }
            };

            // Starts the consumption. Everything in the listener above runs only after Play
            // responds.
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
    }
