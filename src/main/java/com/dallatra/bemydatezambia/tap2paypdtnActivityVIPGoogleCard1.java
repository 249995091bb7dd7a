/*
 * Sells one-time VIP passes through Play Billing and records each sale in Firestore. onCreate
 * loads the plan fees from the payments/constants document, defaults to the day plan, and lets the
 * radio group change the plan id, the fee text and the four plan flags together. Pressing save
 * checks the form, makes a new transaction id and, only when spinner position 2 is selected,
 * connects billing, queries the chosen product and launches the purchase flow. A purchase that is
 * not yet acknowledged is acknowledged; if its product matches selectedPlan, it is then consumed
 * and written to VIPPaidSubscribers under the user's id, and the process restarts into
 * MainActivity. selectedPlan and the plan flags are shared state that these later callbacks read,
 * so the plan must be chosen before save is pressed.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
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

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the form views, the loaded fees, the chosen plan and a single BillingClient, which every
 * billing method on this screen reuses.
 */
public class tap2paypdtnActivityVIPGoogleCard1  extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPGoogleCard1";
    private EditText amountTil, phoneTil, voucherTil;
    private FirebaseAuth firebaseAuth;
    /**
     * After the fee load or any radio change, exactly one flag is true; all four are false before
     * that. The consume callback reads them to pick expiry_timestamp and days_left.
     */
    public Boolean dayPlanSelected = false, weekPlanSelected = false, fortnightPlanSelected = false, monthPlanSelected = false;
    public KProgressHUD subscribingHud;
    public KProgressHUD loadingHud;
    private RadioGroup radioGroup;
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth;
    public ProgressBar progressBar;
    /**
     * Used as the Play product id in the query and compared with the purchased product ids; set by
     * the fee load, the radio listener, and by initBillingConnection on a successful setup.
     */
    public String selectedPlan;
    public Button saveButton;
    public Button closeButton;
    public String dayFee;
    public String weekFee;
    public String fortnightFee;
    public String monthFee;
    public String weekSaving;
    public String fortnightSaving;
    public String monthSaving;
    public Map<String, String> paymentParams = new HashMap();
    /**
     * amountValue, phoneNumber and voucherCode are captured on each save click; transactionId is a
     * fresh UUID per payment attempt and is copied into the subscriber record.
     */
    public String amountValue, phoneNumber, voucherCode, transactionId;
    public ScrollView scrollView;
    public Spinner networkSpinner;
    public Boolean internetConnected = false;
    private TextView phone_verification;
    private SessionManager session;
    private FirebaseFirestore firebaseFirestore;
    public InternetConnectionHelper connectivityChecker;
    public ApiRequestProcessor apiRequestProcessor;
    /**
     * Filled from the play_console_license field of the constants document.
     */
    public String playConsoleLicense;
    private StorageReference storageReference;
    private String network_username;
    private String mToken;


    //setup billing
    private BillingClient billingClient;

    /**
     * Reset by every retryBillingConnection call and advanced from its setup callback or catch
     * block.
     */
    public int retryCount, maxRetries;
    /**
     * Becomes true only when a retry connection reports response code 0.
     */
    public boolean billingReady;


    //handles the acknowledged purchase for the selected plan
    private void handlePurchaseForPlan(Purchase mpurchase, BillingResult billingResult) {
        // Runs as the acknowledge callback; response code 0 is the billing library's OK. Any other
        // code is mapped to a log message by showBillingError.
        if (billingResult.getResponseCode() == 0) {
            String[] productId = mpurchase.getProducts().toArray(new String[0]);

            // Product ids are compared case-insensitively with the current selectedPlan, so a
            // purchase for a different product is acknowledged but neither consumed nor recorded;
            // each matching id triggers one consume call.
            for (String SKUProduct : productId) if (SKUProduct.equalsIgnoreCase(selectedPlan)) {
                Log.d("TAG", "Purchase is successful");

                // Handle the purchase for the selected plan
                consumeAndRecordPurchase(mpurchase);
            }
        } else {
            //check errors
            showBillingError(billingResult.getResponseCode());
        }
    }


    //payment response from Suscriber
    private void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Registered as the purchases listener when the BillingClient is built. A non-OK code or a
        // null list, for example after the user cancels the sheet, is only logged; every purchase
        // in an OK result goes to acknowledgePurchase.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                purchase.getOrderId();
                Log.d("TAG", "Response is OK");

                // User has purchased the product
                // Acknowledge the purchase
                acknowledgePurchase(purchase);
            }
        } else {
            // Purchase was not successful
            Log.d("TAG", "Response NOT OK");
        }
    }

    //user packge purchase sucessfully
    public void consumeAndRecordPurchase(Purchase purchase) {
        //consume the purchase, then record it from a background thread
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(
                purchase.getPurchaseToken()
        ).build();
        // Consuming the one-time product lets the same plan be bought again for a later pass. The
        // listener goes on to record the purchase once the consume response arrives.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            //the purchased product has been consumed
            @Override
            public void onConsumeResponse(@NonNull BillingResult consumeResult, @NonNull String s) {
                // The thread only posts a Runnable back to the UI thread, so the HUD, the text
                // fields and the Firestore call below all run on the main thread.
                Thread threadOne = new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A signed-in user is needed because the uid becomes both the
                                // document id and the user_id field; with no user, nothing is
                                // shown or written.
                                if (firebaseAuth.getCurrentUser() != null){
                                    String userID = firebaseAuth.getCurrentUser().getUid();
                                    //show dialog, update server, then restart the app
                                    loadingHud.dismiss();
                                    // Not cancellable, so the user waits until the write finishes;
                                    // it is dismissed on failure or just before the restart.
                                    subscribingHud = KProgressHUD.create(tap2paypdtnActivityVIPGoogleCard1.this)
                                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                            .setLabel("Subscribing to VIP, App will need to restart ... ")
                                            .setCancellable(false)
                                            .setAnimationSpeed(1)
                                            .setDimAmount(.5f)
                                            .show();
                                    // amount and phone_number are read from the text fields when
                                    // the consume response arrives, not from the values captured
                                    // on save; both timestamps are filled in by the Firestore
                                    // server.
                                    Map<String, Object> docData = new HashMap<>();
                                    docData.put("user_id", userID);
                                    docData.put("paid_timestamp", FieldValue.serverTimestamp());
                                    docData.put("transaction_type", "USD");
                                    docData.put("transaction_id", transactionId);
                                    docData.put("txRef", "");
                                    docData.put("amount", amountTil.getText().toString());
                                    docData.put("charged_fee", "");
                                    docData.put("phone_number", phoneTil.getText().toString());
                                    docData.put("status", "active");
                                    docData.put("diff_timestamp","");
                                    docData.put("last_login", FieldValue.serverTimestamp());
                                    // One block runs because only one flag is true; for example,
                                    // the week plan writes expiry_timestamp 2 and days_left 7, and
                                    // the month plan writes 1 and 30. If no flag is set, neither
                                    // field is written.
                                    if (monthPlanSelected) {
                                        docData.put("expiry_timestamp", 1);
                                        docData.put("days_left", 30 );
                                    }
                                    if (weekPlanSelected) {
                                        docData.put("expiry_timestamp", 2);
                                        docData.put("days_left", 7);
                                    }
                                    if (fortnightPlanSelected) {
                                        docData.put("expiry_timestamp", 3);
                                        docData.put("days_left", 14);
                                    }
                                    if (dayPlanSelected) {
                                        docData.put("expiry_timestamp", 4);
                                        docData.put("days_left", 1);
                                    }


                                    // set() without merge options replaces the user's whole
                                    // document, so a new purchase overwrites the previous
                                    // subscription record instead of extending it.
                                    firebaseFirestore.collection("VIPPaidSubscribers")
                                            .document(userID)
                                            .set(docData)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // On success, a toast is shown and the app restarts
                                                    // 6000 ms later.
                                                    if (task.isSuccessful()) {
                                                        ToastHelper.success(tap2paypdtnActivityVIPGoogleCard1.this, "VIP Subscription successfully, App is Updating Now ... ",1, true).show();

                                                        // restart the app
                                                        new Handler().postDelayed(
                                                                new Runnable() {
                                                                    public void run() {
                                                                        // subscribingHud can be null here if onDestroy has
                                                                        // already run, because onDestroy clears it.
                                                                        if (subscribingHud != null) subscribingHud.dismiss();
                                                                        Intent newIntent = new Intent(tap2paypdtnActivityVIPGoogleCard1.this, MainActivity.class);
                                                                        // ProcessPhoenix restarts the whole process and
                                                                        // opens MainActivity, so every screen starts again
                                                                        // with the new VIP record.
                                                                        ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPGoogleCard1.this, newIntent);
                                                                    }
                                                                },
                                                                6000);
                                                    } else {
                                                        //hide dialog and display error toast info
                                                        if (subscribingHud != null) subscribingHud.dismiss();
                                                        // By this point the purchase has already been
                                                        // consumed, so a failed write leaves the user with
                                                        // no record in this collection; the message comes
                                                        // from the task's exception.
                                                        String e = task.getException().getMessage();
                                                        ToastHelper.error(getApplicationContext(), "Error: " + e, 1,true).show();
                                                    }
                                                }
                                            });


                                }
                            }
                        });
                    }
                };
                threadOne.start();
            }
        });
    }

    //query product details
    public void queryVipProductDetails() {
        // Asks for a single in-app product whose id is the current selectedPlan, for example
        // vip_week after the week radio is picked.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(selectedPlan)
                        .setProductType("inapp")
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // The callback passes the first entry of the returned list straight to launchBillingFlow.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                        // Process the result to get product details
                        ProductDetails productDetails = productDetailsList.get(0);
                        launchBillingFlow(productDetails);
                    }
                }
        );
    }

    /**
     * Opens the Play purchase sheet over this activity. The outcome does not come back from this
     * method; it reaches onPurchasesUpdated through the listener set on the client.
     */
    public void launchBillingFlow(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
// Launch the billing flow
        billingClient.launchBillingFlow(this, billingFlowParams);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_google_card);
        // Keeps the soft keyboard hidden when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //bind the main layout views
        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        //set up the toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        final TextView mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);

        //Check connectivity to server and internet before requesting user data
        connectivityChecker = new InternetConnectionHelper(this);
        apiRequestProcessor = new ApiRequestProcessor(this);
        // A snapshot taken when the screen opens; the save handler checks connectivity again
        // before paying.
        internetConnected = connectivityChecker.isConnected();
        // Stays up until the fee query finishes; it is dismissed right away when no user is signed
        // in.
        loadingHud = KProgressHUD.create(tap2paypdtnActivityVIPGoogleCard1.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();
        InternetConnectionHelper connectionHelper = new InternetConnectionHelper(this);
        connectionHelper.showNoConnectionDialog();


        //initialise Firebase and the session
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        //bind controls to view elements
        saveButton = (Button) findViewById(R.id.btnSave);
        closeButton = (Button) findViewById(R.id.btnClose);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        //bind spinners to elements and data set from Resources/array
        networkSpinner = (Spinner) findViewById(R.id.rave_networkSpinner);
        // The network options come from a string-array resource and use the same item layout for
        // the closed spinner and its drop-down.
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);

        //set the value
        networkSpinner.setSelection(2);
        // Position 2 is preselected and the spinner is disabled, so the user cannot change it; the
        // save handler rejects position 0 and starts billing only at position 2.
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                // Every position hides the voucher field, so it never shows on this screen.
                if (pos == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (pos == 1) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (pos == 2) {
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Shows a short toast when the spinner reports that nothing is selected.
                ToastHelper.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radio);

        // Bind the plan radio buttons
        radioDay = (RadioButton) findViewById(R.id.radioDay);
        radioWeek = (RadioButton) findViewById(R.id.radioWeek);
        radioFortnight = (RadioButton) findViewById(R.id.radiofortnight);
        radioMonth = (RadioButton) findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);
        //Initialize Calendar value
        Calendar myCalender = Calendar.getInstance();
        //unique date format
        String myFormat = "yyyy-MM-dd";
        // set the date
        SimpleDateFormat mmyDateFormat = new SimpleDateFormat(myFormat);
        String formatteddatetime = mmyDateFormat.format(myCalender.getTime());
        //get current user id
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        String currentUserId;
        // Fees are loaded only for a signed-in user; otherwise the HUD is closed, the fees stay
        // null and the save button keeps its layout visibility until billing setup changes it.
        if( firebaseAuth.getCurrentUser() != null){
            currentUserId = firebaseAuth.getCurrentUser().getUid();
            //start query
            firebaseFirestore.collection("payments")
                    .document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // When the task fails or the document is missing, no fee or plan is
                            // set, but the HUD is still dismissed below.
                            if(task.isSuccessful()){
                                DocumentSnapshot documentSnapshot = task.getResult();
                                if(documentSnapshot.exists()){
                                    //found
                                    playConsoleLicense = String.valueOf(documentSnapshot.getData().get("play_console_license"));
                                    dayFee = String.valueOf(documentSnapshot.getData().get("card_ke_day_vip_fee"));
                                    weekFee = String.valueOf(documentSnapshot.getData().get("card_ke_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(documentSnapshot.getData().get("card_ke_fortnight_vip_fee"));
                                    monthFee = String.valueOf(documentSnapshot.getData().get("card_ke_new_month_vip_fee"));
                                    weekSaving = String.valueOf(documentSnapshot.getData().get("card_ke_save_week"));
                                    fortnightSaving = String.valueOf(documentSnapshot.getData().get("card_ke_save_fortnight"));
                                    monthSaving = String.valueOf(documentSnapshot.getData().get("card_ke_save_month"));

                                    // Defaults to the day plan so selectedPlan and the flags are
                                    // valid before the user touches the radio group.
                                    String verification = "1 day Subscription of USD " + dayFee;
                                    phone_verification.setText(verification);
                                    amountTil.setText(dayFee);
                                    // default to the day plan
                                    dayPlanSelected = true;
                                    selectedPlan = "vip_day";
                                    weekPlanSelected = false;
                                    monthPlanSelected = false;
                                    fortnightPlanSelected = false;

                                    // Shown once fees are known; billing setup callbacks can later
                                    // hide or show it again.
                                    saveButton.setVisibility(View.VISIBLE);

                                }
                            }
                            // Runs on every completion path, success or not, so the loading HUD
                            // never stays up after the query.
                            loadingHud.dismiss();
                        }
                    });

        } else {
            loadingHud.dismiss();
        }



        // Create a new BillingClient
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                .build();


        // Start the connection and update UI based on connection result
        initBillingConnection();


        // Set up a listener for changes to the check state of the radio buttons
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Each case updates the label, the amount field, the product id and all four flags
            // together, so they never disagree. For example, choosing week shows "7 days
            // Subscription of USD " plus weekFee and the saving line, and sets selectedPlan to
            // vip_week.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fees are read when the radio is clicked, so a click before the Firestore load
                // completes shows "null" in the text.
                switch (checkedId) {
                    case R.id.radioDay:
                        // Set the selected plan to VIP Day Plan
                        String verification = "1 day Subscription of USD " + dayFee;
                        phone_verification.setText(verification);
                        amountTil.setText(dayFee);
                        selectedPlan = "vip_day";
                        dayPlanSelected = true;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        break;

                    case R.id.radioWeek:
                        // Set the selected plan to VIP Week Plan
                        String verification2 = "7 days Subscription of USD " + weekFee + "\n " + weekSaving;
                        phone_verification.setText(verification2);
                        amountTil.setText(weekFee);

                        selectedPlan = "vip_week";


                        dayPlanSelected = false;
                        weekPlanSelected = true;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        break;

                    case R.id.radiofortnight:
                        // Set the selected plan to VIP Fortnight Plan
                        String verification3 = "14 days Subscription of USD " + fortnightFee + "\n " + fortnightSaving;
                        phone_verification.setText(verification3);
                        amountTil.setText(fortnightFee);

                        selectedPlan = "vip_fortnight";

                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = true;
                        monthPlanSelected = false;
                        break;

                    case R.id.radioMonth:
                        // Set the selected plan to VIP Month Plan
                        String verification4 = "30 days Subscription of USD " + monthFee + "\n " + monthSaving;
                        phone_verification.setText(verification4);
                        amountTil.setText(monthFee);

                        selectedPlan = "vip_month";

                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = true;
                        break;
                }
            }

        });

        // Closes the screen without touching billing; onDestroy ends the connection.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Checks the form, then starts a new billing connection and product query for the selected
        // plan.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store values at the time of the payment attempt.
                amountValue = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                voucherCode = "";

                boolean cancel = false;
                View focusView = null;

                //check for correct network selected
                int optionPosition = networkSpinner.getSelectedItemPosition();
                // Position 0 counts as no network; with the spinner locked at 2, this check passes
                // unless that selection changes.
                if (optionPosition == 0) {
                    ToastHelper.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }

                // Check for a valid amountTil, if the user entered one.
                if (TextUtils.isEmpty(amountValue)) {
                    // An empty amount, for example when the fee load failed, blocks the payment
                    // and marks the field.
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // focusView is set whenever cancel is true, because both checks set it together.
                if (cancel) {
                    // There was an error; don't attempt to start payments and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Start the payment
                    internetConnected = connectivityChecker.isConnected();
                    // Connectivity is checked again at click time; when offline, only an alert is
                    // shown and no transaction id is made.
                    if (!internetConnected){
                        apiRequestProcessor.showAlert("Internet Connection", "Internet is Required!");
                    }else {
                        //create a new transaction id
                        transactionId = UUID.randomUUID().toString();
                        networkSpinner.getSelectedItemPosition();
                        //check the user selected the right network
                        if (networkSpinner.getSelectedItemPosition() == 2) {
                            // Every save click starts its own connection, whose OK callback
                            // queries the product and opens the purchase sheet; any position other
                            // than 2 does nothing here.
                            connectAndQueryProducts();
                        }

                    }
                }
            }
        });

    }


    /**
     * The HUDs are dismissed and set to null so that a late Firestore callback's null checks skip
     * them. The billing connection is closed after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (loadingHud != null && loadingHud.isShowing()) {
            loadingHud.dismiss();
        }
        loadingHud = null;
        if (subscribingHud != null && subscribingHud.isShowing()) {
            subscribingHud.dismiss();
        }
        subscribingHud = null;
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * The toolbar's up arrow closes this screen the same way the close button does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Call this function to initiate the billing connection
    public final void initBillingConnection() {
        // The first connection, made from onCreate. On OK, save is shown and selectedPlan is set
        // to vip_day; on failure or disconnect, save is hidden until a later setup succeeds.
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // 0 is the billing library's OK response code.
                        if (billingResult.getResponseCode() == 0) {
                            // Connection established successfully
                            Log.e("err",String.valueOf(billingResult.getResponseCode()));
                            Log.e("err","baglamtı başarılı");
                            // selectedPlan is set to vip_day here as well, so a setup that
                            // finishes after the user picks a radio replaces that choice with the
                            // day product.
                            saveButton.setVisibility(View.VISIBLE);
                            selectedPlan = "vip_day";

                        } else {
                            // Connection failed, handle accordingly
                            saveButton.setVisibility(View.GONE);

                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Connection disconnected, handle accordingly
                        saveButton.setVisibility(View.GONE);

                    }
                }
        );
    }
    // Call this function to connect and query products
    public final void connectAndQueryProducts() {
        // Called for each payment attempt. On OK it queries the product, which leads on to the
        // purchase sheet; on failure or disconnect it hides save and starts
        // retryBillingConnection.
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            // Connection established successfully
                            Log.e("err",String.valueOf(billingResult.getResponseCode()));
                            Log.e("err","baglamtı başarılı");
                            saveButton.setVisibility(View.VISIBLE);
                            // Query product details
                            queryVipProductDetails();
                        } else {
                            // Connection failed, handle accordingly
                            // Update UI or disable certain functionality
                            saveButton.setVisibility(View.GONE);
                            retryBillingConnection();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Connection disconnected, handle accordingly
                        saveButton.setVisibility(View.GONE);
                        retryBillingConnection();
                    }
                }
        );
    }

    /**
     * Maps a billing response code to a message and only logs it; nothing is shown to the user.
     * Codes 2 and 3 share one message, and an unlisted code such as 6 falls to the unknown-error
     * text.
     */
    public final void showBillingError(int responseCode) {
        String errorMessage;
        switch (responseCode) {
            case -3:
                errorMessage = "Billing service timed out. Please try again later.";
                break;
            case -2:
                errorMessage = "This feature is not supported on your device.";
                break;
            case -1:
                errorMessage = "Billing service has been disconnected. Please try again later.";
                break;
            case 1:
                errorMessage = "The purchase has been canceled.";
                break;
            case 2:
            case 3:
                errorMessage = "Billing service is currently unavailable. Please try again later.";
                break;
            case 4:
                errorMessage = "This item is not available for purchase.";
                break;
            case 5:
                errorMessage = "An error occurred while processing the request. Please try again later.";
                break;
            case 7:
                errorMessage = "You already own this item.";
                break;
            case 8:
                errorMessage = "You do not own this item.";
                break;
            default:
                errorMessage = "An unknown error occurred.";
                break;
        }

        // Log the error message
        Log.e("BillingError", errorMessage);
    }

    // Function to acknowledge the purchase
    public void acknowledgePurchase(Purchase purchase) {
        // Only a purchase that is not yet acknowledged goes on; an already acknowledged one is
        // neither consumed nor recorded by this path.
        if (!purchase.isAcknowledged()) {
            String purchaseToken = purchase.getPurchaseToken();

            com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                    com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            // The acknowledge result is handed to handlePurchaseForPlan, which checks it and the
            // product id before consuming.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

                handlePurchaseForPlan(purchase,billingResult);

            });
        }
    }



    // Call this function when you want to retry the billing connection
    public void retryBillingConnection() {
        // Set the maximum number of retries and current retry count
        retryCount = 1;
        // Each call resets the count to 1 and the limit to 3, so the loop repeats while retryCount
        // is at most 3 and no OK setup has set billingReady.
        maxRetries = 3;

        // Flag to indicate if the billing connection was successful
        billingReady = false;

        do {
            try {
                // Attempt to connect
                billingClient.startConnection(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                // Counts each finished setup attempt, whether it succeeded or not.
                                retryCount++;

                                // On failure, the error is logged only when the count reaches
                                // exactly maxRetries, for example when this callback raises
                                // retryCount from 2 to 3.
                                if (billingResult.getResponseCode() == 0) {
                                    // Connection established successfully
                                    billingReady = true;
                                } else {
                                    // Connection failed, handle accordingly
                                    if (retryCount == maxRetries) {
                                        // If all retries have failed, log the error
                                        showBillingError(billingResult.getResponseCode());
                                    }
                                }
                            }

                            // A disconnect calls retryBillingConnection again, which resets
                            // retryCount to 1 and billingReady to false.
                            @Override
                            public void onBillingServiceDisconnected() {
                                // Connection disconnected, handle accordingly
                                retryBillingConnection();
                            }
                        });
            } catch (Exception e) {
                // A thrown exception also counts as a used attempt, so it moves the loop toward
                // its limit.
                retryCount++;
            }
        } while (retryCount <= maxRetries && !billingReady);

        // If the loop ends without an OK setup, the disconnected message for code -1 is logged.
        if (!billingReady) {
            // If the billing connection was not successful after all retries, log the error
            showBillingError(-1);
        }
    }


}
