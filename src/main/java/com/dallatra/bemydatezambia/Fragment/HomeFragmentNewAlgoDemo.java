/*
 * Runs a swipeable deck of dating profiles filled from Firestore pages of users of the other
 * gender, and lets only VIP users page beyond the first page. onCreateView wires the deck, ads and
 * buttons, then chains reads: payment constants, support counts, the user's own document,
 * VIPPaidUsers and, if that is absent, VIPPaidSubscribers; the outcome sets isVIP and picks the
 * first-page query. A first-page listener fills abanonya_user and records lastVisible, and
 * loadMoreDates then clears the list and continues after lastVisible. Swiping the last card or
 * scrolling the list to its end gives VIP users the next page, while other users get a restart of
 * the host activity and a subscribe prompt.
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
import com.dallatra.bemydatezambia.connections.RangeLimits;
import com.dallatra.bemydatezambia.connections.SaveSharedPreference;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;

import app.profiles.ProfileAdapter;
import models.DateModel;
import app.resources.ToastHelper;
import app.connectivity.InternetConnectionHelper;
import adapters.DateListAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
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
 * Shows users of the opposite gender as a card stack paged from the Users collection. It decides
 * VIP access from VIPPaidUsers or VIPPaidSubscribers. The CardStackListener callbacks are implemented
 * below.
 */
public class HomeFragmentNewAlgoDemo extends Fragment implements CardStackListener {


    /**
     * Copied from the "isVIPx" argument in onCreateView and passed to ProfileAdapter when the
     * adapter is built. Paging, the restart and the prompts in this class test isVIP instead,
     * which is set only by the Firestore VIP reads and not from this value.
     */
    public Boolean isVipArg;

    /**
     * Bundle keys read in onCreate into mParam1 and mParam2. onCreateView reads a separate
     * "isVIPx" key from the same arguments Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from ARG_PARAM1 and ARG_PARAM2 in onCreate when an arguments Bundle exists, and left
     * null otherwise.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Typed to the empty nested interface declared at the end of the class.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Backing list of the card deck. onCreateView hands this same list object to ProfileAdapter,
     * so every add, insert at index 0 or clear done here has to be followed by
     * notifyDataSetChanged before the cards on screen match it. onDestroyView clears it as well.
     */
    private List<DateModel> abanonya_user;
    /**
     * True until a first-page listener has handled its first snapshot. While it is true, that
     * listener appends ADDED users and takes lastVisible from the page. Once it is false, ADDED
     * users from that listener are inserted at index 0, and only then does loadMoreDates advance
     * lastVisible and counted_dates for a non-empty page.
     */
    private Boolean isFirstPageFirstLoad = true;
    private DateListAdapter adapter;
    private RecyclerView list;
    /**
     * Label above the deck. Its text names the other gender, and it is made visible only when the
     * matching count read from support/available formats to a non-empty string.
     */
    private TextView tv_dates;
    /**
     * Counts from the support/available document, formatted with thousands separators. They only
     * decide whether tv_dates is visible; their digits are not put into any view here.
     */
    private String men_available;
    private String women_available;
    /**
     * Read from payments/constants and passed as the "flutterwave_enabled" extra to
     * WelcomeActivityVIP by both dialogs. It is null until that read succeeds, and String.valueOf
     * turns a missing key into the four-letter text "null".
     */
    private String flutterwave_enabled;
    private FirebaseAuth firebaseAuth;
    /**
     * Number of times the deck has been swiped through to its very end, reset to 0 in each
     * onCreateView. The value 2 triggers the free-limit prompt when isFreeTest is set, and each
     * multiple of 8 triggers an interstitial.
     */
    private Integer ripe_count;
    /**
     * The user's own seek field, used only as the "seeking" OneSignal tag.
     */
    private String seek_p;
    /**
     * Adapter of cardStackView, built over abanonya_user. onCardSwiped compares its item count
     * with the manager's top position to tell when the last card has gone, and the scroll listener
     * requires at least 8 items.
     */
    private ProfileAdapter AbanonyaRecyclerAdapter;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Chooses what happens at the end of the deck or the list: true pages on with loadMoreDates,
     * false restarts the host activity and shows the subscribe dialog. Set only by the
     * VIPPaidUsers and VIPPaidSubscribers reads, so it stays false until they complete.
     */
    private Boolean isVIP = false;
    /**
     * Starts false. When it is true, reaching the end of the deck for the second time in a view
     * shows a toast and the upgrade dialog.
     */
    private Boolean isFreeTest = false;
    /**
     * gender_ is the signed-in user's gender from their Users document. gender_p is the gender
     * whose profiles are queried, set to the other one of "Man" and "Woman", matched ignoring
     * case; for any other value gender_p keeps what it held before.
     */
    private String gender_;
    private String gender_p;
    /**
     * Fetched in onCreateView with getArguments(). getBoolean is called on it directly, so the
     * fragment must be created with an arguments Bundle.
     */
    public Bundle arguments;
    /**
     * Listener on every user of gender_p in the RangeLimits window. It is registered without an
     * activity, so onDestroyView removes it explicitly.
     */
    public ListenerRegistration usersRegistration;
    /**
     * Registration of the latest loadMoreDates page. Each call removes the previous one first, so
     * at most one listener started by loadMoreDates is live at a time.
     */
    private ListenerRegistration nextPageRegistration;
    /**
     * Set once any page listener has delivered at least one user. The usersRegistration listener
     * uses it to show the play controls again after a later snapshot hid them.
     */
    private Boolean isdoneloading = false;
    /**
     * isVIP1 marks a VIPPaidUsers document and isVIP2 a subscriber whose days_left is outside the
     * expired range. Each is only ever set to true, and the VIP first-page branch needs one of
     * them together with isVIP.
     */
    private Boolean isVIP1 = false;
    private Boolean isVIP2 = false;
    /**
     * Value of the coming-back preference at view creation. True selects the branch that also
     * sends the vip_status "true" tag.
     */
    private Boolean comingBack;
    /**
     * The loaded interstitial, or null when none is ready: before loading completes, after a load
     * failure, after a dismissal and after a failure to show. onCardSwiped shows it only when it
     * is not null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Last document of the newest page, used as the startAfter cursor. Example: a first page of 8
     * users sets it to the eighth user, and the next loadMoreDates query begins right after that
     * user.
     */
    private DocumentSnapshot lastVisible;
    /**
     * First-page query picked by the VIP outcome. Each branch assigns it just before its listener
     * is attached to it.
     */
    private Query firstQuery;
    /**
     * Parsed from the days_left field of the VIPPaidSubscribers document through its string form;
     * a stored 5 becomes "5" and then 5.
     */
    private Integer days_left;
    /**
     * Created by setupCardStackManager with this fragment as listener. Its top position is the
     * index of the card on top, which equals the adapter's item count once every card has been
     * swiped away.
     */
    private CardStackLayoutManager managerx;
    private ImageButton playdate_btn;
    private ImageButton rewinddate_btn;
    private ImageButton resetdate_btn;
    private CardStackView cardStackView;
    private FloatingActionButton floatingActionButton;
    /**
     * Row holding the play, rewind and reset buttons. It is hidden while a page loads and on
     * snapshots that bring no first page, and shown again when users arrive.
     */
    private LinearLayout playlayout;
    /**
     * Running total of users received: set to the first page's size and raised by each later page,
     * e.g. 8, then 16, then 19 after a page of 3.
     */
    private int counted_dates;
    private int all_dates;
    private int queryDocSize;

    public HomeFragmentNewAlgoDemo() {
        // Required empty public constructor
    }



    /**
     * Must run before cardStackView.setLayoutManager, which onCreateView ensures. Each call
     * creates a new manager with this fragment as its CardStackListener.
     */
    public final void setupCardStackManager() {
        // Passing this fragment as the listener routes every swipe, drag, cancel, appear,
        // disappear and rewind event of the deck to the callbacks below.
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        // Three cards are drawn at once; the two behind the top card are offset by the translation
        // interval of 8 and shrunk by the 0.90 scale interval, and they peek out from the top edge
        // because of StackFrom.Top.
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.90f);
        // A drag has to pass a ratio of 0.2 before release counts as a swipe; shorter drags snap
        // back and call onCardCanceled. A swiped card tilts by at most 45 degrees while it moves.
        managerx.setSwipeThreshold(0.2f);
        managerx.setMaxDegree(45.0f);
        // Only Top and Bottom count as swipe directions and horizontal scrolling is off, so
        // sideways finger movement does not move the card.
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        // Accepts both finger drags and the programmatic swipe() and rewind() calls made by the
        // play and rewind buttons.
        managerx.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
    }

    /**
     * Replaces the deck with the next page of up to 8 users that come after lastVisible. It
     * empties abanonya_user first, so the new page is shown on its own and not behind the old
     * cards. A progress dialog that the user cannot cancel stays up until the first ADDED user, an
     * empty page or an error.
     */
    public void loadMoreDates() {

        // A hint to the runtime only; nothing below depends on whether a collection happens.
        System.gc();

        // Clearing before the query leaves the deck empty while the page loads, and notifying at
        // once removes the old cards from the screen straight away.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        // hudZ is local to this call and cannot be dismissed by the user, so the listener below
        // must dismiss it; it does so on an error, on an empty page and on each ADDED user.
        final KProgressHUD hudZ = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading More Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();


        Calendar calendar4 = Calendar.getInstance();
        calendar4.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
        Log.d("DATEDXo8", calendar4.getTime().toString());

        Calendar calendar5 = Calendar.getInstance();
        calendar5.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
        Log.d("DATEDXo88", calendar5.getTime().toString());

        // Parses the two literal bounds of the last_login window. SimpleDateFormat accepts both
        // the full and the short month name when parsing with four or more M letters, and
        // Locale.ENGLISH keeps month names independent of the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

        Query nextQuery = null;

        try {

            // orderBy comes first here, and startAfter needs lastVisible from an earlier page
            // under the same ordering; with no cursor yet, the first page is loaded again. The page
            // size of 8 matches the first page and the threshold in the scroll listener.
            nextQuery = firebaseFirestore.collection("Users")
                    .orderBy("last_login", Query.Direction.DESCENDING)
                    .whereEqualTo("gender", gender_p )
                    .whereEqualTo("status", "active")
                    .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                    .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"));
            // Worked example: after a first page of 8, this query returns up to 8 users that
            // follow the eighth in last_login descending order; if lastVisible is null, it returns
            // the first 8 again.
            nextQuery = (lastVisible != null ? nextQuery.startAfter(lastVisible) : nextQuery)
                    .limit( 8L );

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The listener is bound to the activity, so Firestore detaches it when the activity stops.
        // Each call removes the listener of the previous page before registering its own.
        if (nextPageRegistration != null) {
            nextPageRegistration.remove();
        }
        nextPageRegistration = nextQuery.addSnapshotListener( getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                // Firestore passes either a snapshot or an error to a listener, so on an error
                // only the dialog is dismissed and the null snapshot skips the rest.
                if (e != null) {
                    hudZ.dismiss();
                }
                if (documentSnapshots != null) {

                    // Only pages that arrive after the first-page listener has run move
                    // lastVisible and counted_dates, so the next call continues after this page's
                    // last user. An empty page leaves lastVisible where it was.
                    if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                        counted_dates = documentSnapshots.size() + counted_dates;
                        Log.d("CARDS3x", String.valueOf(counted_dates));
                        playlayout.setVisibility(View.VISIBLE);
                        isdoneloading = true;

                    } else {

                        // An empty page means no more users follow lastVisible in the window. The
                        // deck and controls are hidden and the host activity is restarted from the
                        // intent that launched it.
                        if (documentSnapshots.isEmpty()) {

                            playlayout.setVisibility(View.GONE);
                            cardStackView.setVisibility(View.GONE);

                            // Restart the host activity without animation
                            System.gc();
                            // Posting defers the restart until this listener has returned, so the
                            // dialog dismissal below runs first. overridePendingTransition is
                            // called both before and after finish so that neither closing nor
                            // reopening animates.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getActivity().getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    getActivity().overridePendingTransition( 0, 0);
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(0, 0);
                                    startActivity(intent);
                                }
                            });

                            hudZ.dismiss();

                        }

                    }

                    // Only ADDED changes are read, so users modified or removed within this page
                    // leave the deck as it is. Users are appended in query order, and the first
                    // one dismisses the dialog.
                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                        if (doc.getType() == DocumentChange.Type.ADDED) {
                            DateModel userx = doc.getDocument().toObject(DateModel.class);
                            abanonya_user.add(userx);

                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                            hudZ.dismiss();
                        }


                    }

                }
            }
        });

    }

    /**
     * Prompt that can be closed with back or an outside tap. Its only button opens
     * WelcomeActivityVIP with flutterwave_enabled as an extra; closing it runs no code of its own.
     */
    public void showSubscribeDialog() {

        FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("Registration only enables you to be added and displayed to available VIP Dates. You need to " +
                        "subscribe for a Daily/Weekly/Monthly package of VIP to access ALL dates on our platform. ")
                .setBody("Example Team")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        // getActivity() is the context here, so the fragment must still be
                        // attached when the button is tapped.
                        Intent intent = new Intent( getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled );
                        startActivity(intent);

                    }
                });
        alert.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build().show();
    }

    /**
     * Prompt that cannot be closed without a choice, so the user must pick a button. Upgrade opens
     * WelcomeActivityVIP with flutterwave_enabled, and Later restarts the host activity with the
     * same no-animation sequence used elsewhere in this class.
     */
    public void showUpgradeDialog() {

        FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to a few latest " +
                        "VIP Dates. You need to upgrade to a VIP package to " +
                        "access WhatsApp Phone numbers of all dating profiles. ")
                .setBody("Example Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        Intent intent = new Intent( getActivity(), WelcomeActivityVIP.class );
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled );
                        startActivity(intent);

                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        System.gc();
                        // The restart is posted so that the click handling of the dialog returns
                        // before the activity is finished.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition( 0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        });

                    }
                });

        alert.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build().show();

    }

    /**
     * Runs after every card leaves the stack. Paging, ads and VIP prompts act only when
     * managerx.getTopPosition() reaches the end of the adapter's items.
     */
    @Override
    public void onCardSwiped(Direction direction) {

        Log.d("CardStackView", "onCardSwiped: p = " + managerx.getTopPosition() + ", d = " + direction);

        // ripe_count only grows when managerx.getTopPosition() equals the adapter's item count. Swipes before
        // that point leave it unchanged.
        if ( AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()){

            // Worked example: with 8 cards, the eighth swipe leaves the top position at 8, equal
            // to getItemCount() of 8, so ripe_count goes from 0 to 1. A VIP then gets a new page,
            // and swiping through that page makes it 2.
            ripe_count = ripe_count + 1;
            Log.d("CARDS1x", String.valueOf(ripe_count));
            if ( ripe_count % 2 == 0 ){
                Log.d("CARDS2x", String.valueOf(ripe_count));
            }
            // Only the exact value 2 triggers this branch, so within one view the toast and
            // upgrade dialog appear at most once, and only when isFreeTest is true.
            if ( ripe_count == 2 ){
                Log.d("CARDS21x", String.valueOf(ripe_count));
                if ( isFreeTest ) {

                    ToastHelper.normal(getActivity(), "Daily maximum for Free profile reached", Toast.LENGTH_LONG).show();

                    showUpgradeDialog();
                }
            }

            // Interstitials come when ripe_count reaches 8, 16, 24 and so on. If no ad has
            // finished loading, that turn is skipped and not queued for later.
            if ( ripe_count % 8 == 0 ){
                if (mInterstitialAd != null) {
                    // Showing hands the screen to the ad. The dismissal callback attached at load
                    // time clears mInterstitialAd and loads the next ad.
                    mInterstitialAd.show(getActivity());
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
            }

            // isVIP is read at swipe time, so a deck finished before the VIP reads complete is
            // handled as non-VIP.
            if ( isVIP ) {

                // The controls stay hidden until the next page delivers users, when the page
                // listener shows them again.
                playlayout.setVisibility(View.GONE);

                // load more dates here - card swipe
                loadMoreDates();

            }
            else {

                // Users without VIP cannot page. The restart is posted to run after this callback
                // returns, so the OneSignal tag and the subscribe dialog below are issued first,
                // while the activity is still alive.
                System.gc();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getActivity().overridePendingTransition( 0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);

                    }
                });

                // Records the string "false" under vip_status in this device's OneSignal tags.
                JSONObject vip_sub = new JSONObject();

                try {
                    vip_sub.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OneSignal.sendTags(vip_sub);

                showSubscribeDialog();

            }

        }

    }

    /**
     * This callback and the other CardStackListener callbacks below only log; drags, cancels,
     * appearances, disappearances and rewinds change no state in this class.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);

    }

    @Override
    public void onCardAppeared(View view, int position) {
        Log.d("CardStackView", "onCardAppeared: (" + position + ") ");

    }

    @Override
    public void onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled:" + managerx.getTopPosition() );
    }

    @Override
    public void onCardDisappeared(View view, int position) {
        Log.d("CardStackView", "onCardDisappeared: (" + position + ") ");


    }

    @Override
    public void onCardRewound() {

        Log.d("CardStackView", "onCardRewound: " + managerx.getTopPosition() );

    }

    /**
     * Builds the deck, the ad and the button handlers at once, then starts the chain of Firestore
     * reads that picks the first page; the view is returned while those reads are still running.
     * abanonya_user, ripe_count and isFirstPageFirstLoad are reset on every call, since a
     * recreated view reuses this fragment instance.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_new_algo_demo, container, false);

        // The setup below runs whatever this dialog shows.
        InternetConnectionHelper ih = new InternetConnectionHelper( getActivity() );
        ih.showNoConnectionDialog();

        abanonya_user  = new ArrayList<>();

        list = (RecyclerView) view.findViewById(R.id.list);
        tv_dates = (TextView) view.findViewById(R.id.tvdates);
        playlayout = (LinearLayout ) view.findViewById(R.id.playoutlayout);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.gohome);
        cardStackView = (CardStackView) view.findViewById(R.id.card_stack_view);

        playdate_btn = (ImageButton) view.findViewById(R.id.playdate);
        rewinddate_btn = (ImageButton) view.findViewById(R.id.rewinddate);
        resetdate_btn = (ImageButton) view.findViewById(R.id.resetdates);

        // Resetting here makes the end-of-deck counts and the first-page flag start fresh for each
        // new view, even though the fragment's fields survive from the previous one.
        ripe_count = 0;
        isFirstPageFirstLoad = true;

        // managerx must exist before setLayoutManager below hands it to the deck.
        setupCardStackManager();



        arguments = getArguments();

        // A missing "isVIPx" key yields false.
        isVipArg = arguments.getBoolean("isVIPx");

        // Completion of the ads SDK setup is not awaited; the interstitial load below starts at
        // once.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Used only by the first ad of this view. On dismissal it clears the ad and calls
        // loadInterstitialAd, whose own callbacks keep reloading from then on.
        final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                mInterstitialAd = null;
                loadInterstitialAd();
            }
        };

        // First interstitial load of this view. On success the ad is stored and wired to the
        // callback above; on failure the field stays null and nothing retries until
        // loadInterstitialAd runs.
        InterstitialAd.load(getActivity(),
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        mInterstitialAd = null;

                    }
                });

        // comingBack is read once per view creation and decides which first-page query a VIP user gets.
        comingBack = SaveSharedPreference.getPrefComingBack(getActivity());

        abanonya_user.clear();

        firebaseAuth = FirebaseAuth.getInstance();
        // The adapter holds the same list object as this fragment, so later changes to
        // abanonya_user show up once notifyDataSetChanged is called.
        AbanonyaRecyclerAdapter = new ProfileAdapter( abanonya_user, isVipArg);

        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);

        firebaseFirestore = FirebaseFirestore.getInstance();
        // The returned Task is not observed, so the reads below do not wait for the local cache to
        // be cleared.
        firebaseFirestore.clearPersistence();



        // Swipes the top card upward as if it were dragged, which fires onCardSwiped and so the
        // same end-of-deck handling as a finger swipe.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new swipe setting is built on every click and handed to managerx before
                // cardStackView.swipe() runs.
                final SwipeAnimationSetting builderz = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();

                managerx.setSwipeAnimationSetting( builderz );

                cardStackView.swipe();
            }
        });

        // Brings back the card swiped last. onCardRewound only logs, so ripe_count is not lowered
        // when a card returns.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same pattern for rewind, with Direction.Bottom and a decelerating interpolator.
                final RewindAnimationSetting bldrX = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();

                managerx.setRewindAnimationSetting( bldrX );

                cardStackView.rewind();

            }
        });

        // Restarts the whole process into MainActivity through ProcessPhoenix, which discards this
        // fragment's in-memory state together with every listener.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ToastHelper.normal(getActivity(), "App refreshing", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);

            }
        });

        // Same process restart as the reset button.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ToastHelper.normal(getActivity(), "App refreshing", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);

            }
        });

        // Without a signed-in user none of the reads below run, so the deck stays empty and no
        // progress dialog is shown.
        if (firebaseAuth.getCurrentUser() != null) {

            // hud is dismissed on the first ADDED change, an empty result or an error of whichever
            // first-page listener runs, or when a read below fails, finds no support or user document,
            // or finds no gender.
            final KProgressHUD hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // Runs alongside the read below; whichever ends first, flutterwave_enabled is only
            // used when a dialog button is tapped.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {

                            // String.valueOf accepts any stored type; a stored boolean true
                            // becomes "true".
                            flutterwave_enabled = String.valueOf( document.getData().get("flutterwave_enabled"));

                        }


                    }


                }
            });

            // men available
            firebaseFirestore.collection("support").document("available").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    // The rest of setup depends on this read: if it fails or the document is
                    // missing, the progress dialog is dismissed and no first page is ever
                    // requested.
                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {

                            // Groups digits by three with no decimals; a stored 1234567 formats as
                            // "1,234,567".
                            DecimalFormat formatterx = new DecimalFormat("###,###,###,###,###");

                            men_available = formatterx.format( document.getData().get("men_available_new"));
                            women_available = formatterx.format( document.getData().get("women_available_new") );

                            // retrieve gender
                            firebaseFirestore
                                    .collection("Users")
                                    .document(firebaseAuth.getCurrentUser().getUid() )
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                                        @Override
                                        public void onComplete(Task<DocumentSnapshot> task) {

                                            // The user's own document supplies gender_, which
                                            // fixes gender_p and with it every users query below.
                                            if (task.isSuccessful()) {

                                                DocumentSnapshot document = task.getResult();

                                                if (document.exists()) {

                                                    // Both values are cast to String, so the fields must
                                                    // hold strings or be absent.
                                                    gender_ = (String) document.getData().get("gender");
                                                    seek_p = (String) document.getData().get("seek");

                                                    // Links this device in OneSignal to the
                                                    // reg_phonenumber value of the user document; the
                                                    // completion result is not read.
                                                    OneSignal.setExternalUserId( (String) document.getData().get("reg_phonenumber"),
                                                            new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                                                @Override
                                                                public void onComplete(JSONObject results) {
                                                                }
                                                            });

                                                    // Profile fields copied into OneSignal tags. Putting
                                                    // a null value into a JSONObject removes that key,
                                                    // so a missing field leaves its tag out.
                                                    JSONObject user_tags = new JSONObject();

                                                    try {
                                                        user_tags.put("gender", gender_);
                                                        user_tags.put("seeking", seek_p);
                                                        user_tags.put("name", (String) document.getData().get("name"));
                                                        user_tags.put("dob", (String) document.getData().get("dob"));
                                                        user_tags.put("reg_phonenumber", (String) document.getData().get("reg_phonenumber"));
                                                        user_tags.put("alt_phonenumber", (String) document.getData().get("phonenumber"));
                                                        user_tags.put("user_id", (String) document.getData().get("user_id"));
                                                        user_tags.put("location", (String) document.getData().get("location"));
                                                        user_tags.put("country", (String) document.getData().get("country"));
                                                        user_tags.put("about_u", (String) document.getData().get("about_u"));
                                                        user_tags.put("interests", (String) document.getData().get("interests"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    OneSignal.sendTags( user_tags );

                                                    // AppsFlyer content-view event carrying the phone
                                                    // number, user id and name of the user as its three
                                                    // parameters.
                                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                                    eventValue.put("af_param_1", (String) document.getData().get("reg_phonenumber") );
                                                    eventValue.put("af_param_2", (String) document.getData().get("user_id")  );
                                                    eventValue.put("af_param_3", (String) document.getData().get("name") );
                                                    AppsFlyerLib.getInstance()
                                                            .logEvent(getActivity(), "af_content_view", eventValue);

                                                    // An empty or missing gender skips every query and
                                                    // only dismisses the progress dialog, leaving the
                                                    // deck empty.
                                                    if ( !TextUtils.isEmpty(gender_) ) {

                                                        // Example: a gender of "man" gives gender_p "Woman"
                                                        // and the "Women Available" label, which is made
                                                        // visible only if women_available is non-empty.
                                                        if (gender_.equalsIgnoreCase("Man")) {

                                                            gender_p = "Woman";

                                                            if (women_available == null || women_available.isEmpty()) {

                                                                tv_dates.setText("Women Available");
                                                                tv_dates.setVisibility(View.GONE);

                                                            } else {

                                                                tv_dates.setText("Women Available");
                                                                tv_dates.setVisibility(View.VISIBLE);

                                                            }

                                                        }
                                                        else if (gender_.equalsIgnoreCase("Woman")) {

                                                            gender_p = "Man";

                                                            if (men_available == null || men_available.isEmpty()) {

                                                                tv_dates.setText("Men Available");
                                                                tv_dates.setVisibility(View.GONE);

                                                            } else {

                                                                tv_dates.setText("Men Available");
                                                                tv_dates.setVisibility(View.VISIBLE);

                                                            }

                                                        }

                                                        // The usersRegistration window runs from
                                                        // RangeLimits.minLimit days to RangeLimits.maxLimit
                                                        // days counted from now; a negative limit reaches
                                                        // into the past.
                                                        Calendar calendar2 = Calendar.getInstance();
                                                        calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                        Log.d("DATEDX", calendar2.toString());
                                                        Log.d("DATEDXo1e", calendar2.getTime().toString());

                                                        Calendar calendar3 = Calendar.getInstance();
                                                        calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                        Log.d("DATEDXo11e", calendar3.getTime().toString());

                                                        // Registered on every view creation and removed in
                                                        // onDestroyView. It runs whatever the VIP outcome is
                                                        // and never changes the deck.
                                                        usersRegistration = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                .whereGreaterThanOrEqualTo("last_login", calendar3.getTime() )
                                                                .whereLessThanOrEqualTo("last_login", calendar2.getTime() )
                                                                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                                                                        @Nullable FirebaseFirestoreException e) {
                                                                        // A listen error is only logged, and the play
                                                                        // controls keep their current visibility.
                                                                        if (e != null) {
                                                                            Log.w("TAGO", "listen:error", e);
                                                                            return;
                                                                        }

                                                                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                                            // Show the play controls again once loading is done and they are hidden
                                                                            switch (dc.getType()) {
                                                                                case ADDED:

                                                                                    if ( isdoneloading && playlayout.getVisibility() != View.VISIBLE ) {
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;

                                                                                case MODIFIED:

                                                                                    if ( isdoneloading && playlayout.getVisibility() != View.VISIBLE ) {
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;

                                                                                case REMOVED:

                                                                                    if ( isdoneloading && playlayout.getVisibility() != View.VISIBLE ) {
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;
                                                                            }

                                                                        }

                                                                    }
                                                                });

                                                        // The VIP decision takes up to two reads:
                                                        // VIPPaidUsers first, and VIPPaidSubscribers only
                                                        // when no VIPPaidUsers document exists.
                                                        if (firebaseAuth.getCurrentUser() != null) {
                                                            String user_idX = firebaseAuth.getCurrentUser().getUid();
                                                            firebaseFirestore.collection("VIPPaidUsers").document(user_idX).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                                    if ( task.isSuccessful() ) {

                                                                        DocumentSnapshot document = task.getResult();

                                                                        // The existence of a VIPPaidUsers document alone
                                                                        // grants VIP; none of its fields are read.
                                                                        if (document.exists() ) {

                                                                            isVIP = true;
                                                                            isVIP1 = true;

                                                                            if ((isVIP2 || isVIP1) && isVIP) {

                                                                                // comingBack was read once in onCreateView. Setting the
                                                                                // preference further down only changes what the next
                                                                                // view creation reads, not this run. In both
                                                                                // branches the first page is ordered by
                                                                                // last_login descending.
                                                                                if ( comingBack ) {

                                                                                    if ( isVIP ) {

                                                                                        Calendar calendar2 = Calendar.getInstance();
                                                                                        calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                        Log.d("DATEDX", calendar2.toString());
                                                                                        Log.d("DATEDXo1", calendar2.getTime().toString());

                                                                                        Calendar calendar3 = Calendar.getInstance();
                                                                                        calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                        Log.d("DATEDXo11", calendar3.getTime().toString());

                                                                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                        try {
                                                                                            // Active users of gender_p inside the fixed
                                                                                            // last_login window, newest login first, 8 at a
                                                                                            // time, with the same filters and order that
                                                                                            // loadMoreDates continues from lastVisible.
                                                                                            firstQuery = firebaseFirestore
                                                                                                    .collection("Users")
                                                                                                    .whereEqualTo("gender", gender_p )
                                                                                                    .whereEqualTo("status", "active")
                                                                                                    .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                    .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                    .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                    .limit( 8L );

                                                                                        } catch (ParseException e) {
                                                                                            e.printStackTrace();
                                                                                        }

                                                                                        // Only the comingBack path sends the vip_status
                                                                                        // "true" tag; the first-run path below records the
                                                                                        // preference instead.
                                                                                        JSONObject vip_sub = new JSONObject();

                                                                                        try {
                                                                                            vip_sub.put("vip_status", "true");
                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                        }

                                                                                        OneSignal.sendTags(vip_sub);

                                                                                    }

                                                                                }
                                                                                else {

                                                                                    // This records that the first VIP load has happened.
                                                                                    // Later creations of this fragment take the comingBack
                                                                                    // branch above.
                                                                                    SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                    Calendar calendar2 = Calendar.getInstance();
                                                                                    calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                    Log.d("DATEDXo2", calendar2.getTime().toString());

                                                                                    Calendar calendar3 = Calendar.getInstance();
                                                                                    calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                    Log.d("DATEDXo22", calendar3.getTime().toString());

                                                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                    try {
                                                                                        // The same query as the comingBack branch, so a
                                                                                        // first-time VIP sees the same first page.
                                                                                        firstQuery = firebaseFirestore
                                                                                                .collection("Users")
                                                                                                .whereEqualTo("gender", gender_p )
                                                                                                .whereEqualTo("status", "active")
                                                                                                .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                .limit( 8L );

                                                                                    } catch (ParseException e) {
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                }

                                                                            }
                                                                            else if ( !isVIP ) {

                                                                                Calendar calendar2 = Calendar.getInstance();
                                                                                calendar2.add(Calendar.DAY_OF_MONTH, 30 );
                                                                                Log.d("DATEDX", calendar2.toString());
                                                                                Log.d("DATEDX", calendar2.getTime().toString());

                                                                                Calendar calendar3 = Calendar.getInstance();
                                                                                calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                Log.d("DATEDXo1", calendar3.getTime().toString());

                                                                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                try {
                                                                                    firstQuery = firebaseFirestore
                                                                                            .collection("Users")
                                                                                            .whereEqualTo("gender", gender_p )
                                                                                            .whereEqualTo("status", "active")
                                                                                            .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                            .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                            .limit( 8L );

                                                                                } catch (ParseException e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                JSONObject vip_sub = new JSONObject();

                                                                                try {
                                                                                    vip_sub.put("vip_status", "false");
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                OneSignal.sendTags(vip_sub);

                                                                                showSubscribeDialog();

                                                                            }

                                                                            // Bound to the activity and not stored, so it keeps
                                                                            // delivering realtime updates until the activity
                                                                            // stops, and every event after the first reaches the
                                                                            // else branches below.
                                                                            firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                    // An error or an empty result dismisses the dialog
                                                                                    // here, since no ADDED change will arrive to do it.
                                                                                    if (e != null || (documentSnapshots != null && documentSnapshots.isEmpty())) {
                                                                                        hud.dismiss();
                                                                                    }
                                                                                    if (documentSnapshots != null) {

                                                                                        // Worked trace: the first event brings 8 users, so
                                                                                        // lastVisible is the eighth, counted_dates is 8 and
                                                                                        // the controls show. If a newer login later enters
                                                                                        // the top 8, it arrives as ADDED and goes to index
                                                                                        // 0, the user pushed out arrives as REMOVED and is
                                                                                        // ignored, so the deck grows to 9 and the controls
                                                                                        // are hidden until the usersRegistration listener
                                                                                        // shows them again.
                                                                                        if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                            counted_dates = documentSnapshots.size();
                                                                                            Log.d("DATEDXcc", String.valueOf(counted_dates));
                                                                                            playlayout.setVisibility(View.VISIBLE);
                                                                                            isdoneloading = true;

                                                                                        } else {

                                                                                            // Any event after the first, and an empty first
                                                                                            // result, hides the controls.
                                                                                            playlayout.setVisibility(View.GONE);

                                                                                        }

                                                                                        for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                                DateModel userx = doc.getDocument().toObject(DateModel.class);

                                                                                                if (isFirstPageFirstLoad) {

                                                                                                    abanonya_user.add(userx);

                                                                                                } else {

                                                                                                    abanonya_user.add(0, userx);

                                                                                                }

                                                                                                // The dialog is dismissed on the first ADDED user;
                                                                                                // later dismiss calls find it already gone.
                                                                                                AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                hud.dismiss();
                                                                                            }

                                                                                        }

                                                                                    }

                                                                                    // Cleared after the first event whatever it held,
                                                                                    // including an error or an empty result, so
                                                                                    // loadMoreDates treats every page it loads later as
                                                                                    // a continuation.
                                                                                    isFirstPageFirstLoad = false;

                                                                                }
                                                                            });

                                                                        }
                                                                        else {

                                                                            isVIP = false;

                                                                            // Reached when the user has no VIPPaidUsers
                                                                            // document. isVIP stays false unless a subscriber
                                                                            // document with a days_left outside the expired
                                                                            // range is found.
                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_idX).get()
                                                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                                                            if ( task.isSuccessful() ) {
                                                                                                DocumentSnapshot document = task.getResult();
                                                                                                if (document.exists() ) {

                                                                                                    // days_left goes through its string form, so a
                                                                                                    // stored number and a numeric string both parse; a
                                                                                                    // stored 7 gives 7.
                                                                                                    days_left = Integer.valueOf(String.valueOf( document.getData().get("days_left")));

                                                                                                    Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(days_left));

                                                                                                    // Example: -3 is in the expired range and gets the
                                                                                                    // "expired" tag; 0, 12 or -10000 fail this test and
                                                                                                    // take the VIP branch below.
                                                                                                    if ( days_left < 0 && days_left > -10000) {

                                                                                                        isVIP = false;

                                                                                                        Calendar calendar2 = Calendar.getInstance();
                                                                                                        calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                                        Log.d("DATEDX", calendar2.toString());
                                                                                                        Log.d("DATEDXo3", calendar2.getTime().toString());

                                                                                                        Calendar calendar3 = Calendar.getInstance();
                                                                                                        calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                                        Log.d("DATEDXo33", calendar3.getTime().toString());

                                                                                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                                        try {
                                                                                                            // This query has no orderBy, so the page holds the
                                                                                                            // first 8 users in Firestore's default order for
                                                                                                            // these filters and not newest login first.
                                                                                                            firstQuery = firebaseFirestore
                                                                                                                    .collection("Users")
                                                                                                                    .whereEqualTo("gender", gender_p )
                                                                                                                    .whereEqualTo("status", "active")
                                                                                                                    .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                                    .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                                    .limit( 8L );

                                                                                                        } catch (ParseException e) {
                                                                                                            e.printStackTrace();
                                                                                                        }

                                                                                                        JSONObject vip_sub = new JSONObject();

                                                                                                        try {
                                                                                                            vip_sub.put("vip_status", "expired");
                                                                                                        } catch (JSONException e) {
                                                                                                            e.printStackTrace();
                                                                                                        }

                                                                                                        // Records the string "expired" under vip_status for
                                                                                                        // this device.
                                                                                                        OneSignal.sendTags(vip_sub);

                                                                                                        // The subscribe dialog is shown before the first
                                                                                                        // page is requested, so the deck fills behind it.
                                                                                                        showSubscribeDialog();

                                                                                                        // Same handling as the VIPPaidUsers listener: the
                                                                                                        // first event fills the deck and sets lastVisible,
                                                                                                        // and later ADDED users go to index 0.
                                                                                                        firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                            @Override
                                                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                                if (e != null || (documentSnapshots != null && documentSnapshots.isEmpty())) {
                                                                                                                    hud.dismiss();
                                                                                                                }
                                                                                                                if (documentSnapshots != null) {

                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                        counted_dates = documentSnapshots.size();
                                                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                                                        isdoneloading = true;

                                                                                                                    } else {

                                                                                                                        playlayout.setVisibility(View.GONE);

                                                                                                                    }

                                                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                                                            DateModel userx = doc.getDocument().toObject(DateModel.class);

                                                                                                                            if (isFirstPageFirstLoad) {

                                                                                                                                abanonya_user.add(userx);

                                                                                                                            } else {

                                                                                                                                abanonya_user.add(0, userx);

                                                                                                                            }

                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                            hud.dismiss();
                                                                                                                        }

                                                                                                                    }

                                                                                                                }

                                                                                                                isFirstPageFirstLoad = false;

                                                                                                            }
                                                                                                        });

                                                                                                    }
                                                                                                    else {

                                                                                                        // Any other days_left makes the subscriber a VIP
                                                                                                        // with isVIP2 set, and the first page follows the
                                                                                                        // same comingBack split as a VIPPaidUsers match.
                                                                                                        isVIP = true;
                                                                                                        isVIP2 = true;

                                                                                                        if ( (isVIP2 || isVIP1 ) && isVIP ) {

                                                                                                            // comingBack true also sends the vip_status "true"
                                                                                                            // tag; the first-run branch only records the
                                                                                                            // preference and builds the same query.
                                                                                                            if ( comingBack ) {

                                                                                                                if ( isVIP ) {

                                                                                                                    Calendar calendar2 = Calendar.getInstance();
                                                                                                                    calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                                                    Log.d("DATEDXo4", calendar2.getTime().toString());

                                                                                                                    Calendar calendar3 = Calendar.getInstance();
                                                                                                                    calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                                                    Log.d("DATEDXo44", calendar3.getTime().toString());

                                                                                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                                                    try {
                                                                                                                        firstQuery = firebaseFirestore
                                                                                                                                .collection("Users")
                                                                                                                                .whereEqualTo("gender", gender_p )
                                                                                                                                .whereEqualTo("status", "active")
                                                                                                                                .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                                                .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                                                .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                                .limit( 8L );

                                                                                                                    } catch (ParseException e) {
                                                                                                                        e.printStackTrace();
                                                                                                                    }

                                                                                                                    JSONObject vip_sub = new JSONObject();

                                                                                                                    try {
                                                                                                                        vip_sub.put("vip_status", "true");
                                                                                                                    } catch (JSONException e) {
                                                                                                                        e.printStackTrace();
                                                                                                                    }

                                                                                                                    OneSignal.sendTags(vip_sub);

                                                                                                                }

                                                                                                            }
                                                                                                            else {

                                                                                                                // After this write, later view creations read
                                                                                                                // comingBack as true.
                                                                                                                SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                                                Calendar calendar2 = Calendar.getInstance();
                                                                                                                calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                                                Log.d("DATEDXo5", calendar2.getTime().toString());

                                                                                                                Calendar calendar3 = Calendar.getInstance();
                                                                                                                calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                                                Log.d("DATEDXo55", calendar3.getTime().toString());

                                                                                                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                                try {
                                                                                                                    firstQuery = firebaseFirestore
                                                                                                                            .collection("Users")
                                                                                                                            .whereEqualTo("gender", gender_p )
                                                                                                                            .whereEqualTo("status", "active")
                                                                                                                            .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                                            .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                            .limit( 8L );

                                                                                                                } catch (ParseException e) {
                                                                                                                    e.printStackTrace();
                                                                                                                }

                                                                                                            }

                                                                                                        }
                                                                                                        else if ( !isVIP ) {

                                                                                                            Calendar calendar2 = Calendar.getInstance();
                                                                                                            calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                                            Log.d("DATEDXo6", calendar2.getTime().toString());

                                                                                                            Calendar calendar3 = Calendar.getInstance();
                                                                                                            calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                                            Log.d("DATEDXo66", calendar3.getTime().toString());

                                                                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                                            try {
                                                                                                                firstQuery = firebaseFirestore
                                                                                                                        .collection("Users")
                                                                                                                        .whereEqualTo("gender", gender_p )
                                                                                                                        .whereEqualTo("status", "active")
                                                                                                                        .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                                        .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                                        .limit( 8L );

                                                                                                            } catch (ParseException e) {
                                                                                                                e.printStackTrace();
                                                                                                            }

                                                                                                            JSONObject vip_sub = new JSONObject();

                                                                                                            try {
                                                                                                                vip_sub.put("vip_status", "false");
                                                                                                            } catch (JSONException e) {
                                                                                                                e.printStackTrace();
                                                                                                            }

                                                                                                            OneSignal.sendTags(vip_sub);

                                                                                                            showSubscribeDialog();

                                                                                                        }

                                                                                                        // Same listener body as the other first-page
                                                                                                        // listeners. hud is the single dialog created before
                                                                                                        // the read chain, so whichever of these listeners
                                                                                                        // runs dismisses it.
                                                                                                        firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                            @Override
                                                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                                if (e != null || (documentSnapshots != null && documentSnapshots.isEmpty())) {
                                                                                                                    hud.dismiss();
                                                                                                                }
                                                                                                                if (documentSnapshots != null) {

                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                        counted_dates = documentSnapshots.size();
                                                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                                                        isdoneloading = true;

                                                                                                                    } else {

                                                                                                                        playlayout.setVisibility(View.GONE);

                                                                                                                    }

                                                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                                                            DateModel userx = doc.getDocument().toObject(DateModel.class);

                                                                                                                            if (isFirstPageFirstLoad) {

                                                                                                                                abanonya_user.add(userx);

                                                                                                                            } else {

                                                                                                                                abanonya_user.add(0, userx);

                                                                                                                            }

                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                            hud.dismiss();
                                                                                                                        }

                                                                                                                    }

                                                                                                                }

                                                                                                                isFirstPageFirstLoad = false;

                                                                                                            }
                                                                                                        });

                                                                                                    }

                                                                                                }
                                                                                                else {

                                                                                                    // No subscriber document: the user is treated as
                                                                                                    // non-VIP, tagged "false", shown the subscribe
                                                                                                    // dialog and given the first page without orderBy.
                                                                                                    isVIP = false;

                                                                                                    Calendar calendar2 = Calendar.getInstance();
                                                                                                    calendar2.add(Calendar.DAY_OF_MONTH, RangeLimits.maxLimit );
                                                                                                    Log.d("DATEDXo7", calendar2.getTime().toString());

                                                                                                    Calendar calendar3 = Calendar.getInstance();
                                                                                                    calendar3.add(Calendar.DAY_OF_MONTH, RangeLimits.minLimit );
                                                                                                    Log.d("DATEDXo77", calendar3.getTime().toString());

                                                                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                                    try {
                                                                                                        firstQuery = firebaseFirestore
                                                                                                                .collection("Users")
                                                                                                                .whereEqualTo("gender", gender_p )
                                                                                                                .whereEqualTo("status", "active")
                                                                                                                .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                                .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                                .limit( 8L );

                                                                                                    } catch (ParseException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }

                                                                                                    JSONObject vip_sub = new JSONObject();

                                                                                                    try {
                                                                                                        vip_sub.put("vip_status", "false");
                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }

                                                                                                    OneSignal.sendTags(vip_sub);

                                                                                                    showSubscribeDialog();

                                                                                                    // Same listener body as the other first-page
                                                                                                    // listeners.
                                                                                                    firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                        @Override
                                                                                                        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                            if (e != null || (documentSnapshots != null && documentSnapshots.isEmpty())) {
                                                                                                                hud.dismiss();
                                                                                                            }
                                                                                                            if (documentSnapshots != null) {

                                                                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                    counted_dates = documentSnapshots.size();
                                                                                                                    playlayout.setVisibility(View.VISIBLE);
                                                                                                                    isdoneloading = true;

                                                                                                                } else {

                                                                                                                    playlayout.setVisibility(View.GONE);

                                                                                                                }

                                                                                                                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                                                        DateModel userx = doc.getDocument().toObject(DateModel.class);

                                                                                                                        if (isFirstPageFirstLoad) {

                                                                                                                            abanonya_user.add(userx);

                                                                                                                        } else {

                                                                                                                            abanonya_user.add(0, userx);

                                                                                                                        }

                                                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                        hud.dismiss();
                                                                                                                    }

                                                                                                                }

                                                                                                            }

                                                                                                            isFirstPageFirstLoad = false;

                                                                                                        }
                                                                                                    });

                                                                                                }

                                                                                            }
                                                                                            else {

                                                                                                // A failed subscriber read shows the error message
                                                                                                // in a toast and dismisses the dialog; no first page
                                                                                                // is requested.
                                                                                                String errorMessage = task.getException().getMessage();
                                                                                                ToastHelper.error(container.getContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                                                hud.dismiss();

                                                                                            }

                                                                                        }

                                                                                    });

                                                                        }

                                                                    }
                                                                    else {

                                                                        // A failed VIPPaidUsers read ends the chain the same
                                                                        // way, without trying VIPPaidSubscribers.
                                                                        String errorMessage = task.getException().getMessage();
                                                                        ToastHelper.error(container.getContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                        hud.dismiss();

                                                                    }

                                                                }
                                                            });

                                                        }

                                                    } else {
                                                        hud.dismiss();
                                                    }

                                                } else {
                                                    // No Users document for this uid ends the chain with
                                                    // the dialog dismissed and the deck empty.
                                                    hud.dismiss();
                                                }
                                            }
                                            else {

                                                // handle_error
                                                String errorMessage = task.getException().getMessage();
                                                // A failed read of the user's own document ends the
                                                // chain after showing its error message.
                                                ToastHelper.error(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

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

        // Watches the list view, not the card deck. Example: with 5 users in the adapter, reaching
        // the bottom does nothing; with 8 or more, VIP users get the next page and others the
        // restart and the subscribe dialog.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false at the bottom and also when the content does not
                // fill the view. RecyclerView also calls onScrolled after layout changes, so this
                // test can run without the user scrolling.
                if ( !recyclerView.canScrollVertically(1) ) {

                if (AbanonyaRecyclerAdapter.getItemCount() >= 8 ) {


                            // isVIP is read at the moment of the scroll, with the same meaning as
                            // in onCardSwiped.
                            if (isVIP) {

                                loadMoreDates();

                            } else {

                                // Same posted restart as in onCardSwiped, followed at once by the
                                // tag and the subscribe dialog while the activity is still alive.
                                System.gc();
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Intent intent = getActivity().getIntent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        getActivity().overridePendingTransition( 0, 0);
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, 0);
                                        startActivity(intent);

                                    }
                                });

                                JSONObject vip_sub = new JSONObject();

                                try {
                                    vip_sub.put("vip_status", "false");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                OneSignal.sendTags(vip_sub);

                                showSubscribeDialog();

                            }

                        }

                }

            }
        });


        return view;
    }

    /**
     * Loads the next interstitial into mInterstitialAd. Its callback loads again after each
     * dismissal, so one ad is kept ready for the next multiple-of-8 deck end; a failure to load or
     * to show leaves the field null with no retry.
     */
    public final void loadInterstitialAd(){

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(getActivity(),
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        mInterstitialAd = interstitialAd;

                        // A new callback for each ad, so every loaded ad clears itself on
                        // dismissal and starts the following load.
                        mInterstitialAd.setFullScreenContentCallback( new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                mInterstitialAd = null;

                                loadInterstitialAd();

                            }

                            // A failure to show only clears the field; later deck ends skip the ad
                            // until loadInterstitialAd runs again.
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                            }

                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        mInterstitialAd = null;

                    }
                });

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs before onCreateView. It reads the two string arguments when a Bundle was supplied and
     * leaves the fields null otherwise.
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
     * Runs when the view is torn down while the fragment itself may live on. Clearing the list and
     * removing usersRegistration stops updates for views that no longer exist, and the next
     * onCreateView builds a new list, adapter and listener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        System.gc();
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Only usersRegistration is removed here. The page listeners were registered with the
        // activity and are detached when the activity stops.
        if ( usersRegistration != null ) {
            usersRegistration.remove();
        }

        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Empty callback interface; the fragment only declares mListener with this type.
     */
    public interface OnFragmentInteractionListener {
    }
}
