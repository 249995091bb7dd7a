/*
 * Sells a VIP extension as a one-time Play Billing product, then moves the signed-in user's VIP
 * expiry forward in Firestore. onCreate loads the plan fees and the licence key from the
 * payments/constants document, selects the day plan, builds the billing client and connects it,
 * while the radio buttons switch selectedProductId and the plan flags. Pressing save reconnects,
 * queries the chosen product and opens the purchase sheet. A purchase then flows through
 * onPurchasesUpdated (signature check), acknowledgePurchase, handlePurchaseResult (product match)
 * and extendSubscription, which consumes it and chains three Firestore calls that stamp, read back
 * and finally write the new expiry.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.dallatra.bemydatezambia.connections.ApiRequestProcessor;
import com.dallatra.bemydatezambia.ui.MainActivity;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;
import session.SessionManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Most state is held in fields so the asynchronous Firestore and billing callbacks can read what
 * the UI last set, above all the fees, the plan flags and selectedProductId.
 */
public class tap2paypdtnActivityVIPExtendGoogleCard1 extends AppCompatActivity {

    public InternetConnectionHelper networkChecker;
    public ApiRequestProcessor connectionAlert;
    public Boolean hasInternet = false;
    public KProgressHUD progressHud;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    private SessionManager session;
    // variables
    private String network_username , mToken;

    public ProgressBar progressBar;
    public ScrollView scrollView;
    private static final String TAG = tap2paypdtnActivityVIPExtendGoogleCard1.class.getSimpleName();

    public Button saveButton, closeButton;
    private EditText voucherTil,amountTil;
    private EditText phoneTil;
    private RadioButton radioButton,
            radioMonth, radioWeek, radioDay, radioFortnight;
    private TextView phone_verification;
    private RadioGroup radioGroup;
    /**
     * Filled only by the constants read in onCreate, so they stay null until that read succeeds;
     * String.valueOf turns a missing document field into the text "null".
     */
    public String monthFee, weekFee, dayFee, fortnightFee, playConsoleLicense, weekSave, fortnightSave, monthSave;
    /**
     * After the constants load or any radio change, exactly one flag is true and the rest false;
     * extendSubscription reads them to pick the extension length.
     */
    public Boolean dayPlan = false, weekPlan = false, fortnightPlan = false, monthPlan = false;
    /**
     * Set in extendSubscription from the active plan flag plus the days_left credit, then added to
     * the stored timestamp.
     */
    public long extensionMillis;
    public Spinner networkSpinner;
    /**
     * selectedProductId names the Play product to query and is also matched against the bought
     * products in handlePurchaseResult, so changing it between purchase and acknowledgement
     * changes which purchase gets applied.
     */
    public String phone,transactionId,amount, placeholderNote, selectedProductId;

    private BillingClient billingClient;
    public Map<String, String> pendingParams = new HashMap<>();
    public Calendar currentCalendar = Calendar.getInstance();
    public Map<String, String> requestParams = new HashMap<>();
    public Map<String, String> responseParams = new HashMap<>();
    /**
     * Accepts ten digits made of "07", one digit from 6 to 8, then seven more digits, for example
     * 0771234567.
     */
    public Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * These three fields are shared between the loop in connectBillingWithRetry and the listener
     * callbacks it registers.
     */
    public int retryCount;
    public int maxRetries;
    public boolean billingConnected;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_google_card);
        // Keeps the soft keyboard closed when the screen opens even though it contains text
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        networkChecker = new InternetConnectionHelper(this);
        connectionAlert = new ApiRequestProcessor(this);
        // A snapshot only; the save handler checks connectivity again before starting a purchase.
        hasInternet = networkChecker.isConnected();
        // Not cancellable, so the screen stays blocked until the constants read below dismisses
        // it, or until the signed-out branch dismisses it at once.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGoogleCard1.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();

        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(this);
        internetConnectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        // Button
        saveButton = (Button) findViewById(R.id.btnSave);
        closeButton = (Button) findViewById(R.id.btnClose);
        voucherTil = (EditText) findViewById(R.id.rave_Voucher);
        amountTil = (EditText) findViewById(R.id.rave_amountTil);
        phone_verification = (TextView) findViewById(R.id.phone_verification);
        phoneTil = (EditText) findViewById(R.id.rave_phoneTil);

        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter
                .createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks,
                        R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        // The spinner is locked to position 2 and disabled, so the save handler's "no network"
        // check at position 0 does not trigger and the Play Billing branch at position 2 is the
        // one taken.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 2) {
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ToastHelper.info(getApplicationContext(), "Nothing" ,Toast.LENGTH_SHORT).show();
            }

        });


        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat currentDate = new SimpleDateFormat("yyyy-MM-dd");
        final String date = currentDate.format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        if (firebaseAuth.getCurrentUser()!= null) {
            final String userID = firebaseAuth.getCurrentUser().getUid();

            // One read supplies the licence key used for signature checks, the four plan fees and
            // the savings texts shown under the longer plans.
            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();
                                if (documentSnapshot.exists()) {
                                    playConsoleLicense = String.valueOf(documentSnapshot.getData().get("play_console_license"));
                                    dayFee = String.valueOf(documentSnapshot.getData().get("ext_gcard_day_vip_fee"));
                                    weekFee = String.valueOf(documentSnapshot.getData().get("ext_gcard_week_vip_fee"));
                                    fortnightFee = String.valueOf(documentSnapshot.getData().get("ext_gcard_fortnight_vip_fee"));
                                    monthFee = String.valueOf(documentSnapshot.getData().get("ext_gcard_month_vip_fee"));

                                    weekSave = String.valueOf(documentSnapshot.getData().get("card_ke_save_week"));
                                    fortnightSave = String.valueOf(documentSnapshot.getData().get("card_ke_save_fortnight"));
                                    monthSave = String.valueOf(documentSnapshot.getData().get("card_ke_save_month"));

                                    // Mirrors the radioDay case so the day plan is active by
                                    // default without the radio group being touched.
                                    phone_verification.setText("1 day Subscription of USD " +dayFee);
                                    amountTil.setText(dayFee);
                                    dayPlan = true;
                                    selectedProductId ="extend_vip_day";
                                    weekPlan = false;
                                    monthPlan = false;
                                    fortnightPlan = false;

                                }
                            }
                            // Runs after success, failure or a missing document alike, so the
                            // blocking HUD never outlives the read; on failure the fees stay null.
                            progressHud.dismiss();
                        }
                    });
        } else {
            progressHud.dismiss();
        }

        // Every purchase result from the Play purchase sheet is routed to onPurchasesUpdated
        // through this listener.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((billingResult,purchases) -> onPurchasesUpdated(billingResult,purchases)).build();

        // This first connection only decides whether the save button is shown; the actual product
        // query happens on a fresh connection started by the save button.
        connectBilling();


        // Each case updates the summary text, the amount field, the four plan flags and the
        // product id together; a checked id not listed falls to default and changes nothing.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radioMonth:
                        // If a plan is picked before the constants arrive, the fee shows as null
                        // in this text and the amount field.
                        phone_verification.setText("30 days Subscription of USD " +monthFee+ "\n "+monthSave);
                        amountTil.setText(monthFee);
                        dayPlan = false;
                        weekPlan = false;
                        monthPlan = true;
                        fortnightPlan = false;
                        selectedProductId ="extend_vip_month";
                        return;

                    case R.id.radioDay:
                        phone_verification.setText("1 day Subscription of USD " +dayFee);
                        amountTil.setText(dayFee);
                        dayPlan = true;
                        weekPlan = false;
                        fortnightPlan = false;
                        monthPlan = false;
                        selectedProductId ="extend_vip_day";
                        return;

                    case R.id.radioWeek:
                        phone_verification.setText("7 days Subscription of USD " +weekFee+" \n"+weekSave);
                        amountTil.setText(weekFee);
                        dayPlan = false;
                        weekPlan = true;
                        monthPlan = false;
                        fortnightPlan = false;
                        selectedProductId ="extend_vip_week";
                        return;

                    case R.id.radiofortnight:
                        phone_verification.setText("14 days Subscription of USD " +fortnightFee+ "\n "+fortnightSave);
                        amountTil.setText(fortnightFee);
                        dayPlan = false;
                        weekPlan = false;
                        fortnightPlan = true;
                        monthPlan = false;
                        selectedProductId ="extend_vip_fortnight";
                        return;

                    default:
                        return;
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The amount field is filled from the fee of the chosen plan, and only its
                // emptiness is checked before purchasing.
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();

                placeholderNote = "";

                boolean cancel = false;
                View focusView = null;

                // Position 0 is treated as no payment network chosen; the toast is shown and the
                // purchase is not started.
                if(networkSpinner.getSelectedItemPosition() == 0) {

                    ToastHelper.info(getApplicationContext(), "Select a payment network", Toast.LENGTH_LONG).show();

                    cancel = true;
                    focusView = amountTil;
                }

                if (TextUtils.isEmpty(amount)) {

                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // focusView is set by whichever check failed last, so with both errors the amount
                // field gets focus.
                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                } else {

                    hasInternet = networkChecker.isConnected();
                    if (hasInternet) {
                        // A new random id is made on each accepted press.
                        transactionId = UUID.randomUUID().toString();
                        // Only position 2 leads to billing; any other position with a passing form
                        // does nothing further.
                        if (networkSpinner.getSelectedItemPosition() == 2) {
                            connectBillingAndQuery();
                        }
                    }
                    else {

                        connectionAlert.showAlert("Internet Connection", "Internet is Required!");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The HUD is dismissed before the window goes away, and the field is nulled so later
        // callbacks cannot reuse it.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();

        if (billingClient != null) {
            // Ends the Play Billing connection opened by connectBilling or connectBillingAndQuery.
            billingClient.endConnection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check which button was clicked
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Startup connection: success shows the save button and resets the product to the day plan,
     * and any failure or disconnect hides the button.
     */
    public final void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("err", String.valueOf(billingResult.getResponseCode()));
                    Log.e("err", "baglamtı başarılı");
                    saveButton.setVisibility(View.VISIBLE);
                    // This runs asynchronously, so if setup finishes after the user has picked
                    // another plan, the product id goes back to the day plan while the plan flags
                    // keep the user's choice.
                    selectedProductId ="extend_vip_day";
                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    saveButton.setVisibility(View.GONE);

                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    saveButton.setVisibility(View.GONE);
                }
                else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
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
     * Opened on each save press: a successful setup goes straight on to the product query, and
     * every failure or disconnect hides the button and hands over to connectBillingWithRetry.
     */
    public final void connectBillingAndQuery() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("err", String.valueOf(billingResult.getResponseCode()));
                    Log.e("err", "baglamtı başarılı");
                    saveButton.setVisibility(View.VISIBLE);
                    queryProductDetails();
                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    saveButton.setVisibility(View.GONE);
                    connectBillingWithRetry();

                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    saveButton.setVisibility(View.GONE);
                    connectBillingWithRetry();
                }
                else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    saveButton.setVisibility(View.GONE);
                    connectBillingWithRetry();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                saveButton.setVisibility(View.GONE);
                connectBillingWithRetry();

            }

        });
    }

    /**
     * Maps a billing response code to a readable message; the message is only written to the log
     * and nothing is shown to the user.
     */
    public final void showBillingError(int responseCode) {
        String message;

        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "An error occurred while processing the request. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "This feature is not supported on your device.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "You already own this item.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "You do not own this item.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "This item is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = "Billing service has been disconnected. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "Billing service timed out. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "The purchase has been canceled.";
                break;
            default:
                message = "An unknown error occurred.";
                break;
        }

        Log.e("BillingError", message);
    }



    /**
     * Asks Play for the one in-app product named by selectedProductId at the moment of the call.
     */
    public void queryProductDetails() {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(selectedProductId)
                        .setProductType("inapp")
                        .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();

        // The billing result code is not inspected; an empty list ends the flow silently,
        // otherwise the first entry is passed to the purchase sheet.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                // No product found, nothing to launch
                if (list.isEmpty()) {
                    return;
                }
                //launch flow with found productDetails
                launchBillingFlow(list.get(0));
            }
        });
    }

    /**
     * Opens the Play purchase sheet for one product; the outcome arrives later through the
     * listener set when the client was built.
     */
    public void launchBillingFlow(ProductDetails productDetails) {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The purchase result is not read here but delivered to onPurchasesUpdated.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Only an OK code with a non-null list is processed; a user cancel or any other code is only
     * logged.
     */
    private void onPurchasesUpdated(BillingResult responseCode,  List<Purchase> purchases) {
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // If the user did successfully checkout
            for(Purchase purchase : purchases) {
                purchase.getOrderId();
                // Purchases that are pending or fail the signature check are skipped, so they are
                // never acknowledged or applied.
                if (!isVerifiedPurchase(purchase)) {
                    Log.d("TAG", "Purchase not completed or signature invalid");
                    continue;
                }
                acknowledgePurchase(purchase);
            }
        }
        else {
            Log.d("TAG", "Response NOT OK");
        }
    }

    /**
     * Returns true only for a purchased state whose signature verifies against the licence key
     * loaded from Firestore.
     */
    private boolean isVerifiedPurchase(Purchase purchase) {
        // Rejects pending purchases and the cases where the key has not loaded or the purchase
        // carries no signature.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || TextUtils.isEmpty(playConsoleLicense)
                || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            // The key is Base64 text of an X.509-encoded RSA public key; it is decoded and turned
            // into a PublicKey.
            byte[] keyBytes = Base64.decode(playConsoleLicense, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact original JSON of the purchase, so those bytes are fed
            // to a SHA1withRSA verifier and compared with the Base64-decoded signature.
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature check failed", e);
            return false;
        }
    }

    /**
     * Only unacknowledged purchases are sent to Play; one already acknowledged skips this and so
     * never reaches extendSubscription from here.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(),
                    billingReslt -> handlePurchaseResult(purchase, billingReslt)
            );
        }
    }

    /**
     * On an OK acknowledgement, each product in the purchase is compared, ignoring case, with the
     * current selectedProductId, and each match starts an extension.
     */
    private void handlePurchaseResult(Purchase purchase, BillingResult purchaseResult) {
        if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (String product : purchase.getProducts()) {
                if(product.equalsIgnoreCase(selectedProductId)) {
                    Log.d("TAG", "Purchase is successful");
                    extendSubscription(purchase);
                }
            }
        }
        else {
            // Every non-OK acknowledgement code goes to showBillingError, which only logs it.
            switch (purchaseResult.getResponseCode()) {
                default:
                    showBillingError(purchaseResult.getResponseCode());
            }
        }
    }

    /**
     * Consuming the one-time product lets the same plan be bought again later; the Firestore
     * update runs in the consume callback.
     */
    public void extendSubscription(Purchase purchase){

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                // The listener does not look at the consume result code; the Firestore chain
                // starts whether or not consumption succeeded.
                Thread thread = new Thread() {
                    public void run() {

                        // The background thread only posts the work back to the UI thread, where
                        // the HUD and Firestore listeners are created.
                        tap2paypdtnActivityVIPExtendGoogleCard1.this.runOnUiThread(new Runnable() {
                            public void run() {

                                // With no signed-in user nothing is written and no message is
                                // shown.
                                if (firebaseAuth.getCurrentUser() != null) {
                                    final String userID = firebaseAuth.getCurrentUser().getUid();

                                    // The cost HUD may still be up, so it is dismissed before the
                                    // extension HUD replaces it.
                                    if (progressHud.isShowing()) {
                                        progressHud.dismiss();
                                    }
                                    final KProgressHUD extendingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGoogleCard1.this)
                                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                            .setLabel("Extending VIP ... ")
                                            .setCancellable(false)
                                            .setAnimationSpeed(1)
                                            .setDimAmount(.5f)
                                            .show();



                                    // First step: writes the server time as paid_timestamp;
                                    // Firestore update fails if the subscriber document does not
                                    // exist, which leads to the error toast below.
                                    Map<String, Object> subscriberMap = new HashMap<>();
                                    subscriberMap.put("user_id", userID);
                                    subscriberMap.put("paid_timestamp",FieldValue.serverTimestamp());

                                    firebaseFirestore.collection("VIPPaidSubscribers")
                                            .document(userID)
                                            .update(subscriberMap)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    if (task.isSuccessful()) {
                                                        // Second step: reads the document back so the
                                                        // server-assigned paid_timestamp and the days_left
                                                        // credit can be used.
                                                        firebaseFirestore.collection("VIPPaidSubscribers")
                                                                .document(userID)
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                                        if (task.isSuccessful()) {
                                                                            DocumentSnapshot documentSnapshot = task.getResult();
                                                                            if (documentSnapshot.exists()) {

                                                                                // Set the new expiry date to include the extension days
                                                                                long currentExpiryTime = documentSnapshot.getTimestamp("paid_timestamp").toDate().getTime();
                                                                                // days_left is cast to long, and a whole day is
                                                                                // 86,400,000 ms; for example days_left 3 gives
                                                                                // 259,200,000 ms of credit.
                                                                                final long discountTimeInMilliSeconds = (long) documentSnapshot.getData().get("days_left") * 24L * 60L * 60L * 1000L;

                                                                                // Only the active plan's branch runs; for example a
                                                                                // week plan with days_left 3 gives 604,800,000 +
                                                                                // 259,200,000 = 864,000,000 ms, which is ten days.
                                                                                if (monthPlan == true) {
                                                                                    extensionMillis = 30L * 24L * 60L * 60L * 1000L + discountTimeInMilliSeconds;
                                                                                }
                                                                                if (weekPlan == true) {
                                                                                    extensionMillis = 7L * 24L * 60L * 60L * 1000L + discountTimeInMilliSeconds;
                                                                                }
                                                                                if (fortnightPlan == true) {
                                                                                    extensionMillis = 14L * 24L * 60L * 60L * 1000L + discountTimeInMilliSeconds;
                                                                                }
                                                                                if (dayPlan == true) {
                                                                                    extensionMillis = 24L * 60L * 60L * 1000L+ discountTimeInMilliSeconds;
                                                                                }

                                                                                // The result is epoch milliseconds, stored as a
                                                                                // plain number rather than a Firestore timestamp.
                                                                                long newExpiryTime = currentExpiryTime + extensionMillis;

                                                                                Map<String, Object> subscriberMap = new HashMap<>();
                                                                                // Third step: only expiry_timestamp is written,
                                                                                // leaving the other fields of the document
                                                                                // unchanged.
                                                                                subscriberMap.put("expiry_timestamp", newExpiryTime);

                                                                                firebaseFirestore.collection("VIPPaidSubscribers")
                                                                                        .document(userID)
                                                                                        .update(subscriberMap)
                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {

                                                                                                if (task.isSuccessful()) {
                                                                                                    ToastHelper.success(tap2paypdtnActivityVIPExtendGoogleCard1.this,
                                                                                                            "VIP Subscription extended successfully!",
                                                                                                            Toast.LENGTH_SHORT,
                                                                                                            true).show();
                                                                                                    // CLEAR_TOP returns to an existing MainActivity in
                                                                                                    // the back stack and drops the activities above it.
                                                                                                    Intent mainIntent = new Intent(tap2paypdtnActivityVIPExtendGoogleCard1.this, MainActivity.class);
                                                                                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                                    startActivity(mainIntent);
                                                                                                    finish();
                                                                                                    extendingHud.dismiss();

                                                                                                }
                                                                                                else {
                                                                                                    extendingHud.dismiss();
                                                                                                    // The failure message from Firestore is shown to the
                                                                                                    // user as a long error toast.
                                                                                                    String error = task.getException().getMessage();
                                                                                                    ToastHelper.error(getApplicationContext(),"Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                            }
                                                                        }
                                                                        else {
                                                                            // A failed read stops the chain before any expiry is
                                                                            // written, though paid_timestamp has already been
                                                                            // updated.
                                                                            String error = task.getException().getMessage();
                                                                            ToastHelper.error(getApplicationContext(),"Error: " + error, Toast.LENGTH_LONG, true).show();

                                                                            extendingHud.dismiss();
                                                                        }
                                                                    }
                                                                });
                                                    }

                                                    else {
                                                        // The first update failed, so neither the read nor
                                                        // the expiry write happens.
                                                        extendingHud.dismiss();
                                                        String error = task.getException().getMessage();
                                                        ToastHelper.error(getApplicationContext(),"Error: " + error, Toast.LENGTH_LONG, true).show();
                                                    }
                                                }
                                            });
                                }
                            }
                        });
                    }
                };
                thread.start();
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Each call resets the counter to 1, the limit to 3 and the connected flag, so a nested call
     * from a disconnect starts the count over.
     */
    public void connectBillingWithRetry() {
        retryCount = 1;
        maxRetries = 3;
        billingConnected = false;

        // Each pass calls startConnection again; the loop ends once retryCount exceeds maxRetries
        // or billingConnected is set, and both change only in the listener or in the catch.
        do {
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                        // With the counter starting at 1, the second failed setup result raises it
                        // to 3 and logs the error message.
                        retryCount++;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            billingConnected = true;

                        } else {
                            if (retryCount == maxRetries) {
                                showBillingError(billingResult.getResponseCode());
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect restarts the whole procedure, which resets retryCount to 1.
                        connectBillingWithRetry();
                    }

                });
            } catch (Exception e) {
                // A thrown exception also counts as a used attempt, so repeated exceptions end the
                // loop after three passes.
                retryCount++;
            }
        } while (retryCount <= maxRetries && !billingConnected);

        // If the loop ends without a successful setup, the disconnected message is logged once
        // more.
        if (!billingConnected) {
            showBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }
    }
}
