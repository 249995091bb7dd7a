/*
 * Shows a vertical swipe stack of opposite-gender profiles loaded from Firestore, eight at a time,
 * and limits further browsing by the user's VIP state. onCreateView wires the views and ads, then
 * chains reads: tier constants, availability counts, the user's own profile (which fixes the
 * opposite gender genderP), and the VIP records that decide which first-page query is attached and
 * which OneSignal tag is sent. Each page listener puts DateModel rows into abanonyaUser, the list
 * the ProfileAdapter draws, and records lastVisible as the cursor that loadMoreDates resumes from.
 * onCardSwiped counts fully swiped stacks in ripeCount, shows interstitials and limit dialogs
 * against the per-tier counts, and either pages on for VIP users or restarts the activity and
 * prompts an upgrade. The tier dialogs call resetDates, which zeroes the count and reloads the
 * first page.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.WelcomeActivityVIPExtend;
import com.dallatra.bemydatezambia.connections.RangeLimits;
import com.dallatra.bemydatezambia.connections.SaveSharedPreference;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import adapters.DateListAdapter;
import app.connectivity.InternetConnectionHelper;
import app.profiles.ProfileAdapter;

import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;

import app.resources.ToastHelper;

import models.DateModel;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CardStackListener so that setupCardStackManager can pass this fragment to the layout
 * manager as its listener; of the six callbacks, only onCardSwiped changes state, the other five
 * just log.
 */
public class HomeFragmentNewAlgoFree extends Fragment implements CardStackListener {
    /**
     * Argument keys looked up in onCreate; when a key is absent, getString leaves the matching
     * field null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Filled in onCreateView from the fragment arguments. isVipArg only configures the
     * ProfileAdapter; the swipe, scroll and paging logic tests isVIP instead, which the Firestore
     * VIP lookups set.
     */
    public Bundle args;
    public Boolean isVipArg;
    /**
     * countedDates tracks how many profiles have been paged in: a first-page listener sets it to
     * that page's size and loadMoreDates adds each further page, e.g. 8 and then 8 more gives 16.
     */
    private int allDates, countedDates;
    /**
     * The first-page query picked by the VIP branches; it is reassigned just before each
     * addSnapshotListener call in the VIP lookup callbacks.
     */
    private Query firstQuery;
    /**
     * True until the first event of a first-page listener has been handled. While it is true,
     * added profiles are appended in query order and the cursor is set; afterwards new additions
     * go to the front of the list. resetDates raises it again, and loadMoreDates only moves the
     * cursor while it is false.
     */
    private Boolean isFirstPageFirstLoad = true;
    /**
     * Last document of the most recent non-empty page, used by loadMoreDates as the startAfter
     * cursor; while it is null the next load starts again from the top of the query.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Backing list given to ProfileAdapter when the adapter is built; after that point, each
     * insert or clear below is followed by notifyDataSetChanged so that the card stack redraws.
     */
    private List<DateModel> abanonyaUser;
    private FirebaseAuth firebaseAuth;
    private ProfileAdapter abanonyaRecyclerAdapter;
    /**
     * RecyclerView whose scroll listener, installed at the end of onCreateView, triggers paging or
     * the upgrade path when it reaches the bottom.
     */
    private RecyclerView list;
    private DateListAdapter adapter;
    private TextView tvDates;
    private OnFragmentInteractionListener mListener;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Availability counts from support/available, formatted with digit grouping (12345 becomes
     * "12,345") and shown in tvDates for the gender being browsed.
     */
    private String menAvailable, womenAvailable;
    /**
     * gender and seek come from the user's own profile. genderP is the opposite gender and serves
     * as the equality filter in every profile query: "Man" maps to "Woman", "Woman" maps to "Man",
     * and any other value leaves it unset.
     */
    private String gender, seek, genderP;
    /**
     * isVIP is the flag the swipe, scroll and reset logic tests. isVIP1 is raised by a
     * VIPPaidUsers record and isVIP2 by an unexpired VIPPaidSubscribers record. At most one tier
     * flag is true, picked from days_left. isDoneLoading turns true after a non-empty page and
     * lets usersListener show the play controls again.
     */
    private Boolean isVIP = false, isFreeTest = false, isDoneLoading = false,  maxReached = false, isVIP1 = false,  isVIP2 = false, isVIPLevelOne = false, isVIPLevelTwo = false, isVIPLevelThree = false, isVIPLevelFour = false, isVIPLevelFive = false;
    /**
     * Container for the play controls. It is shown after a non-empty first page, hidden for an
     * empty page and for later events of a first-page listener, and shown again by usersListener
     * changes once isDoneLoading is set.
     */
    private LinearLayout playlayout;
    private int queryDocSize;
    private String mParam1;
    private String mParam2;
    /**
     * Read from shared preferences in onCreateView. When it is false, the VIP branches store true
     * for later visits and build the page query without sending a vip_status tag.
     */
    private Boolean comingBack;
    /**
     * Parsed from days_left in VIPPaidSubscribers. Values from -9999 to -1 mark the subscription
     * as expired, and 0 to 90 select a VIP tier.
     */
    private Integer daysLeft;
    private FloatingActionButton floatingActionButton;
    /**
     * Watches opposite-gender profiles in the login window. It is registered without an activity,
     * so onDestroyView removes it by hand.
     */
    public  ListenerRegistration usersListener;
    /**
     * Listener of the current next-page query; loadMoreDates removes it before attaching a new
     * one, so only one next-page listener is live at a time.
     */
    private ListenerRegistration moreDatesListener;
    /**
     * Built by setupCardStackManager before the adapter is set. Its top position is the index of
     * the card on top, which onCardSwiped compares with the adapter size to detect a fully swiped
     * stack.
     */
    private CardStackLayoutManager managerx;
    private CardStackView cardStackView;
    private ImageButton playdateBtn, rewinddateBtn, resetdateBtn;
    /**
     * Number of times the whole stack has been swiped through since the view was created or
     * resetDates last ran; the ad cadence and every tier limit compare against it.
     */
    private Integer ripeCount;
    /**
     * The loaded interstitial, or null. It is cleared on dismissal, on failure to show and on
     * failure to load, and a new load starts after each dismissal.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * String forms of the constants document fields, so a stored Boolean true reads as "true" and
     * a missing field as "null". They stay null until payments/constants has loaded, and
     * onCardSwiped compares them with equalsIgnoreCase("true").
     */
    private String flutterwaveEnabled, levelOneLimitEnabled, levelTwoLimitEnabled, levelThreeLimitEnabled, levelFourLimitEnabled, levelFiveLimitEnabled;
    /**
     * Per-tier number of full stacks allowed before a limit dialog appears. They stay 0 until
     * payments/constants loads, and because ripeCount is already 1 at its first comparison, a 0
     * never matches.
     */
    private int levelFreeRippleCount, levelOneRippleCount, levelTwoRippleCount, levelThreeRippleCount, levelFourRippleCount, levelFiveRippleCount;

    /**
     * Runs after each swipe, by hand or from the play button. Two independent checks follow: a
     * free-user cap when the card at index 7 comes to the top, and an end-of-stack block that
     * fires once the top position has moved past the last card, e.g. 8 cards and top position 8.
     * Only the end-of-stack block counts stacks, shows ads and limit dialogs, and pages on or
     * restarts.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        Log.d("CardStackView", "onCardSwiped: p = " + managerx.getTopPosition() + ", d = " + direction);
        managerx.getTopPosition();
        managerx.getItemCount();
        // For free users, after seven swipes the card at index 7 is on top. The stack then jumps
        // back to index 0 and the non-cancellable free-limit dialog is shown.
        if (managerx.getTopPosition() == 7
                && !isVIP
        ) {
            cardStackView.scrollToPosition(0);
            showFreeLimitDialog();
        }
        // Holds once every card in the adapter has been swiped, because the top position then
        // equals the item count.
        if (abanonyaRecyclerAdapter.getItemCount()
                == managerx.getTopPosition()) {


            // The increment sits inside the log argument, so this line is what advances ripeCount;
            // removing or guarding the log call would stop the counting and every check below
            // would compare a stale value.
            Log.d("CARDS1x", String.valueOf(ripeCount += 1));
            // Free users see an interstitial on every second finished stack: counts 2, 4 and 6
            // show one, while 1, 3 and 5 do not. If no ad has loaded yet, only a log line is
            // written.
            if (ripeCount % 2 == 0
                    && !isVIP) {
                Log.d("CARDS2x", String.valueOf(ripeCount));
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(getActivity());
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
            }
            if (ripeCount == 2
                    && !isVIP) {
                Log.d("CARDS21x", String.valueOf(ripeCount));
            }
            // Free cap: a toast and the free-limit dialog appear when ripeCount equals
            // levelFreeRippleCount. Because the test is equality, a count of 3 fires on the third
            // finished stack and not on later ones.
            if (ripeCount == levelFreeRippleCount
                    && !isVIP) {
                Log.d("CARDS21x", String.valueOf(ripeCount));

                ToastHelper.normal(getActivity(), "Daily maximum for Free profile reached", Toast.LENGTH_LONG).show();
                showFreeLimitDialog();
            }


            // Tier checks. Each one fires only when ripeCount equals that tier's count, the user
            // is VIP and holds that tier, and the tier's limit flag reads "true". The flag string
            // must already be loaded, since it starts null. At most one tier flag is set, so at
            // most one of these five dialogs appears per swipe.
            if (ripeCount == levelOneRippleCount
                    && isVIP
                    && isVIPLevelOne
            ) {
                Log.d("CARDS21x", String.valueOf(ripeCount));
                if (levelOneLimitEnabled.equalsIgnoreCase("true")) {
                    showLevelOneLimitDialog();
                }
            }
            if (ripeCount == levelTwoRippleCount
                    && isVIP
                    && isVIPLevelTwo
            ) {
                Log.d("CARDS21x", String.valueOf(ripeCount));
                if (levelTwoLimitEnabled.equalsIgnoreCase("true")) {
                    showLevelTwoLimitDialog();
                }
            }
            if (ripeCount == levelThreeRippleCount
                    && isVIP
                    && isVIPLevelThree
            ) {
                Log.d("CARDS21x", String.valueOf(ripeCount));
                if (levelThreeLimitEnabled.equalsIgnoreCase("true")) {
                    showLevelThreeLimitDialog();
                }
            }
            if (ripeCount == levelFourRippleCount
                    && isVIP
                    && isVIPLevelFour
            ) {
                Log.d("CARDS21x", String.valueOf(ripeCount));
                if (levelFourLimitEnabled.equalsIgnoreCase("true")) {
                    showLevelFourLimitDialog();
                }
            }
            if (ripeCount == levelFiveRippleCount
                    && isVIP
                    && isVIPLevelFive
            ) {
                Log.d("CARDS21x", String.valueOf(ripeCount));
                if (levelFiveLimitEnabled.equalsIgnoreCase("true")) {
                    showLevelFiveLimitDialog();
                }
            }

            // VIP users see an interstitial on every eighth finished stack, e.g. counts 8 and 16,
            // if one has loaded.
            if (ripeCount % 8 == 0
                    && isVIP) {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(getActivity());

                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");

                }
            }

            // VIP users hide the play controls and fetch the next page straight away. Everyone
            // else triggers an activity restart, is tagged vip_status false in OneSignal and sees
            // the upgrade dialog.
            if (isVIP
            ) {
                playlayout.setVisibility(View.GONE);
                loadMoreDates();
            } else {
                System.gc();
                // Posted to the current thread's looper, so the restart runs after this callback
                // returns. It reuses the activity's own intent, finishes the activity and starts
                // it again with transition animations set to none, so the hosting activity is
                // rebuilt.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });
                JSONObject playerTags = new JSONObject();
                try {
                    playerTags.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OneSignal.sendTags(playerTags);
                showUpgradeDialog();
            }

        }
    }

    /**
     * Dragging, rewind, cancel, appear and disappear events only log the direction, ratio or
     * position; no fields change on them.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    @Override
    public void onCardRewound() {
        Log.d("CardStackView", "onCardRewound: " + managerx.getTopPosition());
    }

    @Override
    public void onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled:" + managerx.getTopPosition());
    }

    @Override
    public void onCardAppeared(View view, int position) {
        Log.d("CardStackView", "onCardAppeared: (" + position + ") ");

    }

    @Override
    public void onCardDisappeared(View view, int position) {
        Log.d("CardStackView", "onCardDisappeared: (" + position + ") ");
    }

    /**
     * Requests a new interstitial. On load it stores the ad together with a callback that clears
     * the reference and calls this method again on dismissal, so a fresh ad is requested after
     * each showing. A failed show only clears the reference, and a failed load leaves it null
     * until this method runs again.
     */
    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // Attached before the ad can be shown, so that a dismissal always leads to
                        // the next load.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                            }

                            @Override
                            public void onAdImpression() {

                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Starts paging over: it empties the list, zeroes ripeCount, raises isFirstPageFirstLoad and
     * attaches a new first-page listener for up to eight active opposite-gender profiles inside
     * the login window, newest login first. The tier limit dialogs call it, with Extend passing
     * true and Later passing false.
     */
    public void resetDates(boolean extend) {
        System.gc();
        isFirstPageFirstLoad = true;
        abanonyaUser.clear();
        abanonyaRecyclerAdapter.notifyDataSetChanged();
        // Zeroing the count makes the ad cadence and tier limits start again from the first
        // finished stack.
        ripeCount = 0;

        // Non-cancellable spinner; the listener below dismisses it on its first event, whether or
        // not the event carries results.
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Reseting Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();
        // Login window: last_login must fall between today shifted by RangeLimits.minLimit days
        // and today shifted by RangeLimits.maxLimit days.
        Calendar callendermax = Calendar.getInstance();
        callendermax.add(Calendar.DATE, RangeLimits.maxLimit);
        Log.d("DATEDXo8", callendermax.getTime().toString());
        Calendar callendermin = Calendar.getInstance();
        callendermin.add(Calendar.DATE, RangeLimits.minLimit);
        Log.d("DATEDXo88", callendermin.getTime().toString());
        // The ordering uses last_login, the same field as the range filter, which Firestore
        // requires for the first orderBy when a range filter is present. limit(8) makes one page
        // fill one card stack. The listener is bound to the activity, so Firestore removes it when
        // the activity stops.
        firebaseFirestore.collection("Users")
                .whereEqualTo("gender", genderP
                )
                .whereEqualTo("status", "active"
                )
                .whereGreaterThanOrEqualTo("last_login", callendermin.getTime()
                )
                .whereLessThanOrEqualTo("last_login", callendermax.getTime()
                )
                .orderBy("last_login", Query.Direction.DESCENDING
                )
                .limit(8)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                        // A null snapshot comes with an error; in that case only the flag reset
                        // and the HUD dismissal after this block run.
                        if (documentSnapshots != null) {

                            // On the first event, a non-empty page stores its last document as the
                            // paging cursor, records its size and shows the play controls, while
                            // an empty page hides them. Any later event on this listener hides the
                            // play controls.
                            if (isFirstPageFirstLoad) {

                                if (!documentSnapshots.isEmpty()) {

                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                                    countedDates = documentSnapshots.size();

                                    playlayout.setVisibility(View.VISIBLE);

                                    isDoneLoading = true;
                                } else {
                                    playlayout.setVisibility(View.GONE);
                                }

                            } else {
                                playlayout.setVisibility(View.GONE);
                            }

                            for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {


                                // Only ADDED changes are used. On the first event every result
                                // arrives as ADDED and is appended in query order; documents that
                                // enter the query later go to the front. MODIFIED and REMOVED
                                // changes leave the list as it is.
                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                    DateModel abanonyaUserModel = doc.getDocument().toObject(DateModel.class);
                                    if (isFirstPageFirstLoad) {
                                        abanonyaUser.add(abanonyaUserModel);
                                    } else {
                                        abanonyaUser.add(0, abanonyaUserModel);
                                    }

                                    abanonyaRecyclerAdapter.notifyDataSetChanged();


                                    progressHud.dismiss();
                                }

                            }
                        }

                        // Cleared after the first event, whether or not it carried a snapshot, so
                        // every later event takes the prepend path.
                        isFirstPageFirstLoad = false;
                        progressHud.dismiss();


                        // This sits inside the listener, so with extend true the extension screen
                        // is started on each snapshot event this listener delivers, not just the
                        // first. The flutterwaveEnabled string is passed along as an extra.
                        if (extend) {
                            Intent intent = new Intent(getActivity(), WelcomeActivityVIPExtend.class);
                            intent.putExtra("flutterwave_enabled", flutterwaveEnabled);
                            startActivity(intent);
                        }


                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reads the two optional string arguments; if the fragment was created without arguments, both
     * fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Builds the view and starts the whole load chain. In order: find views and reset counters,
     * build the card stack manager, read the isVIPx argument, start ads, create the adapter over
     * abanonyaUser, wire the buttons, then, for a signed-in user, run the nested Firestore reads
     * that end in a first-page listener. The scroll listener is installed last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_home_new_algo, container, false);
        InternetConnectionHelper helper = new InternetConnectionHelper(getActivity());
        helper.showNoConnectionDialog();
        abanonyaUser = new ArrayList<>();
        list = (RecyclerView) v.findViewById(R.id.list);
        tvDates = (TextView) v.findViewById(R.id.tvdates);
        playlayout = (LinearLayout) v.findViewById(R.id.playoutlayout);
        floatingActionButton = (FloatingActionButton) v.findViewById(R.id.gohome);
        cardStackView = v.findViewById(R.id.card_stack_view);
        playdateBtn = v.findViewById(R.id.playdate);
        rewinddateBtn = v.findViewById(R.id.rewinddate);
        resetdateBtn = v.findViewById(R.id.resetdates);
        // Reset here because a fragment instance can outlive its view; each new view starts with
        // no finished stacks and on the first-page path.
        ripeCount = 0;
        isFirstPageFirstLoad = true;

        // Must run before setLayoutManager further down, which reads managerx.
        setupCardStackManager();

        args = getArguments();
        // getArguments() must not be null at this point. A missing isVIPx key gives false.
        isVipArg = args.getBoolean("isVIPx");

        // Initializes the Mobile Ads SDK. The completion callback is empty, and the interstitial
        // load below does not wait for it.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // Callback for the first interstitial. On dismissal it clears the reference and hands
        // further loading to loadInterstitialAd, whose own callback repeats the cycle.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        loadInterstitialAd();
                    }
                };


        AdRequest adRequest = new AdRequest.Builder().build();
        // Initial interstitial load. Until onAdLoaded runs, mInterstitialAd stays null and the
        // swipe handler only logs instead of showing an ad.
        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });

        // comingBack picks between the two VIP query branches later. It is read only once here, so
        // a true stored by those branches takes effect the next time a view is created.
        comingBack = SaveSharedPreference.getPrefComingBack(getActivity());
        abanonyaUser.clear();
        firebaseAuth = FirebaseAuth.getInstance();
        // The adapter is built over abanonyaUser; the listeners below change that list and then
        // call notifyDataSetChanged rather than handing the adapter a new list.
        abanonyaRecyclerAdapter = new ProfileAdapter(abanonyaUser, isVipArg);
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(abanonyaRecyclerAdapter);
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Asks Firestore to clear its on-device persisted data before the reads below are issued.
        firebaseFirestore.clearPersistence();
        // The play button swipes the top card upward with a 200 ms accelerating animation. This
        // goes through onCardSwiped just like a swipe by hand, so it counts toward the limits.
        playdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();
            }
        });
        // The rewind button brings the last swiped card back from below with a 200 ms decelerating
        // animation. onCardRewound only logs, so ripeCount does not go down.
        rewinddateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();

                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();
            }
        });
        // The reset button shows free users the non-cancellable free-limit dialog. VIP users get a
        // toast and a full process restart into MainActivity through ProcessPhoenix.
        resetdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isVIP
                ) {
                    showFreeLimitDialog();

                } else {
                    ToastHelper.normal(getActivity(), "App refreshing", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    ProcessPhoenix.triggerRebirth(getActivity(), intent);

                }
            }
        });


        // The home button restarts the app process into MainActivity whatever the VIP state.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                ToastHelper.normal(getActivity(), "App refreshing2", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);

            }
        });
        // Everything below needs a signed-in user; without one, no profiles are queried and the
        // stack stays empty.
        if (firebaseAuth.getCurrentUser() != null) {

            // Blocks input while the chain runs. The support/available chain dismisses it on each
            // failure or empty result, and the first-page listeners dismiss it when their first
            // event arrives.
            final KProgressHUD hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // Reads the tier constants. No ordering links this read to the support/available chain
            // below; both are started one after the other and finish independently.
            firebaseFirestore.collection("payments").document("constants")
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task
                ) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {


                            // Each ripple count field must be present, since toString is called on
                            // it, and must hold text that Integer.valueOf accepts; e.g. a stored
                            // number 3 becomes "3" and then 3. The limit flags go through
                            // String.valueOf, so a missing flag becomes "null".
                            flutterwaveEnabled = String.valueOf(document.getData().get("flutterwave_enabled"));
                            levelFreeRippleCount = Integer.valueOf(document.getData().get("levelfree_ripple_count").toString());
                            levelOneLimitEnabled = String.valueOf(document.getData().get("levelone_limit_enabled"));
                            levelOneRippleCount = Integer.valueOf(document.getData().get("levelone_ripple_count").toString());
                            levelTwoLimitEnabled = String.valueOf(document.getData().get("leveltwo_limit_enabled"));
                            levelTwoRippleCount = Integer.valueOf(document.getData().get("leveltwo_ripple_count").toString());
                            levelThreeLimitEnabled = String.valueOf(document.getData().get("levelthree_limit_enabled"));
                            levelThreeRippleCount = Integer.valueOf(document.getData().get("levelthree_ripple_count").toString());
                            levelFourLimitEnabled = String.valueOf(document.getData().get("levelfour_limit_enabled"));
                            levelFourRippleCount = Integer.valueOf(document.getData().get("levelfour_ripple_count").toString());
                            levelFiveLimitEnabled = String.valueOf(document.getData().get("levelfive_limit_enabled"));
                            levelFiveRippleCount = Integer.valueOf(document.getData().get("levelfive_ripple_count").toString());


                        }
                    }
                }
            });

            // Second read. Its success starts the profile lookup, then the VIP checks, and finally
            // the first-page listener. A failed read or a missing document only dismisses the HUD.
            firebaseFirestore.collection("support").document("available")
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task
                ) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {


                            // Groups digits in threes, e.g. 1234567 becomes "1,234,567". Both
                            // fields must hold numbers, because Format.format rejects other types.
                            Format formatter = new DecimalFormat("###,###,###,###,###");

                            menAvailable = formatter.format(document.getData().get("men_available_new"));

                            womenAvailable = formatter.format(document.getData().get("women_available_new"));


                            String user_id = firebaseAuth.getCurrentUser()

                                    .getUid();


                            // Loads the user's own profile. Its gender decides genderP, and its
                            // fields are sent to OneSignal and AppsFlyer before any profiles are
                            // queried.
                            firebaseFirestore.collection("Users")
                                    .document(user_id)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(Task<DocumentSnapshot> task1

                                        ) {
                                            if (task1.isSuccessful()) {
                                                DocumentSnapshot document = task1.getResult();
                                                if (document.exists()) {


                                                    gender = (String) document.getData().get("gender");

                                                    seek = (String) document.getData().get("seek");

                                                    // Links this OneSignal device to the registration
                                                    // phone number as its external user id; the
                                                    // completion handler does nothing.
                                                    OneSignal.setExternalUserId((String) document.getData().get("reg_phonenumber"), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                                        @Override
                                                        public void onComplete(JSONObject results) {



                                                        }
                                                    });

                                                    // Profile fields are sent as OneSignal tags. Each
                                                    // field must be a String or absent; an absent field
                                                    // passes null, which JSONObject.put handles by
                                                    // leaving that key out.
                                                    JSONObject playerTags = new JSONObject();
                                                    try {
                                                        playerTags.put("gender", gender);
                                                        playerTags.put("seeking", seek);
                                                        playerTags.put("name", (String) document.getData().get("name"));
                                                        playerTags.put("dob", (String) document.getData().get("dob"));
                                                        playerTags.put("reg_phonenumber", (String) document.getData().get("reg_phonenumber"));
                                                        playerTags.put("alt_phonenumber", (String) document.getData().get("phonenumber"));
                                                        playerTags.put("user_id", (String) document.getData().get("user_id"));
                                                        playerTags.put("location", (String) document.getData().get("location"));
                                                        playerTags.put("country", (String) document.getData().get("country"));
                                                        playerTags.put("about_u", (String) document.getData().get("about_u"));
                                                        playerTags.put("interests", (String) document.getData().get("interests"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    OneSignal.sendTags(playerTags);
                                                    // Logs an af_content_view event to AppsFlyer with
                                                    // the phone number, user id and name as its three
                                                    // parameters.
                                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                                    eventValue.put("af_param_1", (String) document.getData().get("reg_phonenumber"));
                                                    eventValue.put("af_param_2", (String) document.getData().get("user_id"));
                                                    eventValue.put("af_param_3", (String) document.getData().get("name"));
                                                    AppsFlyerLib.getInstance().logEvent(getActivity(), "af_content_view", eventValue);

                                                    // An empty or missing gender skips the profile
                                                    // queries and VIP checks entirely and only dismisses
                                                    // the HUD.
                                                    if (!TextUtils.isEmpty(gender)) {

                                                        // Opposite-gender mapping with a case-insensitive
                                                        // match, e.g. "man" also selects "Woman". The label
                                                        // includes the formatted count when that count is
                                                        // non-empty.
                                                        if (gender.equalsIgnoreCase("Man")) {
                                                            genderP = "Woman";
                                                            if (womenAvailable == null || womenAvailable.isEmpty()) {
                                                                tvDates.setText("Women Available");
                                                            } else {
                                                                tvDates.setText("Women Available: " + womenAvailable);
                                                            }
                                                            tvDates.setVisibility(View.VISIBLE);
                                                        } else {
                                                            // A gender other than Man or Woman leaves genderP
                                                            // and tvDates unchanged, but the queries below still
                                                            // run with whatever genderP holds.
                                                            if (gender.equalsIgnoreCase("Woman")) {
                                                                genderP = "Man";
                                                                if (menAvailable == null || menAvailable.isEmpty()) {
                                                                    tvDates.setText("Men Available");
                                                                } else {
                                                                    tvDates.setText("Men Available: " + menAvailable);
                                                                }
                                                                tvDates.setVisibility(View.VISIBLE);
                                                            }

                                                        }
                                                        // Same login window as the page queries: last_login
                                                        // from today plus minLimit days to today plus
                                                        // maxLimit days.
                                                        Calendar callendermax = Calendar.getInstance();
                                                        callendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                        Log.d("DATEDX", callendermax.toString());
                                                        Log.d("DATEDXo1e", callendermax.getTime().toString());
                                                        Calendar callendermin = Calendar.getInstance();
                                                        callendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                        Log.d("DATEDXo11e", callendermin.getTime().toString());
                                                        // Watches all opposite-gender profiles in the
                                                        // window, with no status filter and no limit. It
                                                        // never changes the list; on any added, modified or
                                                        // removed document it shows the play controls again
                                                        // once a page has loaded. Error events are logged
                                                        // and skipped.
                                                        usersListener = firebaseFirestore.collection("Users")
                                                                .whereEqualTo("gender", genderP

                                                                )
                                                                .whereGreaterThanOrEqualTo("last_login", callendermin.getTime())
                                                                .whereLessThanOrEqualTo("last_login", callendermax.getTime())

                                                                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                                                                        @Nullable FirebaseFirestoreException e) {
                                                                        if (e != null) {
                                                                            Log.w("TAGO", "listen:error", e);
                                                                            return;
                                                                        }

                                                                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                                            switch (dc.getType()) {
                                                                                case ADDED:
                                                                                    if (isDoneLoading
                                                                                            && playlayout.getVisibility() != View.VISIBLE
                                                                                    ) {
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;
                                                                                case MODIFIED:
                                                                                    if (isDoneLoading
                                                                                            && playlayout.getVisibility() != View.VISIBLE
                                                                                    ) {
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;
                                                                                case REMOVED:
                                                                                    if (isDoneLoading
                                                                                            && playlayout.getVisibility() != View.VISIBLE
                                                                                    ) {
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;
                                                                            }
                                                                        }

                                                                    }
                                                                });


                                                        // VIP state is settled in two steps. A VIPPaidUsers
                                                        // record for this uid makes the user VIP outright;
                                                        // without one, the VIPPaidSubscribers record decides
                                                        // by days_left.
                                                        if (firebaseAuth.getCurrentUser() != null) {

                                                            final String uid = firebaseAuth.getCurrentUser().getUid();
                                                            firebaseFirestore.collection("VIPPaidUsers").document(uid)
                                                                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull

                                                                                               Task<DocumentSnapshot> task
                                                                ) {

                                                                    if (task.isSuccessful()) {
                                                                        DocumentSnapshot document = task.getResult();
                                                                        if (document.exists()) {
                                                                            // The VIP state is stored both in the field that the
                                                                            // swipe logic reads and in shared preferences.
                                                                            isVIP = true;
                                                                            SaveSharedPreference.setPrefVipStatus(getActivity(), true);

                                                                            isVIP1 = true;

                                                                            // Because && binds tighter than ||, this reads
                                                                            // (!isVIP && ripeCount < 6) || ((isVIP2 || isVIP1)
                                                                            // && isVIP). Right after the two assignments above,
                                                                            // isVIP and isVIP1 are both true, so the first
                                                                            // branch runs.
                                                                            if (!isVIP && ripeCount < 6
                                                                                    || (isVIP2 || isVIP1) && isVIP) {
                                                                                // On a first visit (comingBack false) the flag is
                                                                                // stored and the page query is built. On a returning
                                                                                // visit the same query is built and vip_status true
                                                                                // is also sent.
                                                                                if (comingBack
                                                                                ) {
                                                                                    if (isVIP || !isVIP && ripeCount < 6) {
                                                                                        Calendar calendermax = Calendar.getInstance();
                                                                                        calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                        Log.d("DATEDX", calendermax.toString());
                                                                                        Log.d("DATEDXo1", calendermax.getTime().toString());
                                                                                        Calendar calendermin = Calendar.getInstance();
                                                                                        calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                        Log.d("DATEDXo11", calendermin.getTime().toString());
                                                                                        // Page query: up to eight active opposite-gender
                                                                                        // profiles in the login window, newest last_login
                                                                                        // first. The listener attached after this if/else
                                                                                        // fills the stack from it.
                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                .whereEqualTo("gender", genderP
                                                                                                )
                                                                                                .whereEqualTo("status", "active"
                                                                                                )
                                                                                                .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                                )
                                                                                                .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                                )
                                                                                                .orderBy("last_login", Query.Direction.DESCENDING
                                                                                                )
                                                                                                .limit(8);
                                                                                        JSONObject playerTags = new JSONObject();
                                                                                        try {
                                                                                            playerTags.put("vip_status", "true");
                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                        }

                                                                                        OneSignal.sendTags(playerTags);
                                                                                    }
                                                                                } else {
                                                                                    // Stores true for later visits; the comingBack field
                                                                                    // itself keeps its value until the next view is
                                                                                    // created.
                                                                                    SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                    Calendar calendermax = Calendar.getInstance();
                                                                                    calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                    Log.d("DATEDXo2", calendermax.getTime().toString());
                                                                                    Calendar calendermin = Calendar.getInstance();
                                                                                    calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                    Log.d("DATEDXo22", calendermin.getTime().toString());
                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                            .whereEqualTo("gender", genderP
                                                                                            )
                                                                                            .whereEqualTo("status", "active"
                                                                                            )
                                                                                            .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                            )
                                                                                            .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                            )
                                                                                            .orderBy("last_login", Query.Direction.DESCENDING
                                                                                            )
                                                                                            .limit(8);


                                                                                }

                                                                            } else if (!isVIP && ripeCount < 6) {

                                                                                Calendar calendermax = Calendar.getInstance();
                                                                                calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                Log.d("DATEDX", calendermax.toString());
                                                                                Log.d("DATEDX", calendermax.getTime().toString());
                                                                                Calendar calendermin = Calendar.getInstance();
                                                                                calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                Log.d("DATEDXo1", calendermin.getTime().toString());
                                                                                // Free form of the page query. Unlike the other page
                                                                                // queries, it sets no orderBy.
                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                        .whereEqualTo("gender", genderP
                                                                                        )
                                                                                        .whereEqualTo("status", "active"
                                                                                        )
                                                                                        .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                        )
                                                                                        .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                        )
                                                                                        .limit(8);
                                                                                JSONObject playerTags = new JSONObject();
                                                                                try {
                                                                                    playerTags.put("vip_status", "false");
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                OneSignal.sendTags(playerTags);
                                                                                // The upgrade dialog opens on top of the stack while
                                                                                // the free page still loads below it.
                                                                                showUpgradeDialog();
                                                                            }
                                                                            // Activity-scoped first-page listener, handled the
                                                                            // same way as in resetDates. The first event sets
                                                                            // the cursor, the count and the play controls; ADDED
                                                                            // documents are appended on that event and prepended
                                                                            // afterwards; the HUD is dismissed.
                                                                            firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                    if (documentSnapshots != null) {

                                                                                        if (isFirstPageFirstLoad) {

                                                                                            if (!documentSnapshots.isEmpty()) {

                                                                                                lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                                                                                                countedDates = documentSnapshots.size();
                                                                                                Log.d("DATEDXcc", String.valueOf(countedDates));
                                                                                                playlayout.setVisibility(View.VISIBLE);

                                                                                                isDoneLoading = true;
                                                                                            } else {
                                                                                                playlayout.setVisibility(View.GONE);
                                                                                            }

                                                                                        } else {
                                                                                            playlayout.setVisibility(View.GONE);
                                                                                        }

                                                                                        for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {


                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                DateModel abanonyaUserModel = doc.getDocument().toObject(DateModel.class);
                                                                                                if (isFirstPageFirstLoad) {
                                                                                                    abanonyaUser.add(abanonyaUserModel);
                                                                                                } else {
                                                                                                    abanonyaUser.add(0, abanonyaUserModel);
                                                                                                }

                                                                                                abanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                                // Dismissing here and again after the loop ensures
                                                                                                // the HUD closes even when the first event adds
                                                                                                // nothing.
                                                                                                hud.dismiss();
                                                                                            }

                                                                                        }
                                                                                    }

                                                                                    isFirstPageFirstLoad = false;
                                                                                    hud.dismiss();

                                                                                }
                                                                            });
                                                                        } else {

                                                                            isVIP = false;
                                                                            SaveSharedPreference.setPrefVipStatus(getActivity(), false);

                                                                            // Without a VIPPaidUsers record the subscription
                                                                            // document decides; if that document is also
                                                                            // missing, the user is treated as free.
                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(uid)
                                                                                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task
                                                                                ) {

                                                                                    if (task.isSuccessful()) {
                                                                                        DocumentSnapshot document = task.getResult();
                                                                                        if (document.exists()) {

                                                                                            // days_left must be present and numeric.
                                                                                            // String.valueOf turns the stored value into text,
                                                                                            // e.g. a stored 12 into "12", which Integer.valueOf
                                                                                            // parses; an absent field gives "null", which
                                                                                            // Integer.valueOf rejects.
                                                                                            daysLeft = Integer.valueOf(String.valueOf(document.getData().get("days_left")));
                                                                                            Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(daysLeft));
                                                                                            // Expired band: -9999 to -1 days. A value of -3, for
                                                                                            // example, marks the user free, tags vip_status
                                                                                            // expired and shows the upgrade dialog. Values of
                                                                                            // -10000 or below skip this band and fall into the
                                                                                            // VIP branch with no tier.
                                                                                            if (daysLeft < 0 && daysLeft > -10000) {
                                                                                                isVIP = false;
                                                                                                SaveSharedPreference.setPrefVipStatus(getActivity(), false);
                                                                                                Calendar calendermax = Calendar.getInstance();
                                                                                                calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                Log.d("DATEDX", calendermax.toString());
                                                                                                Log.d("DATEDXo3", calendermax.getTime().toString());
                                                                                                Calendar calendermin = Calendar.getInstance();
                                                                                                calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                Log.d("DATEDXo33", calendermin.getTime().toString());
                                                                                                SimpleDateFormat newFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                                        .whereEqualTo("gender", genderP
                                                                                                        )
                                                                                                        .whereEqualTo("status", "active"
                                                                                                        )
                                                                                                        .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                                        )
                                                                                                        .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                                        )
                                                                                                        .orderBy("last_login", Query.Direction.DESCENDING
                                                                                                        )
                                                                                                        .limit(8);
                                                                                                JSONObject playerTags = new JSONObject();
                                                                                                try {
                                                                                                    playerTags.put("vip_status", "expired");
                                                                                                } catch (JSONException e) {
                                                                                                    e.printStackTrace();
                                                                                                }

                                                                                                OneSignal.sendTags(playerTags);
                                                                                                showUpgradeDialog();
                                                                                                // Same first-page handling as the other listeners:
                                                                                                // cursor, count and controls on the first event,
                                                                                                // append then and prepend later.
                                                                                                firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                    @Override
                                                                                                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                                        if (documentSnapshots != null) {

                                                                                                            if (isFirstPageFirstLoad) {

                                                                                                                if (!documentSnapshots.isEmpty()) {

                                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                                                                                                                    countedDates = documentSnapshots.size();

                                                                                                                    playlayout.setVisibility(View.VISIBLE);

                                                                                                                    isDoneLoading = true;
                                                                                                                } else {
                                                                                                                    playlayout.setVisibility(View.GONE);
                                                                                                                }

                                                                                                            } else {
                                                                                                                playlayout.setVisibility(View.GONE);
                                                                                                            }

                                                                                                            for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {


                                                                                                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                    DateModel abanonyaUserModel = doc.getDocument().toObject(DateModel.class);
                                                                                                                    if (isFirstPageFirstLoad) {
                                                                                                                        abanonyaUser.add(abanonyaUserModel);
                                                                                                                    } else {
                                                                                                                        abanonyaUser.add(0, abanonyaUserModel);
                                                                                                                    }

                                                                                                                    abanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                                                    hud.dismiss();
                                                                                                                }

                                                                                                            }
                                                                                                        }

                                                                                                        isFirstPageFirstLoad = false;
                                                                                                        hud.dismiss();

                                                                                                    }
                                                                                                });

                                                                                            } else {
                                                                                                // Any days_left outside the expired band counts as
                                                                                                // VIP; isVIP2 records that the VIP state came from
                                                                                                // the subscription record.
                                                                                                isVIP = true;
                                                                                                SaveSharedPreference.setPrefVipStatus(getActivity(), true);

                                                                                                isVIP2 = true;
                                                                                                // Tier from days_left: 0–1 is tier one, 2–7 tier
                                                                                                // two, 8–14 tier three, 15–30 tier four and 31–90
                                                                                                // tier five; e.g. 10 days gives tier three. Outside
                                                                                                // 0–90 all tier flags stay false, so no tier limit
                                                                                                // in onCardSwiped can fire.
                                                                                                if (daysLeft >= 0 && daysLeft <= 90
                                                                                                ) {
                                                                                                    // All tiers are cleared first so that exactly one is
                                                                                                    // set for values from 0 to 90.
                                                                                                    isVIPLevelOne = false;
                                                                                                    isVIPLevelTwo = false;
                                                                                                    isVIPLevelThree = false;
                                                                                                    isVIPLevelFour = false;
                                                                                                    isVIPLevelFive = false;
                                                                                                    if (daysLeft >= 0 && daysLeft <= 1
                                                                                                    ) {
                                                                                                        isVIPLevelOne = true;
                                                                                                    } else if (daysLeft >= 2 && daysLeft <= 7
                                                                                                    ) {
                                                                                                        isVIPLevelTwo = true;
                                                                                                    } else if (daysLeft >= 8 && daysLeft <= 14
                                                                                                    ) {
                                                                                                        isVIPLevelThree = true;
                                                                                                    } else if (daysLeft >= 15 && daysLeft <= 30
                                                                                                    ) {
                                                                                                        isVIPLevelFour = true;
                                                                                                    } else if (daysLeft >= 31 && daysLeft <= 90
                                                                                                    ) {
                                                                                                        isVIPLevelFive = true;
                                                                                                    }
                                                                                                } else {
                                                                                                    isVIPLevelOne = false;
                                                                                                    isVIPLevelTwo = false;
                                                                                                    isVIPLevelThree = false;
                                                                                                    isVIPLevelFour = false;
                                                                                                    isVIPLevelFive = false;
                                                                                                }
                                                                                                // Same precedence as in the VIPPaidUsers branch.
                                                                                                // Here isVIP and isVIP2 are true, so the first
                                                                                                // branch is taken.
                                                                                                if (!isVIP && ripeCount < 6
                                                                                                        || (isVIP2 || isVIP1) && isVIP) {


                                                                                                    // Returning visits also tag vip_status true; a first
                                                                                                    // visit stores the flag and builds the same ordered
                                                                                                    // query without tagging.
                                                                                                    if (comingBack) {
                                                                                                        if (!isVIP && ripeCount < 6 || isVIP) {

                                                                                                            Calendar calendermax = Calendar.getInstance();
                                                                                                            calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                            Log.d("DATEDXo4", calendermax.getTime().toString());
                                                                                                            Calendar calendermin = Calendar.getInstance();
                                                                                                            calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                            Log.d("DATEDXo44", calendermin.getTime().toString());
                                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                                    .whereEqualTo("gender", genderP
                                                                                                                    )
                                                                                                                    .whereEqualTo("status", "active"
                                                                                                                    )
                                                                                                                    .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                                                    )
                                                                                                                    .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                                                    )
                                                                                                                    .orderBy("last_login", Query.Direction.DESCENDING
                                                                                                                    )
                                                                                                                    .limit(8);
                                                                                                            JSONObject playerTags = new JSONObject();
                                                                                                            try {
                                                                                                                playerTags.put("vip_status", "true");
                                                                                                            } catch (JSONException e) {
                                                                                                                e.printStackTrace();
                                                                                                            }

                                                                                                            OneSignal.sendTags(playerTags);
                                                                                                        }
                                                                                                    } else {
                                                                                                        SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                                        Calendar calendermax = Calendar.getInstance();
                                                                                                        calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                        Log.d("DATEDXo5", calendermax.getTime().toString());
                                                                                                        Calendar calendermin = Calendar.getInstance();
                                                                                                        calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                        Log.d("DATEDXo55", calendermin.getTime().toString());
                                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                                .whereEqualTo("gender", genderP
                                                                                                                )
                                                                                                                .whereEqualTo("status", "active"
                                                                                                                )
                                                                                                                .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                                                )
                                                                                                                .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                                                )
                                                                                                                .orderBy("last_login", Query.Direction.DESCENDING
                                                                                                                )
                                                                                                                .limit(8);


                                                                                                    }

                                                                                                } else if (!isVIP && ripeCount < 6) {

                                                                                                    Calendar calendermax = Calendar.getInstance();
                                                                                                    calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                    Log.d("DATEDXo6", calendermax.getTime().toString());
                                                                                                    Calendar calendermin = Calendar.getInstance();
                                                                                                    calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                    Log.d("DATEDXo66", calendermin.getTime().toString());
                                                                                                    // Free form of the page query with no orderBy,
                                                                                                    // matching the one in the VIPPaidUsers branch.
                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", genderP
                                                                                                            )
                                                                                                            .whereEqualTo("status", "active"
                                                                                                            )
                                                                                                            .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                                            )
                                                                                                            .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                                            )

                                                                                                            .limit(8);
                                                                                                    JSONObject playerTags = new JSONObject();
                                                                                                    try {
                                                                                                        playerTags.put("vip_status", "false");
                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }

                                                                                                    OneSignal.sendTags(playerTags);
                                                                                                    showUpgradeDialog();
                                                                                                }
                                                                                                // The listener is attached after the if/else, so it
                                                                                                // uses whichever firstQuery the branch above
                                                                                                // assigned.
                                                                                                firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                    @Override
                                                                                                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                                        if (documentSnapshots != null) {

                                                                                                            if (isFirstPageFirstLoad) {

                                                                                                                if (!documentSnapshots.isEmpty()) {

                                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                                                                                                                    countedDates = documentSnapshots.size();

                                                                                                                    playlayout.setVisibility(View.VISIBLE);

                                                                                                                    isDoneLoading = true;

                                                                                                                } else {

                                                                                                                    playlayout.setVisibility(View.GONE);

                                                                                                                }

                                                                                                            } else {

                                                                                                                playlayout.setVisibility(View.GONE);

                                                                                                            }

                                                                                                            for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {


                                                                                                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                    DateModel abanonyaUserModel = doc.getDocument().toObject(DateModel.class);
                                                                                                                    if (isFirstPageFirstLoad) {
                                                                                                                        abanonyaUser.add(abanonyaUserModel);
                                                                                                                    } else {
                                                                                                                        abanonyaUser.add(0, abanonyaUserModel);
                                                                                                                    }

                                                                                                                    abanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                                                    hud.dismiss();

                                                                                                                }

                                                                                                            }
                                                                                                        }

                                                                                                        isFirstPageFirstLoad = false;
                                                                                                        hud.dismiss();

                                                                                                    }
                                                                                                });
                                                                                            }


                                                                                        } else {

                                                                                            // No subscription record means a free user:
                                                                                            // vip_status false tag, upgrade dialog, and the
                                                                                            // ordered page query.
                                                                                            isVIP = false;
                                                                                            SaveSharedPreference.setPrefVipStatus(getActivity(), false);
                                                                                            Calendar calendermax = Calendar.getInstance();
                                                                                            calendermax.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                            Log.d("DATEDXo7", calendermax.getTime().toString());
                                                                                            Calendar calendermin = Calendar.getInstance();
                                                                                            calendermin.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                            Log.d("DATEDXo77", calendermin.getTime().toString());
                                                                                            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                    .whereEqualTo("gender", genderP
                                                                                                    )
                                                                                                    .whereEqualTo("status", "active"
                                                                                                    )
                                                                                                    .whereGreaterThanOrEqualTo("last_login", calendermin.getTime()
                                                                                                    )
                                                                                                    .whereLessThanOrEqualTo("last_login", calendermax.getTime()
                                                                                                    )
                                                                                                    .orderBy("last_login", Query.Direction.DESCENDING
                                                                                                    )
                                                                                                    .limit(8);
                                                                                            JSONObject playerTags = new JSONObject();
                                                                                            try {
                                                                                                playerTags.put("vip_status", "false");
                                                                                            } catch (JSONException e) {
                                                                                                e.printStackTrace();
                                                                                            }

                                                                                            OneSignal.sendTags(playerTags);
                                                                                            showUpgradeDialog();
                                                                                            // Same first-page handling as the listeners above.
                                                                                            firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                                    if (documentSnapshots != null) {

                                                                                                        if (isFirstPageFirstLoad) {

                                                                                                            if (!documentSnapshots.isEmpty()) {

                                                                                                                lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                                                                                                                countedDates = documentSnapshots.size();

                                                                                                                playlayout.setVisibility(View.VISIBLE);

                                                                                                                isDoneLoading = true;
                                                                                                            } else {
                                                                                                                playlayout.setVisibility(View.GONE);
                                                                                                            }

                                                                                                        } else {
                                                                                                            playlayout.setVisibility(View.GONE);
                                                                                                        }

                                                                                                        for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {


                                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                DateModel abanonyaUserModel = doc.getDocument().toObject(DateModel.class);
                                                                                                                if (isFirstPageFirstLoad) {
                                                                                                                    abanonyaUser.add(abanonyaUserModel);
                                                                                                                } else {
                                                                                                                    abanonyaUser.add(0, abanonyaUserModel);
                                                                                                                }

                                                                                                                abanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                                                hud.dismiss();
                                                                                                            }

                                                                                                        }
                                                                                                    }

                                                                                                    isFirstPageFirstLoad = false;
                                                                                                    hud.dismiss();

                                                                                                }
                                                                                            });

                                                                                        }

                                                                                    } else {

                                                                                        // A failed subscription read shows its error message
                                                                                        // as a toast through the container's context and
                                                                                        // dismisses the HUD.
                                                                                        String message = task.getException().getMessage();

                                                                                        ToastHelper.error(container.getContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                                                                        hud.dismiss();

                                                                                    }

                                                                                }
                                                                            });


                                                                        }
                                                                    } else {

                                                                        // A failed VIPPaidUsers read is reported the same
                                                                        // way.
                                                                        String message = task.getException().getMessage();

                                                                        ToastHelper.error(container.getContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                                                        hud.dismiss();

                                                                    }

                                                                }
                                                            });
                                                        }


                                                    } else {
                                                        hud.dismiss();
                                                    }


                                                } else {
                                                    hud.dismiss();
                                                }
                                            } else {

                                                // A failed profile read also ends the wait with an
                                                // error toast.
                                                String message = task1.getException().getMessage();

                                                ToastHelper.error(getActivity(), "Error: " + message, Toast.LENGTH_LONG, true).show();

                                                hud.dismiss();

                                            }

                                        }

                                    });


                        } else {
                            hud.dismiss();
                        }
                    } else {
                        hud.dismiss();
                    }
                }
            });
        }


        // Paging trigger for the RecyclerView. canScrollVertically(1) returning false means the
        // list cannot move further down, and nothing happens unless the adapter holds at least one
        // full page of eight profiles.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                if (reachedBottom) {
                    if (abanonyaRecyclerAdapter.getItemCount() >= 8) {
                        // Free users get a toast, a restart posted to the looper, a vip_status
                        // false tag and the upgrade dialog; VIP users load the next page. Because
                        // this sits in onScrolled, it can run on several scroll callbacks in a row
                        // while the list is at the bottom.
                        if (!isVIP
                        ) {
                            ToastHelper.normal(container.getContext(), "VIP subscription needed to view more dates.", Toast.LENGTH_LONG).show();
                        }
                        if (isVIP
                        ) {
                            loadMoreDates();
                        } else {
                            System.gc();
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getActivity().getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    getActivity().overridePendingTransition(0, 0);
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(0, 0);
                                    startActivity(intent);
                                }
                            });
                            JSONObject playerTags = new JSONObject();
                            try {
                                playerTags.put("vip_status", "false");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            OneSignal.sendTags(playerTags);
                            showUpgradeDialog();
                        }

                    }
                }

            }
        });

        return v;
    }


    /**
     * Empties the shared list and removes usersListener. That listener was registered without an
     * activity, so it is not removed when the activity stops.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
        abanonyaUser.clear();
        abanonyaRecyclerAdapter.notifyDataSetChanged();
        if (usersListener != null) {
            usersListener.remove();
        }
        String log = "Tag";
        Log.d(log, "FragmentA" + ".onDestroyView() has been called.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Configures the stack: cards stacked from the top with three visible, each lower card offset
     * by 8 and scaled by 0.9, a swipe counted once the drag passes 0.2 of the threshold distance,
     * at most 45 degrees of rotation, and vertical movement only. AutomaticAndManual lets both the
     * play button's swipe() and drags by hand move cards. Passing this fragment as the listener is
     * what routes swipes to onCardSwiped.
     */
    public final void setupCardStackManager() {
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);

        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.9f);
        managerx.setSwipeThreshold(0.2f);
        managerx.setMaxDegree(45.0f);
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        managerx.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
    }

    /**
     * Replaces the stack with the next page. It clears the list, removes any previous next-page
     * listener and listens to up to eight profiles after lastVisible in the same filtered, ordered
     * query. A non-empty page moves the cursor and adds to countedDates; an empty page restarts
     * the activity. onCardSwiped and the scroll listener call it for VIP users.
     */
    public void loadMoreDates() {
        System.gc();
        abanonyaUser.clear();
        abanonyaRecyclerAdapter.notifyDataSetChanged();

        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading More Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();
        Calendar callendermax = Calendar.getInstance();
        callendermax.add(Calendar.DATE, RangeLimits.maxLimit);
        Log.d("DATEDXo8", callendermax.getTime().toString());
        Calendar callendermin = Calendar.getInstance();
        callendermin.add(Calendar.DATE, RangeLimits.minLimit);
        Log.d("DATEDXo88", callendermin.getTime().toString());
        if (moreDatesListener != null) {
            moreDatesListener.remove();
        }
        // Same filters and ordering as the first-page queries; the cursor and the page size are
        // applied on the next statement.
        Query nextQuery = firebaseFirestore.collection("Users")
                .orderBy("last_login", Query.Direction.DESCENDING
                )
                .whereEqualTo("gender", genderP
                )
                .whereEqualTo("status", "active"
                )
                .whereGreaterThanOrEqualTo("last_login", callendermin.getTime()
                )
                .whereLessThanOrEqualTo("last_login", callendermax.getTime()
                );

        // With lastVisible null, e.g. before any page has loaded, the query starts from the top
        // and returns the first page again.
        moreDatesListener = (lastVisible != null ? nextQuery.startAfter(lastVisible) : nextQuery)


                .limit(8)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                        if (documentSnapshots != null) {

                            // While isFirstPageFirstLoad is still true, a non-empty result neither
                            // moves the cursor nor adds to the count, so the following call would
                            // fetch the same page again.
                            if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                                countedDates += documentSnapshots.size();
                                Log.d("CARDS3x", String.valueOf(countedDates));

                                playlayout.setVisibility(View.VISIBLE);

                                isDoneLoading = true;
                            } else if (documentSnapshots.isEmpty()) {
                                ToastHelper.normal(getActivity(), "Refreshing App with new Dates", Toast.LENGTH_LONG).show();
                                playlayout.setVisibility(View.GONE);
                                cardStackView.setVisibility(View.GONE);
                                System.gc();
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = getActivity().getIntent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        getActivity().overridePendingTransition(0, 0);
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, 0);
                                        startActivity(intent);
                                    }
                                });
                                progressHud.dismiss();
                            }

                            // Each ADDED document is appended in query order, later events
                            // included, because this path has no prepend branch.
                            for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {


                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                    DateModel abanonyaUserModel = doc.getDocument().toObject(DateModel.class);
                                    abanonyaUser.add(abanonyaUserModel);
                                    abanonyaRecyclerAdapter.notifyDataSetChanged();
                                    progressHud.dismiss();
                                }

                            }
                        }


                    }
                });


    }

    /**
     * Non-cancellable dialog. Upgrade opens WelcomeActivityVIP with the flutterwaveEnabled string,
     * which is null if the constants have not loaded; Later only dismisses it.
     */
    public void showFreeLimitDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.ic_update_black_24dp
                )
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to 8 latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles available. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Upgrade"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwaveEnabled);
                        startActivity(intent);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                false
        ).build().show();
    }


    /**
     * Same text and buttons as showFreeLimitDialog; the only difference is that this dialog is
     * cancellable.
     */
    public void showUpgradeDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.ic_update_black_24dp
                )
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to 8 latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles available. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Upgrade"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwaveEnabled);
                        startActivity(intent);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                true
        ).build().show();
    }

    /**
     * Tier-five cap dialog. The subtitle multiplies the tier's stack count by the page size of
     * eight, so a count of 5 reads "40". Extend calls resetDates(true), which reloads the first
     * page and then opens the extension screen; Later dismisses and calls resetDates(false). The
     * dialog is not cancellable.
     */
    public void showLevelFiveLimitDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.gold11
                )
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Ninety (90) Days Left. We only give you access to " + String.valueOf(levelFiveRippleCount * 8) + " latest VIP Dates. To view more dates, Contact Acme Administration. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Extend"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        resetDates(true);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        resetDates(false);

                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                false
        ).build().show();
    }

    /**
     * Tier-four version of the cap dialog. The same Extend and Later paths through resetDates
     * apply, and the number shown is levelFourRippleCount times eight, e.g. 4 gives 32.
     */
    public void showLevelFourLimitDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.gold11
                )
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Thirty (30) Days Left. We only give you access to " + String.valueOf(levelFourRippleCount * 8) + " latest VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Extend"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        resetDates(true);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        resetDates(false);

                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                false
        ).build().show();
    }

    /**
     * Tier-one version of the cap dialog. The number shown is levelOneRippleCount times eight,
     * e.g. 1 gives 8, and both buttons reset the stack through resetDates.
     */
    public void showLevelOneLimitDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.gold11
                )
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have Only One Day Left. We only give you access to " + String.valueOf(levelOneRippleCount * 8) + " latest VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Extend"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        resetDates(true);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        resetDates(false);

                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                false
        ).build().show();
    }

    /**
     * Tier-three version of the cap dialog. The number shown is levelThreeRippleCount times eight,
     * e.g. 3 gives 24; Extend also opens the extension screen after the reload.
     */
    public void showLevelThreeLimitDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.gold11
                )
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Fourteen (14) Days Left. We only give you access to " + String.valueOf(levelThreeRippleCount * 8) + " latest VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Extend"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        resetDates(true);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        resetDates(false);

                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                false
        ).build().show();
    }

    /**
     * Tier-two version of the cap dialog. The number shown is levelTwoRippleCount times eight,
     * e.g. 2 gives 16; Later only reloads the first page.
     */
    public void showLevelTwoLimitDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(
                        R.color.colorAccent
                )
                .setImageResource(
                        R.drawable.gold11
                )
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Seven (7) Days Left. We only give you access to " + String.valueOf(levelTwoRippleCount * 8) + " latest VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Acme Management"
                )
                .setPositiveButtonText("Extend"
                )
                .setPositiveColor(R.color.colorPrimaryDark
                )
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        resetDates(true);

                    }
                }
                )
                .setNegativeButtonText("Later"
                )
                .setNegativeColor(R.color.colorPrimaryDark
                )
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        resetDates(false);

                    }
                }
                );
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER
        ).setTitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER
        ).setCancelable(
                false
        ).build().show();
    }

    /**
     * Empty interface; mListener is declared with this type.
     */
    public interface OnFragmentInteractionListener {
    }
}
