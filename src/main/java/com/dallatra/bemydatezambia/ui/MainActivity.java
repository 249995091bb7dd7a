/*
 * Runs the main tabbed screen for a signed-in user. onCreate sets up progress overlays,
 * permissions, a Remote Config version check and a banner ad, then loadRemoteContent starts
 * several Firestore reads and returns without waiting for them. A signed-out user is sent to
 * Register_Code, and a signed-in user without a Users document is sent to GenderActivity; both
 * paths finish this activity. For a registered user, the VIPPaidSubscribers document decides
 * isVIP_Subscribed, which setupViewPager copies into the shared fragmentArgs Bundle before it
 * builds the tabs. The pager is filled only from those Firestore callbacks. Link and contact
 * fields loaded the same way back the options menu actions, and static helpers let the anonymous
 * listeners reach the activity's private state.
 */
package com.dallatra.bemydatezambia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.Fragment.HomeFragment;
import com.dallatra.bemydatezambia.Fragment.HomeFragmentNewAlgo;
import com.dallatra.bemydatezambia.Fragment.HomeFragmentNewAlgoDemo;
import com.dallatra.bemydatezambia.Fragment.HomeFragmentNewAlgoFree;
import com.dallatra.bemydatezambia.Fragment.LikesFragment;
import com.dallatra.bemydatezambia.Fragment.MatchFragment;
import com.dallatra.bemydatezambia.Fragment.SearchFragment;
import com.dallatra.bemydatezambia.GenderActivity;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.Register_Code;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.WelcomeActivityVIPExtend;
import com.dallatra.bemydatezambia.tap2paypdtnActivityKeCard1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.resources.ToastHelper;
import app.connectivity.InternetConnectionHelper;
import mail.MailComposer;
import adapter.TabPagerAdapter;
import session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Acts as the listener for each hosted fragment type through the implemented interfaces, so the
 * fragments can call back into this activity.
 */
public class MainActivity extends AppCompatActivity implements HomeFragmentNewAlgo.CardListener,
        HomeFragment.OnFragmentInteractionListener,
        HomeFragmentNewAlgoFree.OnFragmentInteractionListener,
        HomeFragmentNewAlgoDemo.OnFragmentInteractionListener,
        SearchFragment.SearchListener,
        MatchFragment.OnFragmentInteractionListener,
        LikesFragment.FragmentListener {
    /**
     * The tab fragments built by the latest setupViewPager call; each call replaces them with new
     * instances, and homeFragmentFree and searchFragment are not assigned when the demo layout is
     * built.
     */
    public HomeFragmentNewAlgoFree homeFragmentFree;
    public HomeFragmentNewAlgoDemo homeFragmentDemo;
    public SearchFragment searchFragment;
    public LikesFragment likesFragment;
    public MatchFragment matchFragment;
    /**
     * One arguments Bundle shared by every tab fragment; setupViewPager writes isVIPx into it
     * before handing it to each fragment.
     */
    public Bundle fragmentArgs;
    private static final String TAG = "MainActivity";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String valid_call;
    /**
     * Extras of the launching intent, which may be null; only vip_paid is read from them.
     */
    public Bundle intentExtras;
    private String vip_paid;
    /**
     * Assigned in onCreateOptionsMenu and null before then, so every menu-item toggle elsewhere
     * checks it first and skips the toggle when the menu is missing.
     */
    public Menu optionsMenu;
    /**
     * These link and contact fields are filled by loadRemoteContent's Firestore callbacks. They
     * stay null until their document loads, and the menu actions skip an item whose field is still
     * null.
     */
    private String share_link;
    private String abanonya_email;
    private String privacy_policy_link;
    private String privacy_policy_status;
    private String flutterwave_enabled;
    private String tos_link;
    private String fb_link;
    private String telegram_sub_link;
    /**
     * Set from the VIPPaidUsers lookup; when true, the VIP status menu item only shows a toast.
     */
    private Boolean isVIP_ = false;
    /**
     * Set from the subscription expiry check, then copied into fragmentArgs as isVIPx each time
     * setupViewPager runs.
     */
    private Boolean isVIP_Subscribed = false;
    private String whatsapp_contact;
    private int search_counted_dates;
    /**
     * The Please Wait overlay; progressDialog123x below is the Verifying overlay. onPause and
     * onDestroy dismiss and null both, and this instance does not recreate them afterwards.
     */
    private KProgressHUD progressDialog123;
    private KProgressHUD progressDialog123x;
    /**
     * Records whether the signed-in user has a Users document; set by the Users read in
     * loadRemoteContent.
     */
    private Boolean isUser_ = false;
    private FirebaseAuth firebaseAuth;
    private SessionManager session;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    private AdView mAdView;

    /**
     * Obtained at field initialisation; onCreate sets its defaults and settings before the first
     * fetch.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    private HashMap<String, Object> firebaseDefaultMap;
    /**
     * Seconds a fetched Remote Config result may be reused before the backend is asked again: 60
     * in developer mode, otherwise 3600.
     */
    private long cacheExpiration;
    private int[] tabIcons = new int[]{2131231476, 2131231486, 2131231484, 2131231488};

    /**
     * Parses both strings as day/month/year and returns the whole days from start to end through
     * elapsedIn, negative when end is earlier. If either string fails to parse, the stack trace is
     * printed and 0 is returned, the same value as a same-day result. Parsing uses the device's
     * default time zone, so a span crossing a daylight-saving change can be 23 hours long, which
     * truncates to 0 days.
     */
    public static long daysBetweenDates(String start, String end) {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        long days = 0;
        try {
            Date dateBefore = myFormat.parse(start);
            Date dateAfter = myFormat.parse(end);
            days = elapsedIn(dateBefore, dateAfter,
                    TimeUnit.DAYS);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return days;
    }

    /**
     * Subtracts the epoch milliseconds and converts them with TimeUnit.convert, which truncates
     * toward zero: a 36-hour gap gives 1 day and a gap of minus 36 hours gives -1. Both dates must
     * be non-null.
     */
    public static long elapsedIn(Date fromDate, Date toDate,
                                 TimeUnit timeUnit) {
        long diff = toDate.getTime() - fromDate.getTime();
        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * These static helpers forward to private fields or instance methods so that the anonymous
     * dialog and Firestore listeners can reach the activity's state through MainActivity.this.
     * They add no logic of their own.
     */
    public static void openUrl(MainActivity mainActivity, String url) {
        mainActivity.startViewIntent(url);
    }

    public static FirebaseRemoteConfig getRemoteConfig(MainActivity mainActivity) {
        return mainActivity.mFirebaseRemoteConfig;
    }

    /**
     * Each static setter assigns the field on the given activity and returns the value it was
     * passed; every call site shown ignores that return value.
     */
    public static String setTelegramSubLink(MainActivity mainActivity, String telegram_sub_link) {
        mainActivity.telegram_sub_link = telegram_sub_link;
        return telegram_sub_link;
    }

    public static String getPrivacyPolicyStatus(MainActivity mainActivity) {
        return mainActivity.privacy_policy_status;
    }

    public static String setPrivacyPolicyStatus(MainActivity mainActivity, String privacy_policy_status) {
        mainActivity.privacy_policy_status = privacy_policy_status;
        return privacy_policy_status;
    }

    public static String setPrivacyPolicyLink(MainActivity mainActivity, String privacy_policy_link) {
        mainActivity.privacy_policy_link = privacy_policy_link;
        return privacy_policy_link;
    }

    public static String setTosLink(MainActivity mainActivity, String tos_link) {
        mainActivity.tos_link = tos_link;
        return tos_link;
    }

    public static String setFlutterwaveEnabled(MainActivity mainActivity, String flutterwave_enabled) {
        mainActivity.flutterwave_enabled = flutterwave_enabled;
        return flutterwave_enabled;
    }

    /**
     * Returns the live field, which onPause and onDestroy set to null, so callers test for null
     * before calling isShowing or dismiss.
     */
    public static KProgressHUD getProgressDialog(MainActivity mainActivity) {
        return mainActivity.progressDialog123;
    }

    public static Boolean setIsUser(MainActivity mainActivity, Boolean isUser_) {
        mainActivity.isUser_ = isUser_;
        return isUser_;
    }

    public static KProgressHUD getProgressDialog123x(MainActivity mainActivity) {
        return mainActivity.progressDialog123x;
    }

    public static FirebaseAuth getFirebaseAuth(MainActivity mainActivity) {
        return mainActivity.firebaseAuth;
    }

    /**
     * Produces the same dd/MM/yyyy text that daysBetweenDates parses, which lets epoch times be
     * compared as calendar days.
     */
    public static String getFormattedDate(MainActivity mainActivity, long smsTime) {
        return mainActivity.getDate(smsTime);
    }

    /**
     * Called only from the Remote Config fetch callback after activation, so the version compared
     * is the fetched one rather than the default.
     */
    public static void checkForceUpdate(MainActivity mainActivity) {
        mainActivity.showUpdateDialog();
    }

    /**
     * Shows a non-cancellable dialog when the Remote Config value latest_app_version exceeds this
     * build's version code. Update opens force_update_store_url through an ACTION_VIEW intent, and
     * No, thanks closes this activity. Back presses and outside taps do not dismiss it, so the
     * user has to choose one of the two buttons.
     */
    public final void showUpdateDialog() {

        // Remote Config returns numbers as double, and the cast drops any fraction, so a fetched
        // 12.9 is compared as 12.
        int latestAppVersion = (int) mFirebaseRemoteConfig.getDouble("latest_app_version");
        String storeUrl = mFirebaseRemoteConfig.getString("force_update_store_url");

        // onCreate registers the installed version code as the default for latest_app_version, so
        // without a fetched value the two are equal and no dialog appears. If getAppVersionCode
        // returned -1, any fetched value of 0 or more shows the dialog.
        if (latestAppVersion > getAppVersionCode()) {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle("New version available")
                    .setMessage("Please, update!")
                    .setCancelable(false)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // storeUrl is parsed as given; startActivity throws if no installed
                            // app can handle the resulting intent.
                            openUrl(MainActivity.this, storeUrl);
                        }
                    })
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes this screen instead of letting the user continue on
                            // the old version.
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }


    public static Boolean setIsVipSubscribed(MainActivity mainActivity, Boolean isVipx) {
        mainActivity.isVIP_Subscribed = isVipx;
        return isVipx;
    }

    public static void configureViewPager(MainActivity mainActivity, ViewPager viewPager) {
        mainActivity.setupViewPager(viewPager);
    }

    public static Boolean setIsVip(MainActivity mainActivity, Boolean is_vip) {
        mainActivity.isVIP_ = is_vip;
        return is_vip;
    }

    /**
     * Reads versionCode for this app's own package and returns -1 when the lookup throws
     * NameNotFoundException.
     */
    public final int getAppVersionCode() {
        int versionCode = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task; the link is parsed exactly as
     * given, with no check on its scheme.
     */
    public final void startViewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Creates and attaches a new TabPagerAdapter on every call, so a later call replaces every tab
     * fragment. It does nothing while no user is signed in. isVIPx is written into fragmentArgs
     * before any fragment receives the Bundle, and the same Bundle object goes to every fragment,
     * so all tabs get the value isVIP_Subscribed had when this method ran.
     */
    public final void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        if (firebaseAuth.getCurrentUser() != null) {

            // One hard-coded user id gets a three-tab layout (home, likes, match) built on
            // HomeFragmentNewAlgoDemo, with the VIP status menu item hidden. Every other signed-in
            // user gets four tabs, search included, and sees that item.
            if (firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("tIjuY2PsLodQqT0CHpq1tm2NAg02")) {
                fragmentArgs.putBoolean("isVIPx", isVIP_Subscribed);
                homeFragmentDemo = new HomeFragmentNewAlgoDemo();
                homeFragmentDemo.setArguments(fragmentArgs);
                likesFragment = new LikesFragment();
                likesFragment.setArguments(fragmentArgs);
                matchFragment = new MatchFragment();
                matchFragment.setArguments(fragmentArgs);

                adapter.addFragment(homeFragmentDemo, "HOME");
                adapter.addFragment(likesFragment, "LIKES");
                adapter.addFragment(matchFragment, "MATCH");

                // The adapter is set before the menu check, so the tabs appear even when the
                // options menu does not exist yet; in that case the VIP item keeps its inflated
                // visibility.
                viewPager.setAdapter(adapter);

                // skip if optionsMenu is null
                if (optionsMenu == null) return;

                MenuItem vipStatus = optionsMenu.findItem(R.id.action_vip_status);
                vipStatus.setVisible(false);
            } else {
                fragmentArgs.putBoolean("isVIPx", isVIP_Subscribed);
                homeFragmentFree = new HomeFragmentNewAlgoFree();
                homeFragmentFree.setArguments(fragmentArgs);
                searchFragment = new SearchFragment();
                searchFragment.setArguments(fragmentArgs);
                likesFragment = new LikesFragment();
                likesFragment.setArguments(fragmentArgs);
                matchFragment = new MatchFragment();
                matchFragment.setArguments(fragmentArgs);

                adapter.addFragment(homeFragmentFree, "HOME");
                adapter.addFragment(searchFragment, "SEARCH");
                adapter.addFragment(likesFragment, "LIKES");
                adapter.addFragment(matchFragment, "MATCH");

                // Same order as the demo branch: the tabs are attached first, and the VIP item is
                // made visible only if the menu already exists.
                viewPager.setAdapter(adapter);

                // skip if optionsMenu is null
                if (optionsMenu == null) return;

                MenuItem vipStatus = optionsMenu.findItem(R.id.action_vip_status);
                vipStatus.setVisible(true);
            }


        }

    }

    public static ViewPager getViewPager(MainActivity mainActivity) {
        return mainActivity.viewPager;
    }

    public static FirebaseFirestore getFirebaseFirestore(MainActivity mainActivity) {
        return mainActivity.firebaseFirestore;
    }

    public static String setWhatsappContact(MainActivity mainActivity, String whatsapp_contact) {
        mainActivity.whatsapp_contact = whatsapp_contact;
        return whatsapp_contact;
    }

    public static String setShareLink(MainActivity mainActivity, String share_link) {
        mainActivity.share_link = share_link;
        return share_link;
    }

    public static String setAbanonyaEmail(MainActivity mainActivity, String abanonya_email) {
        mainActivity.abanonya_email = abanonya_email;
        return abanonya_email;
    }

    public static String setFbLink(MainActivity mainActivity, String fb_link) {
        mainActivity.fb_link = fb_link;
        return fb_link;
    }

    /**
     * The Calendar uses the device's default time zone, so one instant can give a different day
     * string on devices in different zones. Expiry and last-login instants both pass through here
     * before daysBetweenDates compares them.
     */
    public final String getDate(long time) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        return android.text.format.DateFormat.format("dd/MM/yyyy", calendar).toString();
    }

    /**
     * The order of steps matters. Overlays, intent extras, permissions, Remote Config and ads come
     * first. firebaseAuth, firebaseFirestore and session must be assigned before loadRemoteContent
     * and the Firestore writes use them, and viewPager is looked up last, after loadRemoteContent
     * has only queued its reads. Those listeners run on the main thread after onCreate returns, so
     * by the time setupViewPager runs, viewPager is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The Verifying overlay stays up until loadRemoteContent finds the user's Users document,
        // or until onPause dismisses it and clears the field.
        progressDialog123x = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Verifying ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // The connectivity check is handed to InternetConnectionHelper, and onCreate carries on
        // with the remaining setup after the call.
        new InternetConnectionHelper(MainActivity.this).showNoConnectionDialog();

        // fragmentArgs must exist before setupViewPager writes into it. It starts empty here, and
        // isVIPx is the only key the shown code adds.
        fragmentArgs = new Bundle();
        intentExtras = getIntent().getExtras();
        // With no extras, vip_paid stays null; onOptionsItemSelected treats null, empty and any
        // value other than vip alike. A non-String value stored under vip_paid would throw on the
        // cast.
        if (intentExtras != null) {
            // Get data via the key

            vip_paid = (String) intentExtras.get("vip_paid");

        }

        // Requests storage and phone-state permissions. The result only decides whether a toast
        // appears, and nothing else in onCreate waits for it.
        Dexter.withActivity(MainActivity.this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {

                }
                // Only a permanent denial gives feedback, as a long toast; a full grant or an
                // ordinary denial leaves the screen unchanged.
                if (report.isAnyPermissionPermanentlyDenied()) {

                    ToastHelper.makeToast(getApplicationContext(), "Please grant all required permissions to access app! ", Toast.LENGTH_LONG, true).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing the token shows the system prompt again right away, without an
                // explanation step first.
                token.continuePermissionRequest();
            }
        }).onSameThread().check();

        // Using the installed version code as the default keeps showUpdateDialog from showing
        // anything until a larger value has been fetched and activated.
        firebaseDefaultMap = new HashMap<>();
        // Add all your parameters to this map
        firebaseDefaultMap.put("latest_app_version", getAppVersionCode());

        // Defaults have to be in place before the first fetch so that getDouble has a value even
        // if the fetch fails.
        mFirebaseRemoteConfig.setDefaults(firebaseDefaultMap);
        // Developer mode is enabled here, so the expression below picks 60 seconds rather than
        // 3600. Values cached less than a minute ago are reused instead of being fetched again.
        mFirebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build());

        // Update current cache expiration.
        cacheExpiration = mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 60 : 3600;

        // Only a successful fetch runs the version check; a failed fetch skips the update prompt
        // for this launch.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        if (task.isSuccessful()) {
                            // activateFetched makes the fetched values visible to getDouble and
                            // getString; without it, showUpdateDialog would still read the
                            // previously active values.
                            getRemoteConfig(MainActivity.this).activateFetched();
                            Log.d(TAG, "Fetched value: " + getRemoteConfig(MainActivity.this).getString("latest_app_version"));
                            Log.d(TAG, "Fetched value2: " + getRemoteConfig(MainActivity.this).getString("force_update_store_url"));
                            checkForceUpdate(MainActivity.this);

                        }
                    }
                });


        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The ad request goes out before the listener is attached, and the listener's callbacks
        // are empty, so ad load results change nothing on screen.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        // This second overlay is dismissed at the end of loadRemoteContent, right after the reads
        // are queued and before any of their results arrive. The Firestore callbacks still try to
        // dismiss it and rely on the null and isShowing checks.
        progressDialog123 = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please Wait ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // These instances must be assigned before loadRemoteContent and setupViewPager, which use
        // them without null checks.
        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(MainActivity.this);
        // firebaseUser is the same current user that firebaseAuth reports just below, so the save
        // uses that user's phone number and uid.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();


        // A signed-in Firebase user with no saved session gets one saved from the phone number and
        // uid, plus a welcome-back toast; an existing session is left as it is.
        if (firebaseAuth.getCurrentUser() != null) {
            if (!session.isLoggedIn()) {
                session.saveSession(firebaseUser.getPhoneNumber(), firebaseUser.getUid());
                Toast.makeText(getApplicationContext(), "Welcome back ...", Toast.LENGTH_LONG).show();

            }
        }

        // Assigns toolbar and installs it as the action bar, so onCreateOptionsMenu can inflate
        // menu_home into it.
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));

        // Either queues the Firestore reads or, when signed out, starts Register_Code and
        // finishes; the rest of onCreate runs in both cases.
        loadRemoteContent();

        if (firebaseAuth.getCurrentUser() != null) {

            // record the last login time
            String user_id = firebaseAuth.getCurrentUser().getUid();
            // FieldValue.serverTimestamp makes Firestore store the server's clock, not the
            // device's, in last_login. update fails when the Users document does not exist, and
            // that result only reaches the else branch below.
            Map<String, Object> last_login_map = new HashMap<>();
            last_login_map.put("last_login", FieldValue.serverTimestamp());
            firebaseFirestore.collection("Users").document(user_id)
                    .update(last_login_map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.e("LOGG", "Logged in");
                            } else {
                                task.getException().getMessage();

                            }
                        }
                    });
        }

        // A document under VIPPaidUsers sets isVIP_, which the VIP status menu item checks first.
        // Without one, isVIP_ is set false and VIPPaidSubscribers is read, but a successful read
        // of it here changes no state; only a failure has an effect, an error toast.
        if (firebaseAuth.getCurrentUser() != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("VIPPaidUsers")
                    .document(user_id)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().exists()) {
                                    setIsVip(MainActivity.this, Boolean.TRUE);

                                } else {
                                    setIsVip(MainActivity.this, Boolean.FALSE);
                                    //check sub vip
                                    firebaseFirestore.collection("VIPPaidSubscribers")
                                            .document(user_id)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {

                                                        if (task.getResult().exists()) {


                                                        } else {

                                                        }


                                                    } else {
                                                        String msgx = task.getException().getMessage();
                                                        ToastHelper.makeToast(getApplicationContext(), "Error: " + msgx, Toast.LENGTH_LONG, true).show();
                                                    }
                                                }
                                            });

                                }
                            } else {
                                // Task failed with an exception
                                String msg = task.getException().getMessage();
                                ToastHelper.makeToast(getApplicationContext(), "Error: " + msg, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });


        }


        // viewPager is assigned here, after loadRemoteContent has been called, which works because
        // setupViewPager runs only from Firestore callbacks that fire after onCreate returns.
        viewPager = findViewById(R.id.viewpager);
        // With a limit of 3, up to three pages on each side of the current one stay attached, so
        // with four tabs every tab fragment stays alive while switching.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = findViewById(R.id.tablayout);
        // The tabs follow whatever adapter setupViewPager attaches later; until then the tab strip
        // has no entries.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the page that was just selected, with smooth scrolling off; ViewPager
                // does not report a selection again for its current item, so this does not loop.
                getViewPager(MainActivity.this).setCurrentItem(position, false);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Keeping the menu lets later Firestore callbacks toggle the VIP, privacy and terms items.
        // Callbacks that finish before this runs skip those toggles.
        optionsMenu = menu;
        return true;
    }


    /**
     * Pauses the banner and dismisses and nulls both overlays, so they do not come back after a
     * resume; every callback that touches them checks for null first.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        if (progressDialog123 != null && progressDialog123.isShowing()) {
            progressDialog123.dismiss();
        }
        progressDialog123 = null;
        if (progressDialog123x != null && progressDialog123x.isShowing()) {
            progressDialog123x.dismiss();
        }
        progressDialog123x = null;
    }

    /**
     * Resumes the banner paused in onPause; the overlays nulled there are not recreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null) {
            // After destroying the banner, the overlays are handled as in onPause, then finish is
            // called before handing on to super.
            mAdView.destroy();
        }

        if (progressDialog123 != null && progressDialog123.isShowing()) {
            progressDialog123.dismiss();
        }
        progressDialog123 = null;
        if (progressDialog123x != null && progressDialog123x.isShowing()) {
            progressDialog123x.dismiss();
        }
        progressDialog123x = null;

        Log.d("LOGD", "destroyed");
        finish();

        super.onDestroy();

    }

    /**
     * Starts five independent Firestore reads whose callbacks may complete in any order. Four of
     * them fill the menu fields; the Users read decides the user's path and leads to the nested
     * subscription reads that call setupViewPager. When no user is signed in, nothing is read and
     * the activity hands over to Register_Code. The Please Wait overlay is dismissed at the end,
     * in either case.
     */
    public final void loadRemoteContent() {

        if (firebaseAuth.getCurrentUser() != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();
            Log.e("USER_ID", user_id);

            // Fills whatsapp_contact from the phonenumber field of support/whatsapp; a failed read
            // or missing document leaves it null.
            firebaseFirestore.collection("support")
                    .document("whatsapp")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    // String.valueOf turns a missing key into the text null rather
                                    // than a null reference, so once this document loads the field
                                    // is non-null even when the key is absent. The same holds for
                                    // every field copied this way below.
                                    setWhatsappContact(MainActivity.this, String.valueOf(document.getData().get("phonenumber")));

                                }
                            }
                        }
                    });
            // Fills share_link, which the share menu item needs; while it is null, tapping share
            // does nothing.
            firebaseFirestore.collection("share")
                    .document("applink")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    setShareLink(MainActivity.this, String.valueOf(document.getData().get("link")));

                                }
                            }
                        }
                    });
            // One document supplies the support email, the group and channel links, and the
            // privacy and terms links together with the flag that can hide their menu items.
            firebaseFirestore.collection("support")
                    .document("email")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    setAbanonyaEmail(MainActivity.this, String.valueOf(document.getData().get("email")));
                                    setFbLink(MainActivity.this, String.valueOf(document.getData().get("fb_link")));
                                    setTelegramSubLink(MainActivity.this, String.valueOf(document.getData().get("telegram_sub_link")));
                                    setPrivacyPolicyStatus(MainActivity.this, String.valueOf(document.getData().get("privacy_policy_status")));
                                    setPrivacyPolicyLink(MainActivity.this, String.valueOf(document.getData().get("privacy_policy")));
                                    setTosLink(MainActivity.this, String.valueOf(document.getData().get("tos")));

                                    // skip if optionsMenu is null
                                    if (optionsMenu != null) {
                                        // Only the text false, in any letter case, hides both the
                                        // privacy and terms items; any other value, including an
                                        // absent key turned into the text null, leaves them
                                        // visible. If this document arrives before the menu
                                        // exists, no item is hidden.
                                        if (getPrivacyPolicyStatus(MainActivity.this).equalsIgnoreCase("false")) {
                                            MenuItem app_privacy_menu_item;
                                            app_privacy_menu_item = optionsMenu.findItem(R.id.app_privacy);
                                            app_privacy_menu_item.setVisible(false);
                                            MenuItem app_tos_menu_item;
                                            app_tos_menu_item = optionsMenu.findItem(R.id.app_tos);
                                            app_tos_menu_item.setVisible(false);
                                        }

                                    }
                                }
                            }
                        }
                    });
            // flutterwave_enabled is passed as an extra to both VIP screens from
            // onOptionsItemSelected; it is still null if this read has not finished when the item
            // is tapped.
            firebaseFirestore.collection("payments")
                    .document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    setFlutterwaveEnabled(MainActivity.this, String.valueOf(document.getData().get("flutterwave_enabled")));

                                }
                            }
                        }
                    });
            // Whether the Users document exists splits registered from unregistered users.
            // Registered users get a OneSignal tag, the Verifying overlay is closed and the
            // subscription check follows. Others are tagged unregistered and sent to
            // GenderActivity. A failed read only shows an error toast and leaves the Verifying
            // overlay up until onPause.
            firebaseFirestore.collection("Users")
                    .document(user_id)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    JSONObject tags = new JSONObject();
                                    try {
                                        tags.put("registered", "true");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Attaches registered true to this device's OneSignal record;
                                    // the unregistered branch below sends the same key with false.
                                    OneSignal.sendTags(tags);
                                    setIsUser(MainActivity.this, Boolean.TRUE);
                                    // Only this branch dismisses the Verifying overlay; the
                                    // unregistered and failure branches leave it for onPause to
                                    // clear.
                                    if (getProgressDialog123x(MainActivity.this) != null && getProgressDialog123x(MainActivity.this).isShowing()) {
                                        getProgressDialog123x(MainActivity.this).dismiss();
                                    }

                                    // When a VIPPaidSubscribers document exists, its expiry data
                                    // decides isVIP_Subscribed before the tabs are rebuilt.
                                    // Without one, the flag is cleared and the tabs are built at
                                    // once.
                                    getFirebaseFirestore(MainActivity.this).collection("VIPPaidSubscribers")
                                            .document(user_id)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> vipsubscribertask) {
                                                    if (vipsubscribertask.isSuccessful()) {
                                                        DocumentSnapshot vipdoc = vipsubscribertask.getResult();
                                                        if (vipdoc.exists()) {

                                                            //check days
                                                            Map<String, Object> last_login_map_sub = new HashMap<>();
                                                            String user_id = getFirebaseAuth(MainActivity.this).getCurrentUser().getUid();
                                                            // The map carries user_id and a server-time
                                                            // last_login in every case, and gains
                                                            // expiry_timestamp only for the codes 1 to 4 below;
                                                            // the update further down writes it.
                                                            last_login_map_sub.put("user_id", user_id);
                                                            last_login_map_sub.put("last_login", FieldValue.serverTimestamp());
                                                            // The cast needs the field stored as an integer,
                                                            // which Firestore returns as Long. A floating-point
                                                            // value fails the cast, and a missing one fails the
                                                            // unboxing, both inside this callback.
                                                            long vip_expiry_timestamp = (long) vipdoc.getData().get("expiry_timestamp");
                                                            // Values 1 to 4 are codes rather than times. Each
                                                            // replaces the stored expiry with paid_timestamp
                                                            // plus a fixed span: 2592000000 ms (30 days) for 1,
                                                            // 604800000 (7 days) for 2, 1209600000 (14 days) for
                                                            // 3 and 86400000 (1 day) for 4. For example, code 2
                                                            // with a payment at P writes P + 604800000. A
                                                            // missing paid_timestamp makes getTimestamp return
                                                            // null, and toDate then throws.
                                                            if (vip_expiry_timestamp == 1) {
                                                                //add time to paid timestamp
                                                                Date paid_date = vipdoc.getTimestamp("paid_timestamp").toDate();
                                                                long vip_paid_timestamp = paid_date.getTime();
                                                                Log.d("TIMED", String.valueOf(paid_date));
                                                                long millis = 2592000000L;
                                                                long vip_expiry_timestamp_ = vip_paid_timestamp + millis;
                                                                last_login_map_sub.put("expiry_timestamp", vip_expiry_timestamp_);
                                                                // Finishing and restarting with the same intent
                                                                // reloads the screen so the next run reads the
                                                                // rewritten expiry; the zero transitions hide the
                                                                // reload. The update below is still issued from this
                                                                // callback.
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);

                                                            }
                                                            if (vip_expiry_timestamp == 2) {
                                                                //add time to paid timestamp
                                                                Date paid_date = vipdoc.getTimestamp("paid_timestamp").toDate();
                                                                long vip_paid_timestamp = paid_date.getTime();

                                                                Log.d("TIMED", String.valueOf(paid_date));
                                                                long millis = 604800000L;
                                                                long vip_expiry_timestamp_ = vip_paid_timestamp + millis;
                                                                last_login_map_sub.put("expiry_timestamp", vip_expiry_timestamp_);
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            if (vip_expiry_timestamp == 3) {
                                                                //add time to paid timestamp
                                                                Date paid_date = vipdoc.getTimestamp("paid_timestamp").toDate();
                                                                long vip_paid_timestamp = paid_date.getTime();

                                                                Log.d("TIMED", String.valueOf(paid_date));
                                                                long millis = 1209600000L;
                                                                long vip_expiry_timestamp_ = vip_paid_timestamp + millis;
                                                                last_login_map_sub.put("expiry_timestamp", vip_expiry_timestamp_);
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            if (vip_expiry_timestamp == 4) {
                                                                //add time to paid timestamp
                                                                Date paid_date = vipdoc.getTimestamp("paid_timestamp").toDate();
                                                                long vip_paid_timestamp = paid_date.getTime();
                                                                Log.d("TIMED", String.valueOf(paid_date));

                                                                long millis = 86400000L;
                                                                long vip_expiry_timestamp_ = vip_paid_timestamp + millis;
                                                                last_login_map_sub.put("expiry_timestamp", vip_expiry_timestamp_);
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            // Once the write succeeds, days left come from
                                                            // vipdoc, the snapshot read before the write. Its
                                                            // last_login is therefore the previous login, and
                                                            // its expiry_timestamp is the stored value, not one
                                                            // computed above. The count is saved as days_left
                                                            // and sets isVIP_Subscribed.
                                                            getFirebaseFirestore(MainActivity.this)
                                                                    .collection("VIPPaidSubscribers")
                                                                    .document(user_id)
                                                                    .update(last_login_map_sub)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isSuccessful()) {
                                                                                // A document without last_login makes this line
                                                                                // throw, because getTimestamp then returns null.
                                                                                Date then = vipdoc.getTimestamp("last_login").toDate();
                                                                                long smsTime = then.getTime();
                                                                                String last_login = getFormattedDate(MainActivity.this, smsTime);

                                                                                long vip_expiry_timestamp_ = (long) vipdoc.getData().get("expiry_timestamp");

                                                                                // Both instants are reduced to dd/MM/yyyy strings
                                                                                // first, so only calendar days count: a last login
                                                                                // late on one day and an expiry early the next gives
                                                                                // 1. An expiry before the last login gives a
                                                                                // negative count.
                                                                                long daysx = daysBetweenDates(last_login, getFormattedDate(MainActivity.this, vip_expiry_timestamp_));


                                                                                Map<String, Object> last_login_map_days = new HashMap<>();
                                                                                last_login_map_days.put("days_left", daysx);

                                                                                // days_left is stored whatever its sign. This
                                                                                // write's completion only dismisses the overlay; the
                                                                                // branches below run at once without waiting for it.
                                                                                getFirebaseFirestore(MainActivity.this)
                                                                                        .collection("VIPPaidSubscribers")
                                                                                        .document(user_id)
                                                                                        .update(last_login_map_days)
                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {
                                                                                                    if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                                                                        getProgressDialog(MainActivity.this).dismiss();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        });

                                                                                // A count of zero or more marks the user subscribed
                                                                                // and rebuilds the tabs with isVIPx true; zero means
                                                                                // the expiry falls on the same calendar day as the
                                                                                // last login.
                                                                                if (daysx == 0) {

                                                                                    Log.d("DAYS LEFT", "DocumentSnapshot data: " + daysx);
                                                                                    setIsVipSubscribed(MainActivity.this, Boolean.TRUE);
                                                                                    configureViewPager(MainActivity.this, getViewPager(MainActivity.this));
                                                                                    if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                                                        getProgressDialog(MainActivity.this).dismiss();
                                                                                    }


                                                                                }
                                                                                if (daysx > 0) {


                                                                                    Log.d("DAYS LEFT", "DocumentSnapshot data: " + daysx);
                                                                                    setIsVipSubscribed(MainActivity.this, Boolean.TRUE);
                                                                                    configureViewPager(MainActivity.this, getViewPager(MainActivity.this));
                                                                                    if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                                                        getProgressDialog(MainActivity.this).dismiss();
                                                                                    }

                                                                                }
                                                                                // Returning for any count of zero or more skips the
                                                                                // else branch, so only a negative count reaches it.
                                                                                if (daysx >= 0) {
                                                                                    return;

                                                                                } else {

                                                                                    Log.d("DAYS LEFT", "DocumentSnapshot data: " + daysx);
                                                                                    // setupViewPager copies isVIP_Subscribed into
                                                                                    // fragmentArgs when it runs, so the order of these
                                                                                    // two calls decides which value the rebuilt
                                                                                    // fragments receive.
                                                                                    configureViewPager(MainActivity.this, getViewPager(MainActivity.this));
                                                                                    setIsVipSubscribed(MainActivity.this, Boolean.FALSE);
                                                                                    if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                                                        getProgressDialog(MainActivity.this).dismiss();
                                                                                    }
                                                                                }

                                                                            } else {
                                                                                if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                                                    getProgressDialog(MainActivity.this).dismiss();
                                                                                }
                                                                                String msgx = task.getException().getMessage();
                                                                                ToastHelper.makeToast(getApplicationContext(), "Error: " + msgx, Toast.LENGTH_LONG, true).show();
                                                                            }
                                                                        }
                                                                    });


                                                            Log.d("DATA", "DocumentSnapshot data: " + document.getData());
                                                        } else {
                                                            // No subscription document: the flag is cleared
                                                            // before the tabs are built, so every fragment gets
                                                            // isVIPx false.
                                                            setIsVipSubscribed(MainActivity.this, Boolean.FALSE);
                                                            if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                                getProgressDialog(MainActivity.this).dismiss();
                                                            }

                                                            configureViewPager(MainActivity.this, getViewPager(MainActivity.this));

                                                        }


                                                    } else {
                                                        // A failed subscription read shows the error, and
                                                        // setupViewPager is not called, so no tabs are built
                                                        // in this run.
                                                        if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                                            getProgressDialog(MainActivity.this).dismiss();
                                                        }
                                                        String msgx = vipsubscribertask.getException().getMessage();
                                                        ToastHelper.makeToast(getApplicationContext(), "Error: " + msgx, Toast.LENGTH_LONG, true).show();
                                                    }
                                                }
                                            });

                                }else{
                                    // The device is tagged unregistered, the overlay is closed and
                                    // the user is sent to GenderActivity; finish takes this screen
                                    // off the back stack.
                                    JSONObject tags = new JSONObject();
                                    try {
                                        tags.put("registered", "false");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    OneSignal.sendTags(tags);
                                    if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                        getProgressDialog(MainActivity.this).dismiss();
                                    }
                                    setIsUser(MainActivity.this, Boolean.FALSE);
                                    Intent intent = new Intent(MainActivity.this, GenderActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                // Runs after both the registered and unregistered branches. The
                                // overlay was already dismissed at the end of loadRemoteContent,
                                // so the checks find it not showing or null.
                                if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                    getProgressDialog(MainActivity.this).dismiss();
                                }
                                } else {
                                if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                                    getProgressDialog(MainActivity.this).dismiss();
                                }
                                String msgx = task.getException().getMessage();
                                ToastHelper.makeToast(getApplicationContext(), "Error: " + msgx, Toast.LENGTH_LONG, true).show();
                                // Task failed with an exception

                            }
                        }

                    });


        } else{

            // Without a signed-in user, the activity hands over to Register_Code and finishes; the
            // overlay dismissal below still runs.
            Intent intent = new Intent(MainActivity.this, Register_Code.class);
            startActivity(intent);
            finish();

        }
        // Runs synchronously right after the reads are queued, before any of their callbacks, so
        // the Please Wait overlay disappears while results are still loading.
        if (progressDialog123 != null && progressDialog123.isShowing()) {
            progressDialog123.dismiss();
        }
    }


    /**
     * Each link item does nothing while its field is null, which lasts until the matching
     * Firestore document has loaded. Every handled id returns true so the superclass does not
     * process it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Rate and join-group both open fb_link; no separate rating link is loaded.
            case R.id.action_rate:
                if (fb_link != null) {
                    Uri uri = Uri.parse(fb_link);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;
            //contact us
            case R.id.action_contact_us:
                // Opens a mail composer addressed to the email from support/email, with a fixed
                // subject and an empty body.
                if (abanonya_email != null) {
                    MailComposer.from(MainActivity.this)
                            .to(abanonya_email)
                            .subject("BeMyDate App Response")
                            .body("")
                            .start();
                }
                return true;
            //join fb group
            case R.id.action_join_fb_group:
                if (fb_link != null) {
                    Uri uri = Uri.parse(fb_link);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;
            case R.id.action_subscribe_telegram:
                // telegram_sub_link comes from the same support/email document as fb_link, so
                // these items become usable at the same moment.
                if (telegram_sub_link != null) {
                    Uri uri = Uri.parse(telegram_sub_link);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;
            case R.id.action_donate:
                // The payment activity starts unconditionally and needs none of the fetched
                // fields.
                Intent pi = new Intent(MainActivity.this, tap2paypdtnActivityKeCard1.class);
                startActivity(pi);
                return true;
            //share
            case R.id.action_share:
                if (share_link != null) {
                    // Any exception while building or launching the share chooser is caught with
                    // an empty handler, so the tap then has no visible effect.
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BeMyDate");
                        String shareMessage = "\nBeMyDate App Download link\n\n";
                        shareMessage = shareMessage + share_link;
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(Intent.createChooser(shareIntent, "Share Link Using"));
                    } catch (Exception e) {
                    }
                }

                return true;
            case R.id.app_privacy:
                // The privacy and terms items open their links when tapped; they can already be
                // hidden by the privacy_policy_status check in loadRemoteContent.
                if (privacy_policy_link != null) {
                    Uri uri = Uri.parse(privacy_policy_link);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }

                return true;
            case R.id.app_tos:
                if (tos_link != null) {
                    Uri uri = Uri.parse(tos_link);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;

            case R.id.action_vip_status:
                // isVIP_ takes precedence over isVIP_Subscribed. A subscriber goes to WelcomeActivityVIPExtend.
                // Anyone else goes to WelcomeActivityVIP unless the activity was started with
                // vip_paid equal to "vip" in any case; then the tap does nothing.
                if (isVIP_) {
                    ToastHelper.makeToast(getApplicationContext(), "Your a VIP member", Toast.LENGTH_LONG).show();
                } else if (isVIP_Subscribed) {
                    Intent pi_ = new Intent(MainActivity.this, WelcomeActivityVIPExtend.class);
                    // Both VIP screens receive flutterwave_enabled as an extra, which is null if
                    // payments/constants has not loaded yet.
                    pi_.putExtra("flutterwave_enabled", flutterwave_enabled);
                    startActivity(pi_);
                } else {
                    if (vip_paid == null || vip_paid.isEmpty() || !vip_paid.equalsIgnoreCase("vip")){
                        Intent pi_ = new Intent(MainActivity.this, WelcomeActivityVIP.class);
                        pi_.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(pi_);
                    }

                }
                return true;
            // Reloads the screen by finishing and restarting with the original intent, so onCreate
            // repeats every fetch and the tabs are rebuilt; the zero transitions suppress any
            // animation.
            case R.id.action_reset:
                //reset
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
                return true;
            case R.id.action_profile:
                // ViewUserProfile is resolved from this ui package, since it is not imported.
                startActivity(new Intent(MainActivity.this, ViewUserProfile.class));
                return true;
            // Any other id falls through to the superclass implementation.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
