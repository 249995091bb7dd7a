/*
 * Fills a vertical card stack with profiles through a chain of asynchronous Firestore reads
 * started in onCreateView: the support/available counters, then the signed-in user's own document,
 * then VIPPaidUsers and, when that document is absent, VIPPaidSubscribers. The end of that chain
 * picks firstQuery and the vip_status tag, and attaches a first-page snapshot listener that fills
 * abanonyaUsers, the list the card adapter renders, and saves the paging cursor in lastVisible.
 * onCardSwiped, the scroll listener and loadMoreDates read the isVIP, lastVisible and
 * isFirstPageFirstLoad values that chain leaves behind, so paging depends on a first non-empty
 * page having arrived. A separate dateListener only toggles the button row, and onDestroyView
 * empties the list and removes whichever of the three stored listeners are set.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import app.connectivity.InternetConnectionHelper;
import app.profiles.ProfileAdapter;
import app.resources.ToastHelper;

import models.DateModel;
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
 * A swipeable stack of profiles from the Users collection, filtered to the other gender, to status
 * "active", and to a last_login window built from RangeLimits, loaded 8 at a time. The fragment
 * passes itself to CardStackLayoutManager as the CardStackListener. When the stack or the list runs
 * out, VIP users page onward through loadMoreDates, and everyone else gets the activity restarted
 * and the subscription dialog.
 */
public class HomeFragmentNewAlgo extends Fragment implements CardStackListener {
    /**
     * Bundle keys read in onCreate; their values land in mParam1 and mParam2 when arguments were
     * supplied.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * A RecyclerView separate from cardStackView; in this class it is used only for its scroll
     * listener, and that listener checks the card adapter's item count, not an adapter of this
     * view.
     */
    private RecyclerView list;
    /**
     * Changed in place (clear, add, add at index 0) and followed each time by
     * notifyDataSetChanged; the card adapter is built from this instance in onCreateView, and a
     * new empty list is created whenever the view is rebuilt.
     */
    private List<DateModel> abanonyaUsers;

    private DateListAdapter adapter;
    /**
     * Assigned by whichever VIP lookup branch runs in onCreateView, just before that branch
     * attaches its first-page listener to it.
     */
    private Query firstQuery;
    private String mParam1;
    private String mParam2;
    private CardListener mListener;
    /**
     * gender is the signed-in user's own value, genderP the opposite one used as the gender filter
     * of every Users query here, and seekP the user's seek field, which is only sent as a
     * OneSignal tag.
     */
    private String gender, genderP, seekP;

    private CardStackView cardStackView;
    /**
     * Created by configureCardStackManager before it is set on cardStackView; onCardSwiped reads
     * getTopPosition from it and the play and rewind buttons put their animation settings on it.
     */
    private CardStackLayoutManager manager;
    private boolean isFreeTest = false;
    /**
     * Parsed from the subscriber document's days_left; its range decides between the expired
     * branch and the VIP branch of the subscription lookup.
     */
    private Integer daysLeft ;
    private ImageButton rewinddateBtn;
    private ImageButton playdateBtn;
    private ImageButton resetdateBtn;
    private TextView tvDates;
    /**
     * Row holding the play, rewind and reset buttons; shown when a first page or a later page
     * arrives with profiles, hidden before paging, on an empty page, and on first-page events
     * after the first one.
     */
    private LinearLayout playlayout;
    /**
     * Set from payments/constants with String.valueOf, so a missing field gives the text "null";
     * it stays null until that read succeeds, and both dialogs pass it on as the
     * flutterwave_enabled extra.
     */
    private String flutterwaveEnabled;


    /**
     * Adapter of cardStackView; onCardSwiped compares its item count with the manager's top
     * position to detect that every card has been swiped.
     */
    private ProfileAdapter abanonyaRecyclerAdapter;

    private FirebaseAuth firebaseAuth;

    /**
     * Counts from support/available after digit grouping, for example 12345 stored as "12,345";
     * one of them is shown in tvDates depending on the user's gender.
     */
    private String menAvailable;
    private String womenAvailable;

    /**
     * Paging cursor: the last document of the first non-empty first page, then of each non-empty
     * paging event; loadMoreDates passes it to startAfter, so it has to be set before paging
     * starts.
     */
    private DocumentSnapshot lastVisible;
    /**
     * True until a first-page listener handles its first event, and reset in onCreateView. While
     * true, added profiles are appended and the cursor is taken; once false, first-page additions
     * go to index 0 and the paging listener may move the cursor.
     */
    private Boolean isFirstPageFirstLoad = true;
    /**
     * Set by the VIPPaidUsers and VIPPaidSubscribers lookups; decides whether a used-up stack or a
     * scrolled-out list pages on or restarts the activity. It stays false until a lookup sets it,
     * so a swipe before then takes the non-VIP path.
     */
    private Boolean isVIP = false;
    private Boolean comingBack;
    /**
     * Registered without an activity, unlike the two listeners below, so only remove() stops it.
     */
    public ListenerRegistration dateListener;
    private ListenerRegistration firstPageListener;
    /**
     * Replaced on each loadMoreDates call after the previous one is removed, so at most one paging
     * listener is registered at a time.
     */
    private ListenerRegistration moreDatesListener;

    private FirebaseFirestore firebaseFirestore;
    /**
     * Becomes true after the first non-empty page from a first-page or paging listener;
     * dateListener re-shows playlayout only once it is set, and nothing in this class sets it back
     * to false.
     */
    private Boolean isDoneLoading = false;
    private Boolean isVIP1 = false;
    /**
     * isVIP1 records VIP through a VIPPaidUsers document and isVIP2 through an active
     * subscription; neither is reset once set.
     */
    private Boolean isVIP2 = false;
    private int queryDocSize;
    /**
     * Counts how often onCardSwiped found the adapter count equal to manager.getTopPosition(); it is set to 0 in
     * onCreateView.
     */
    private Integer ripeCount;
    /**
     * Null until a load succeeds and again after a failed show, a dismissal or a failed load;
     * onCardSwiped shows the ad only when this is non-null.
     */
    private InterstitialAd mInterstitialAd;
    private FloatingActionButton floatingActionButton;
    private int allDates;
    /**
     * Running total of profiles loaded: set to the first page's size, then increased by each
     * non-empty paging event, for example 8 and then 16 after one more full page; it is only
     * logged.
     */
    private int countedDates;

    public HomeFragmentNewAlgo() {
        // Required empty public constructor
    }





    /**
     * Must run before cardStackView.setLayoutManager in onCreateView, because it replaces manager
     * with a new instance. Passing this as the listener routes swipe, drag, rewind and appearance
     * events to the callbacks below. Three cards are visible, stacked from the top, with
     * translation interval 8 and scale interval 0.9 for the cards behind, swipe threshold 0.2 and
     * a tilt of up to 45 degrees.
     */
    public final void configureCardStackManager() {
        manager = new CardStackLayoutManager(getActivity(), this);
        manager.setStackFrom(StackFrom.Top);
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.9f);
        manager.setSwipeThreshold(0.2f);
        manager.setMaxDegree(45.0f);
        // Only vertical swipes are allowed, by hand or from code; the play button's Top swipe and
        // the rewind button's Bottom direction both fit this setting.
        manager.setDirections(Direction.VERTICAL);
        manager.setCanScrollHorizontal(false);
        manager.setCanScrollVertical(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);



    }

    /**
     * Replaces the current cards with the next page of up to 8 profiles: the list is emptied, a
     * HUD is shown, and a query with the first page's filters and newest-first order continues
     * after lastVisible. Called from onCardSwiped once the stack is used up and from the scroll
     * listener, in both places only for VIP users.
     */
    public void loadMoreDates(){

        System.gc();
        // Clearing before the query leaves the stack empty until the next page's added profiles
        // arrive; if the page comes back empty it stays empty until the activity restarts.
        this.abanonyaUsers.clear();
        this.abanonyaRecyclerAdapter.notifyDataSetChanged();
        // Not cancellable, so the user waits until an added profile or an empty result dismisses
        // it; a listen error, which arrives as a null snapshot, leaves it on screen.
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading More Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // The window runs from minLimit days to maxLimit days from now, and Calendar.add on DATE
        // keeps the time of day. For example, limits of -30 and 1 would give from 30 days ago up
        // to this time tomorrow, while a minLimit above maxLimit would match nothing.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, RangeLimits.maxLimit);
        Log.d("DATEDXo8", now.getTime().toString());
        Calendar then = Calendar.getInstance();
        then.add(Calendar.DATE, RangeLimits.minLimit);
        Log.d("DATEDXo88", String.valueOf(then.getTime().toString()));

        // Removing the previous paging listener first keeps a single one registered; without this
        // step every earlier paging listener would stay attached alongside the new one.
        if (moreDatesListener != null) {
            moreDatesListener.remove();
        }
        // The range filters and the orderBy are on the same field, last_login, which Firestore
        // requires when range filters are combined with ordering. startAfter(lastVisible)
        // continues right after the previous page's last document. Passing the activity binds the
        // listener to it, so it also stops when that activity stops.
        moreDatesListener = firebaseFirestore.collection("Users").orderBy("last_login", Query.Direction.DESCENDING)
                .whereEqualTo("gender", genderP)
                .whereEqualTo("status", "active")
                .whereGreaterThanOrEqualTo("last_login", then.getTime())
                .whereLessThanOrEqualTo("last_login", now.getTime())
                .startAfter(lastVisible)
                .limit(8)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException error) {


                if (snapshot != null) {
                    // The first-page listener has cleared isFirstPageFirstLoad after its first
                    // event, so a non-empty page moves the cursor to its last document and adds
                    // its size to countedDates, for example 8 plus 8 giving 16.
                    if (!isFirstPageFirstLoad && !snapshot.isEmpty()) {

                        lastVisible = snapshot.getDocuments().get(snapshot.size() - 1);
                        int moreDates = snapshot.size();
                        countedDates = moreDates + countedDates;
                        Log.d("CARDS3x", String.valueOf(countedDates));
                        playlayout.setVisibility(View.VISIBLE);
                        isDoneLoading = true;

                    } else if (snapshot.isEmpty()) {

                        ToastHelper.makeText(getActivity(), "Refreshing App with new Dates", Toast.LENGTH_LONG).show();
                        playlayout.setVisibility(View.GONE);
                        cardStackView.setVisibility(View.GONE);
                        System.gc();

                        // Restart the host activity to fetch a fresh set of dates
                        new android.os.Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getActivity().getIntent();
                                // CLEAR_TOP together with NEW_TASK clears activities above an
                                // existing instance of the target, and NO_ANIMATION plus the two
                                // overridePendingTransition(0, 0) calls suppress the transitions
                                // around finish and the new start.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }});
                        hud.dismiss();
                    }

                    // Only ADDED changes are used: each one is appended to the cleared list, the
                    // adapter refreshed and the HUD dismissed. The ADDED case falls through into
                    // default, which only breaks, so MODIFIED and REMOVED changes leave the list
                    // as it is.
                    for (DocumentChange change : snapshot.getDocumentChanges()) {

                        switch (change.getType()) {
                            case ADDED:
                                DateModel dateModel = change.getDocument().toObject(DateModel.class);
                                abanonyaUsers.add(dateModel);

                                abanonyaRecyclerAdapter.notifyDataSetChanged();
                                hud.dismiss();
                            default:
                                break;
                        }
                    }

                }
            }});
    }

    /**
     * Cancelable dialog whose one button opens WelcomeActivityVIP with flutterwaveEnabled as the
     * flutterwave_enabled extra; dismissing it does nothing more. It is shown by the expired and
     * non-subscriber branches in onCreateView and next to the posted restart in onCardSwiped and
     * the scroll listener.
     */
    public void showSubscriptionDialog(){

        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("Registration only enables you to be added and displayed to available VIP Dates. You need to subscribe for a Daily/Weekly/Monthly package of VIP to access ALL dates on our platform. ")
                .setBody("The Example Team")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        Intent upIntent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        // flutterwaveEnabled may still be null here if payments/constants has not
                        // been read yet or its read failed.
                        upIntent.putExtra("flutterwave_enabled", flutterwaveEnabled);
                        startActivity(upIntent);

                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true);
        builder.build().show();

    }

    /**
     * Not cancelable, so the user has to press Upgrade, which opens WelcomeActivityVIP like the
     * subscription dialog, or Later, which recreates the host activity the same way as the
     * empty-page path in loadMoreDates.
     */
    public void showFreeAccountDialog(){

        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to 40 latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ")
                .setBody("The Example Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        Intent upIntent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        upIntent.putExtra("flutterwave_enabled", flutterwaveEnabled);
                        startActivity(upIntent);

                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        System.gc();

                        // Posted for the same reason as the restart in loadMoreDates: the activity
                        // is finished after this click handler returns, not inside it.
                        new android.os.Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }});
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false);

                builder.build().show();

    }

    /**
     * Logging only; the direction and the drag ratio come from CardStackLayoutManager while a card
     * is being dragged.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    /**
     * Called once per completed swipe, whether by hand or from playdateBtn. getTopPosition already
     * points past the swiped card, so after the last of 8 cards it reads 8, equal to the item
     * count, and the stack counts as used up; earlier swipes, such as the third of 8 with top
     * position 3, only log.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        Log.d("CardStackView", "onCardSwiped: p = " + manager.getTopPosition() + ", d = " + direction);

            // Everything below runs only when manager.getTopPosition() equals the adapter's item count; all
            // other calls only log. With an empty adapter, this holds whenever getTopPosition() returns 0.
            if (abanonyaRecyclerAdapter.getItemCount() == manager.getTopPosition()) {

                ++ripeCount;
                Log.d("CARDS1x", String.valueOf(ripeCount));

                // Even counts such as 2, 4 and 6 are only logged.
                if ( ripeCount % 2 == 0) {
                    Log.d("CARDS2x", String.valueOf(ripeCount));
                }

                if (ripeCount == 2) {
                    Log.d("CARDS21x", String.valueOf(ripeCount));

                    if(isFreeTest){
                        ToastHelper.makeText(getActivity(), "Daily maximum for Free profile reached", Toast.LENGTH_LONG).show();
                        showFreeAccountDialog();
                    }
                }

                // Every eighth used-up stack, such as the 8th or 16th, tries the interstitial; if
                // no ad is loaded at that moment the turn is skipped and not carried to the next
                // stack.
                if (ripeCount % 8  == 0){

                    //show ad here
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(getActivity());

                    } else {
                        Log.d("TAG", "The interstitial ad wasn't ready yet.");
                    }
                }

                // VIP: the button row is hidden before loadMoreDates swaps in the next page, and
                // the paging listener shows it again when a non-empty page arrives.
                if (isVIP) {

                    playlayout.setVisibility(View.GONE);
                    loadMoreDates();
                }else{
                    // Non-VIP: the restart is queued first, then the vip_status tag is sent as
                    // false and the subscription dialog is shown while the restart is still
                    // waiting on the Handler.
                    System.gc();

                    new android.os.Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = getActivity().getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            getActivity().overridePendingTransition(0, 0);
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(intent);
                        }});

                    //Send vip status to One Signal
                    JSONObject tags = new JSONObject();
                    try {
                        tags.put("vip_status", "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OneSignal.sendTags(tags);

                    showSubscriptionDialog();
                }

            }

    }


    /**
     * Logging only, like the three card callbacks below; rewinds and cancels do not change
     * ripeCount or the list.
     */
    @Override
    public void onCardRewound() {
        Log.d("CardStackView", "onCardRewound: " + manager.getTopPosition());
    }

    @Override
    public void onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled:" + manager.getTopPosition());
    }

    @Override
    public void onCardAppeared(View view, int position) {
        Log.d("CardStackView", "onCardAppeared: (" + position  + ") ");
    }



    @Override
    public void onCardDisappeared(View view, int position) {
        Log.d("CardStackView", "onCardDisappeared: (" + position  + ") ");
    }

    /**
     * Loads an interstitial into mInterstitialAd and attaches a callback that, on dismissal,
     * clears the field and calls this method again, so a new ad is requested after each shown one.
     * A failed show clears the field without reloading, and a failed load clears it with no retry,
     * so after either failure no ad is shown until another load succeeds.
     */
    public final void loadInterstitialAd(){


        InterstitialAd.load(getActivity(),"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.

                            }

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
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                mInterstitialAd = null;
                                loadInterstitialAd();
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Copies the optional arguments; without a Bundle both params stay null. Nothing else is
     * prepared before onCreateView.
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
     * Wires views and buttons, starts the ad SDK and the first ad load, and, for a signed-in user,
     * starts the read chain that fills the stack. All Firestore results arrive later in callbacks,
     * so the view is returned before any profile is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertViewPlain = inflater.inflate(R.layout.fragment_home_new_algo, container, false);

        InternetConnectionHelper connectionHelper = new InternetConnectionHelper(getActivity());
        connectionHelper.showNoConnectionDialog();
        this.abanonyaUsers = new ArrayList<>();
        this.list = convertViewPlain.findViewById(R.id.list);
        this.tvDates = convertViewPlain.findViewById(R.id.tvdates);
        this.playlayout = convertViewPlain.findViewById(R.id.playoutlayout);
        this.floatingActionButton = convertViewPlain.findViewById(R.id.gohome);
        cardStackView = convertViewPlain.findViewById(R.id.card_stack_view);
        this.playdateBtn = convertViewPlain.findViewById(R.id.playdate);
        rewinddateBtn = convertViewPlain.findViewById(R.id.rewinddate);
        resetdateBtn = convertViewPlain.findViewById(R.id.resetdates);

        // Both are reset for each new view: ripeCount restarts the used-up stack counter at zero,
        // and isFirstPageFirstLoad makes the next first-page event append profiles and take the
        // paging cursor again.
        ripeCount = 0;
        isFirstPageFirstLoad = true;

        // Creates manager before it is handed to cardStackView further down.
        configureCardStackManager();
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Reloads the interstitial once the shown one is dismissed.

        FullScreenContentCallback fullScreenContentCallback =  new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                mInterstitialAd = null;
                loadInterstitialAd();
            }
        };

        // First ad load of this view; later loads go through loadInterstitialAd, which the
        // dismissal callback above calls.
        InterstitialAd.load(getActivity(),"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                }
        );

        // Read once. Setting the preference later in this view does not change comingBack, so the
        // ordered query only takes effect from the next view creation.
        comingBack = SaveSharedPreference.getPrefComingBack(getActivity());
        this.abanonyaUsers.clear();

        this.firebaseAuth = FirebaseAuth.getInstance();

        // isVIP is read once here: false on the first view, or whatever an earlier view's lookups
        // left in it. Later assignments store a new Boolean in the field and do not change the
        // value already handed to ProfileAdapter.
        this.abanonyaRecyclerAdapter = new ProfileAdapter(abanonyaUsers, isVIP);
        // Layout manager and adapter are set before any data arrives, so the callbacks below only
        // need to change the list and notify.
        cardStackView.setLayoutManager(manager);
        cardStackView.setAdapter(abanonyaRecyclerAdapter);

        this.firebaseFirestore = FirebaseFirestore.getInstance();
        // The Task returned by clearPersistence is not awaited before the reads below are started.
        firebaseFirestore.clearPersistence();


        // Swipes the top card upward in 200 ms with an accelerating curve; the setting has to be
        // put on manager before swipe(), which uses it, and the finished swipe reaches
        // onCardSwiped like a manual one.
        playdateBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                manager.setSwipeAnimationSetting(setting);
                cardStackView.swipe();

            }
        });
        // Brings back the last swiped card from below in 200 ms, slowing toward the end;
        // onCardRewound only logs it and ripeCount is left as it is.
        rewinddateBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                RewindAnimationSetting setting1 = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                manager.setRewindAnimationSetting(setting1);
                cardStackView.rewind();
            }
        });



        // ProcessPhoenix.triggerRebirth restarts the whole app process and opens MainActivity, a
        // harder reset than the activity restart used in loadMoreDates and onCardSwiped, which
        // keeps the process running.
        resetdateBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                ToastHelper.makeText(getActivity(), "App refreshing1", Toast.LENGTH_LONG).show();
                Intent mStartActivity = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), mStartActivity);
            }
        });

        // Same process restart as the reset button, with a different toast text.
        floatingActionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                ToastHelper.makeText(getActivity(), "App refreshing2", Toast.LENGTH_LONG).show();
                Intent mStartActivity = new Intent(getActivity(), MainActivity.class);

                ProcessPhoenix.triggerRebirth(getActivity(), mStartActivity);
            }
        });


        // A signed-out user gets no HUD and no queries, so the stack stays empty.
        if (this.firebaseAuth.getCurrentUser() != null) {

            // Dismissed by the first ADDED document of a first-page listener, by an empty first
            // page, or by a failed user read; any other failure along the chain leaves it up.
            KProgressHUD hud = KProgressHUD.create(getActivity())

                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // Runs in parallel with the support read below and only fills flutterwaveEnabled; a
            // failed read or missing document leaves that field as it was.
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {

                                DocumentSnapshot document = task.getResult();
                                if(document.exists()) {
                                    flutterwaveEnabled = String.valueOf(document.getData().get("flutterwave_enabled"));
                                }
                            }
                        }
                    });

            // The user's own document, the VIP lookups and the first page are all started inside
            // this callback, so a failed or missing support/available document stops the whole
            // load.
            firebaseFirestore.collection("support").document("available").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()){

                        DocumentSnapshot document = task.getResult();
                        if(document.exists()) {

                            // Groups digits in threes, for example 1234567 becomes "1,234,567";
                            // DecimalFormat.format needs a Number, so both counter fields must
                            // hold numbers.
                            DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,###");

                            menAvailable = decimalFormat.format(document.getData().get("men_available_new"));
                            womenAvailable = decimalFormat.format(document.getData().get("women_available_new"));

                            String user_id = firebaseAuth.getCurrentUser().getUid();

                            HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users").document(user_id)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (!task.isSuccessful()) {
                                                String errorMessage = task.getException().getMessage();
                                                ToastHelper.makeErrorText(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                hud.dismiss();
                                                return;
                                            }

                                            DocumentSnapshot result = task.getResult();

                                            if (result.exists()) {



                                                // The casts require gender and seek to be strings
                                                // when present; gender then decides genderP further
                                                // down.
                                                HomeFragmentNewAlgo.this.gender = (String) result.getData().get("gender");
                                                HomeFragmentNewAlgo.this.seekP = (String) result.getData().get("seek");

                                                // reg_phonenumber becomes the OneSignal external
                                                // user id; the completion result is not used.
                                                OneSignal.setExternalUserId((String) result.getData().get("reg_phonenumber"), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                                    @Override
                                                    public void onComplete(JSONObject results) {

                                                    }
                                                });



                                                // Android's JSONObject.put drops the key when the
                                                // value is null, so missing profile fields are
                                                // simply absent from the tags; the phonenumber field
                                                // is sent under the key alt_phonenumber.
                                                JSONObject tags = new JSONObject();
                                                try {

                                                    tags.put("gender", HomeFragmentNewAlgo.this.gender);
                                                    tags.put("seeking", HomeFragmentNewAlgo.this.seekP);
                                                    tags.put("name", (String)result.getData().get("name"));
                                                    tags.put("dob", (String)result.getData().get("dob"));
                                                    tags.put("reg_phonenumber", (String)result.getData().get("reg_phonenumber"));
                                                    tags.put("alt_phonenumber", (String)result.getData().get("phonenumber"));
                                                    tags.put("user_id", (String)result.getData().get("user_id"));
                                                    tags.put("location", (String)result.getData().get("location"));
                                                    tags.put("country", (String)result.getData().get("country"));
                                                    tags.put("about_u", (String)result.getData().get("about_u"));
                                                    tags.put("interests", (String)result.getData().get("interests"));

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                OneSignal.sendTags(tags);


                                                // Phone number, user id and name go to AppsFlyer as
                                                // af_param_1 to af_param_3 of the af_content_view
                                                // event.
                                                Map<String, Object> abanonyaParams = new HashMap<>();

                                                abanonyaParams.put("af_param_1", (String)result.getData().get("reg_phonenumber"));
                                                abanonyaParams.put("af_param_2", (String)result.getData().get("user_id"));
                                                abanonyaParams.put("af_param_3", (String)result.getData().get("name"));


                                                AppsFlyerLib.getInstance().logEvent(getActivity(), "af_content_view", abanonyaParams);



                                                // An empty or missing gender stops here, with no
                                                // genderP, no listeners and the HUD still up. Man
                                                // maps to Woman and Woman to Man with case ignored,
                                                // so "man" gives "Woman"; any other value leaves
                                                // genderP as it was and the queries below still run.
                                                if (!TextUtils.isEmpty(HomeFragmentNewAlgo.this.gender)) {

                                                    if (HomeFragmentNewAlgo.this.gender.equalsIgnoreCase("Man")) {
                                                        HomeFragmentNewAlgo.this.genderP = "Woman";

                                                        if (womenAvailable == null || womenAvailable.isEmpty()) {
                                                            HomeFragmentNewAlgo.this.tvDates.setText("Women Available");
                                                        } else {
                                                            HomeFragmentNewAlgo.this.tvDates.setText("Women Available: "+ womenAvailable);
                                                        }
                                                        HomeFragmentNewAlgo.this.tvDates.setVisibility(View.VISIBLE);

                                                    } else if (HomeFragmentNewAlgo.this.gender.equalsIgnoreCase("Woman")) {
                                                        HomeFragmentNewAlgo.this.genderP = "Man";

                                                        if (menAvailable == null || menAvailable.isEmpty()) {
                                                            HomeFragmentNewAlgo.this.tvDates.setText("Men Available");
                                                        } else {
                                                            HomeFragmentNewAlgo.this.tvDates.setText("Men Available: "+ menAvailable);
                                                        }
                                                        HomeFragmentNewAlgo.this.tvDates.setVisibility(View.VISIBLE);

                                                    }

                                                    // The same rolling last_login window as
                                                    // loadMoreDates, computed anew for dateListener.
                                                    Calendar now = Calendar.getInstance();
                                                    now.add(Calendar.DATE, RangeLimits.maxLimit);
                                                    Log.d("DATEDX", String.valueOf(now));
                                                    Log.d("DATEDXo1e", String.valueOf(now.getTime().toString()));
                                                    Calendar then = Calendar.getInstance();
                                                    then.add(Calendar.DATE, RangeLimits.minLimit);
                                                    Log.d("DATEDXo11e", String.valueOf(then.getTime().toString()));

                                                    // Watches the same gender and window without the
                                                    // status filter, ordering or limit, so a change to
                                                    // any matching profile fires it; it does not touch
                                                    // the list, only the button row.
                                                    dateListener = firebaseFirestore.collection("Users")
                                                            .whereEqualTo("gender", genderP)
                                                            .whereGreaterThanOrEqualTo("last_login", then.getTime())
                                                            .whereLessThanOrEqualTo("last_login", now.getTime())
                                                            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onEvent(@Nullable QuerySnapshot snapshots,
                                                                                    @Nullable FirebaseFirestoreException e) {

                                                                    // On error the event is only logged and the method
                                                                    // returns; when e is null Firestore delivers a
                                                                    // non-null snapshot.
                                                                    if (e != null) {
                                                                        Log.w("TAGO", "listen:error", e);
                                                                        return;
                                                                    }

                                                                    // Show the controls again once loading finished and they are hidden
                                                                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                                        switch (dc.getType()) {
                                                                            case ADDED:
                                                                                if (isDoneLoading && playlayout.getVisibility() != View.VISIBLE) {

                                                                                	playlayout.setVisibility(View.VISIBLE);

                                                                                }

                                                                                break;
                                                                            case MODIFIED:
                                                                                if (isDoneLoading && playlayout.getVisibility() != View.VISIBLE) {

                                                                                	playlayout.setVisibility(View.VISIBLE);

                                                                                }
                                                                                break;
                                                                            case REMOVED:

                                                                                if (isDoneLoading && playlayout.getVisibility() != View.VISIBLE) {

                                                                                	playlayout.setVisibility(View.VISIBLE);

                                                                                }
                                                                                break;
                                                                        }
                                                                    }

                                                                }

                                                            });


                                                    // The VIP lookups run only while a user is still
                                                    // signed in at this point.
                                                    if (HomeFragmentNewAlgo.this.firebaseAuth.getCurrentUser() != null) {
                                                        String currentUserVIP = firebaseAuth.getCurrentUser().getUid();

                                                        // A VIPPaidUsers document keyed by the user id
                                                        // grants VIP directly; VIPPaidSubscribers is read
                                                        // only when it is absent. The error toast uses
                                                        // container's context, so container must be non-null
                                                        // for this path.
                                                        HomeFragmentNewAlgo.this.firebaseFirestore.collection("VIPPaidUsers").document(currentUserVIP)
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                        if (!task.isSuccessful()) {
                                                                            String errorMessage = task.getException().getMessage();
                                                                            ToastHelper.makeErrorText(container.getContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                                                            return;
                                                                        }

                                                                        DocumentSnapshot result = task.getResult();

                                                                        if (result.exists()) {

                                                                            HomeFragmentNewAlgo.this.isVIP = HomeFragmentNewAlgo.this.isVIP1 = true;

                                                                            if ((HomeFragmentNewAlgo.this.isVIP1 || HomeFragmentNewAlgo.this.isVIP2 ) && HomeFragmentNewAlgo.this.isVIP) {
                                                                                // comingBack is the coming-back preference read when the
                                                                                // view was created. On the first visit it is false,
                                                                                // so the preference is set to true and the query is
                                                                                // ordered newest first. On later visits the query is
                                                                                // ordered the same way and vip_status is tagged
                                                                                // true. For example, the first open sends no tag
                                                                                // and the next open tags vip_status true.
                                                                                if (HomeFragmentNewAlgo.this.comingBack) {
                                                                                    if (HomeFragmentNewAlgo.this.isVIP) {

                                                                                        Calendar now = Calendar.getInstance();
                                                                                        now.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                        Log.d("DATEDX", String.valueOf(now));
                                                                                        Log.d("DATEDXo1", String.valueOf(now.getTime().toString()));
                                                                                        Calendar then = Calendar.getInstance();
                                                                                        then.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                        Log.d("DATEDXo11", String.valueOf(then.getTime().toString()));

                                                                                        // Active profiles in the window, newest login first,
                                                                                        // 8 per page; these are the same filters and order
                                                                                        // as loadMoreDates, so the cursor from this page
                                                                                        // fits that query.
                                                                                        HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")
                                                                                                .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                                .whereEqualTo("status", "active")
                                                                                                .whereGreaterThanOrEqualTo("last_login", then.getTime())
                                                                                                .whereLessThanOrEqualTo("last_login", now.getTime())
                                                                                                .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                .limit(8);

                                                                                        JSONObject tags = new JSONObject();
                                                                                        try {

                                                                                            tags.put("vip_status", "true");

                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                        OneSignal.sendTags(tags);
                                                                                    }
                                                                                } else {
                                                                                    SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                    Calendar now = Calendar.getInstance();
                                                                                    now.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                    Log.d("DATEDXo2", String.valueOf(now.getTime().toString()));
                                                                                    Calendar then = Calendar.getInstance();
                                                                                    then.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                    Log.d("DATEDXo22", String.valueOf(then.getTime().toString()));
                                                                                    HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")

                                                                                            .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                            .whereEqualTo("status", "active")
                                                                                            .whereGreaterThanOrEqualTo("last_login", then.getTime())
                                                                                            .whereLessThanOrEqualTo("last_login", now.getTime())
                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                            .limit(8);
                                                                                }
                                                                            } else if (!HomeFragmentNewAlgo.this.isVIP) {

                                                                                Calendar now = Calendar.getInstance();
                                                                                now.add(Calendar.DATE, 30);
                                                                                Log.d("DATEDX", String.valueOf(now));
                                                                                Log.d("DATEDX", String.valueOf(now.getTime().toString()));
                                                                                Calendar then = Calendar.getInstance();
                                                                                then.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                Log.d("DATEDXo1", String.valueOf(then.getTime().toString()));

                                                                                HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")
                                                                                        .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                        .whereEqualTo("status", "active")
                                                                                        .whereGreaterThanOrEqualTo("last_login", then.getTime())
                                                                                        .whereLessThanOrEqualTo("last_login", now.getTime())
                                                                                        .limit(8);

                                                                                JSONObject tags = new JSONObject();
                                                                                try {

                                                                                    tags.put("vip_status", "false");

                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                                OneSignal.sendTags(tags);

                                                                                showSubscriptionDialog();

                                                                            }

                                                                            // Bound to the activity, so it stops when the
                                                                            // activity stops, and onDestroyView removes it as
                                                                            // well. isFirstPageFirstLoad is cleared at the end
                                                                            // of every event, including one with a null
                                                                            // snapshot.
                                                                            firstPageListener = HomeFragmentNewAlgo.this.firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {


                                                                                    if (queryDocumentSnapshots != null) {
                                                                                        // Only the first non-empty event stores the last
                                                                                        // document as the paging cursor and resets
                                                                                        // countedDates to this page size; for example, 8
                                                                                        // documents make countedDates 8. An empty event or
                                                                                        // any later event hides playlayout. dateListener
                                                                                        // shows it again on its next change, because
                                                                                        // isDoneLoading is true by then. An empty result
                                                                                        // dismisses the progress HUD.
                                                                                        if (queryDocumentSnapshots.isEmpty()) {
                                                                                            hud.dismiss();
                                                                                        }
                                                                                        if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {

                                                                                            HomeFragmentNewAlgo.this.lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);



                                                                                            int moreDates = queryDocumentSnapshots.size();
                                                                                            countedDates = moreDates;
                                                                                            Log.d("DATEDXcc", String.valueOf(countedDates));

                                                                                            HomeFragmentNewAlgo.this.playlayout.setVisibility(View.VISIBLE);

                                                                                            isDoneLoading = true;

                                                                                        } else {
                                                                                            HomeFragmentNewAlgo.this.playlayout.setVisibility(View.GONE);
                                                                                        }

                                                                                        // The first event appends the documents in query
                                                                                        // order, newest login first on the ordered queries;
                                                                                        // ADDED changes in later events are inserted at
                                                                                        // index 0, ahead of the profiles already in the
                                                                                        // list.
                                                                                        for (DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {

                                                                                            if (change.getType() == DocumentChange.Type.ADDED) {

                                                                                                DateModel dateModel = change.getDocument().toObject(DateModel.class);

                                                                                                if (isFirstPageFirstLoad) {
                                                                                                    abanonyaUsers.add(dateModel);
                                                                                                } else {
                                                                                                    abanonyaUsers.add(0, dateModel);
                                                                                                }

                                                                                                abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                hud.dismiss();

                                                                                            }

                                                                                        }


                                                                                    }

                                                                                    isFirstPageFirstLoad = false;

                                                                                }


                                                                            });

                                                                        } else {

                                                                            // isVIP stays false from here until the subscription
                                                                            // result arrives, so swipes in the meantime take the
                                                                            // non-VIP path.
                                                                            HomeFragmentNewAlgo.this.isVIP = false;

                                                                            // No VIP account: check the daily/weekly/monthly packages
                                                                            HomeFragmentNewAlgo.this.firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserVIP)
                                                                                    .get()
                                                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                            if (!task.isSuccessful()) {
                                                                                                String errorMessage = task.getException().getMessage();
                                                                                                ToastHelper.makeErrorText(container.getContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                                                                                return;
                                                                                            }

                                                                                            DocumentSnapshot result = task.getResult();

                                                                                            if (result.exists()) {

                                                                                                // days_left is parsed from its string form, so a
                                                                                                // stored 5 as an int or a long both give 5; the
                                                                                                // field must be present and a whole number for
                                                                                                // Integer.valueOf to accept it.
                                                                                                daysLeft = Integer.valueOf(String.valueOf(result.getData().get("days_left")));
                                                                                                Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(daysLeft));


                                                                                                // Values from -9999 to -1 count as expired; 0, any
                                                                                                // positive value and -10000 or lower take the VIP
                                                                                                // branch below. For example, -3 is expired, while 0,
                                                                                                // 12 and -10000 all make the user VIP.
                                                                                                if ((daysLeft< 0) && (daysLeft > -10000)){

                                                                                                    //re-show the subscription dialog
                                                                                                    isVIP = false;
                                                                                                    Calendar now1 = Calendar.getInstance();
                                                                                                    now1.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                    Log.d("DATEDX", String.valueOf(now1));
                                                                                                    Log.d("DATEDXo3", String.valueOf(now1.getTime().toString()));
                                                                                                    Calendar then1 = Calendar.getInstance();
                                                                                                    then1.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                    Log.d("DATEDXo33", String.valueOf(then1.getTime().toString()));
                                                                                                    // Expired subscribers get a fixed last_login range
                                                                                                    // parsed from two constant strings instead of the
                                                                                                    // rolling window, with no ordering; now1 and then1
                                                                                                    // are only logged. Locale.ENGLISH lets the month
                                                                                                    // names parse whatever the device language, and a
                                                                                                    // parse failure is only printed.
                                                                                                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                                                                                                            "dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                    try {
                                                                                                        HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")
                                                                                                                .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                                                .whereEqualTo("status", "active")
                                                                                                                .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                                .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                                .limit(8);
                                                                                                    } catch (ParseException e1) {
                                                                                                        e1.printStackTrace();
                                                                                                    }



                                                                                                    JSONObject tags = new JSONObject();
                                                                                                    try {

                                                                                                        // Tagged as expired rather than false, which
                                                                                                        // separates these users in OneSignal from users with
                                                                                                        // no subscription document.
                                                                                                        tags.put("vip_status", "expired");

                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                    OneSignal.sendTags(tags);

                                                                                                    showSubscriptionDialog();

                                                                                                    // Same first-page handling as in the VIPPaidUsers
                                                                                                    // branch, applied to the fixed-range query.
                                                                                                    firstPageListener = HomeFragmentNewAlgo.this.firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                        @Override
                                                                                                        public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {


                                                                                                            if (queryDocumentSnapshots != null) {
                                                                                                                if (queryDocumentSnapshots.isEmpty()) {
                                                                                                                    hud.dismiss();
                                                                                                                }
                                                                                                                if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {

                                                                                                                    HomeFragmentNewAlgo.this.lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);



                                                                                                                    int moreDates = queryDocumentSnapshots.size();
                                                                                                                    countedDates = moreDates;

                                                                                                                    HomeFragmentNewAlgo.this.playlayout.setVisibility(View.VISIBLE);

                                                                                                                    isDoneLoading = true;

                                                                                                                } else {
                                                                                                                    HomeFragmentNewAlgo.this.playlayout.setVisibility(View.GONE);
                                                                                                                }

                                                                                                                for (DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {

                                                                                                                    if (change.getType() == DocumentChange.Type.ADDED) {

                                                                                                                        DocumentChange dateModel = change;
                                                                                                                        DateModel dateModel11 = dateModel.getDocument().toObject(DateModel.class);

                                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                                            abanonyaUsers.add(dateModel11);

                                                                                                                        } else {
                                                                                                                            abanonyaUsers.add(0, dateModel11);
                                                                                                                        }

                                                                                                                        abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                        hud.dismiss();

                                                                                                                    }


                                                                                                                }


                                                                                                            }

                                                                                                            isFirstPageFirstLoad = false;

                                                                                                        }


                                                                                                    });

                                                                                                }
                                                                                                else{

                                                                                                    // A subscription with days_left of 0 or more, or
                                                                                                    // -10000 or lower, makes the user VIP through
                                                                                                    // isVIP2.
                                                                                                    HomeFragmentNewAlgo.this.isVIP = HomeFragmentNewAlgo.this.isVIP2 = true;


                                                                                                    if ((HomeFragmentNewAlgo.this.isVIP1 || HomeFragmentNewAlgo.this.isVIP2 ) && HomeFragmentNewAlgo.this.isVIP) {
                                                                                                        if (HomeFragmentNewAlgo.this.comingBack) {
                                                                                                            if (HomeFragmentNewAlgo.this.isVIP) {

                                                                                                                Calendar now2 = Calendar.getInstance();
                                                                                                                now2.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                                Log.d("DATEDXo4", String.valueOf(now2.getTime().toString()));
                                                                                                                Calendar then2 = Calendar.getInstance();
                                                                                                                then2.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                                Log.d("DATEDXo44", String.valueOf(then2.getTime().toString()));

                                                                                                                // Same ordered, paged query as the VIPPaidUsers
                                                                                                                // branch; returning subscribers are also tagged
                                                                                                                // vip_status true.
                                                                                                                HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")
                                                                                                                        .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                                                        .whereEqualTo("status", "active")
                                                                                                                        .whereGreaterThanOrEqualTo("last_login", then2.getTime())
                                                                                                                        .whereLessThanOrEqualTo("last_login", now2.getTime())
                                                                                                                        .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                        .limit(8);

                                                                                                                JSONObject tags1 = new JSONObject();
                                                                                                                try {

                                                                                                                    tags1.put("vip_status", "true");

                                                                                                                } catch (JSONException e) {
                                                                                                                    e.printStackTrace();
                                                                                                                }
                                                                                                                OneSignal.sendTags(tags1);
                                                                                                            }
                                                                                                        } else {
                                                                                                            // On the first visit through a subscription, the
                                                                                                            // return is remembered and the window query is
                                                                                                            // ordered newest first, the same as on the
                                                                                                            // VIPPaidUsers path.
                                                                                                            SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                                            Calendar now3 = Calendar.getInstance();
                                                                                                            now3.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                            Log.d("DATEDXo5", String.valueOf(now3.getTime().toString()));
                                                                                                            Calendar then3 = Calendar.getInstance();
                                                                                                            then3.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                            Log.d("DATEDXo55", String.valueOf(then3.getTime().toString()));


                                                                                                            HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")
                                                                                                                    .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                                                    .whereEqualTo("status", "active")
                                                                                                                    .whereGreaterThanOrEqualTo("last_login", then3.getTime())
                                                                                                                    .whereLessThanOrEqualTo("last_login", now3.getTime())
                                                                                                                    .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                    .limit(8);
                                                                                                        }

                                                                                                    } else if (!HomeFragmentNewAlgo.this.isVIP) {
                                                                                                        Calendar now6 = Calendar.getInstance();
                                                                                                        now6.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                        Log.d("DATEDXo6", String.valueOf(now6.getTime().toString()));
                                                                                                        Calendar then6 = Calendar.getInstance();
                                                                                                        then6.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                        Log.d("DATEDXo66", String.valueOf(then6.getTime().toString()));
                                                                                                        HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")

                                                                                                                .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                                                .whereEqualTo("status", "active")
                                                                                                                .whereGreaterThanOrEqualTo("last_login", then6.getTime())
                                                                                                                .whereLessThanOrEqualTo("last_login", now6.getTime())
                                                                                                                .limit(8);

                                                                                                        JSONObject tags1 = new JSONObject();
                                                                                                        try {

                                                                                                            tags1.put("vip_status", "false");

                                                                                                        } catch (JSONException e) {
                                                                                                            e.printStackTrace();
                                                                                                        }
                                                                                                        OneSignal.sendTags(tags1);

                                                                                                        showSubscriptionDialog();

                                                                                                    }
                                                                                                    // One branch of the lookups runs per view, so this
                                                                                                    // view stores a single first-page listener in
                                                                                                    // firstPageListener.
                                                                                                    firstPageListener = HomeFragmentNewAlgo.this.firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                        @Override
                                                                                                        public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {


                                                                                                            if (queryDocumentSnapshots != null) {
                                                                                                                if (queryDocumentSnapshots.isEmpty()) {
                                                                                                                    hud.dismiss();
                                                                                                                }
                                                                                                                if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {

                                                                                                                    HomeFragmentNewAlgo.this.lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);



                                                                                                                    int moreDates = queryDocumentSnapshots.size();
                                                                                                                    countedDates = moreDates;

                                                                                                                    HomeFragmentNewAlgo.this.playlayout.setVisibility(View.VISIBLE);

                                                                                                                    isDoneLoading = true;

                                                                                                                } else {
                                                                                                                    HomeFragmentNewAlgo.this.playlayout.setVisibility(View.GONE);
                                                                                                                }

                                                                                                                for (DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {

                                                                                                                    if (change.getType() == DocumentChange.Type.ADDED) {

                                                                                                                        DateModel dateModel = change.getDocument().toObject(DateModel.class);

                                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                                            abanonyaUsers.add(dateModel);
                                                                                                                        } else {
                                                                                                                            abanonyaUsers.add(0, dateModel);
                                                                                                                        }

                                                                                                                        abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                        hud.dismiss();

                                                                                                                    }

                                                                                                                }


                                                                                                            }

                                                                                                            isFirstPageFirstLoad = false;

                                                                                                        }


                                                                                                    });
                                                                                                }

                                                                                            }else{

                                                                                                // No subscription document: the user is not VIP,
                                                                                                // gets the same fixed-range query as expired
                                                                                                // subscribers, is tagged vip_status false and is
                                                                                                // shown the subscription dialog.
                                                                                                isVIP = false;

                                                                                                Calendar now3 = Calendar.getInstance();
                                                                                                now3.add(Calendar.DATE, RangeLimits.maxLimit);
                                                                                                Log.d("DATEDXo7", String.valueOf(now3.getTime().toString()));
                                                                                                Calendar then3 = Calendar.getInstance();
                                                                                                then3.add(Calendar.DATE, RangeLimits.minLimit);
                                                                                                Log.d("DATEDXo77", String.valueOf(then3.getTime().toString()));
                                                                                                SimpleDateFormat dateFormat = new SimpleDateFormat(
                                                                                                        "dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                try {
                                                                                                    HomeFragmentNewAlgo.this.firstQuery = HomeFragmentNewAlgo.this.firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", HomeFragmentNewAlgo.this.genderP)
                                                                                                            .whereEqualTo("status", "active")
                                                                                                            .whereGreaterThanOrEqualTo("last_login", dateFormat.parse("23 Mar 2021 23:56"))
                                                                                                            .whereLessThanOrEqualTo("last_login", dateFormat.parse("27 Mar 2021 23:56"))
                                                                                                            .limit(8);
                                                                                                } catch (ParseException e1) {
                                                                                                    e1.printStackTrace();
                                                                                                }



                                                                                                JSONObject tags = new JSONObject();
                                                                                                try {

                                                                                                    tags.put("vip_status", "false");

                                                                                                } catch (JSONException e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                                OneSignal.sendTags(tags);

                                                                                                showSubscriptionDialog();

                                                                                                // Same first-page handling as the other branches, on
                                                                                                // the fixed-range query.
                                                                                                firstPageListener = HomeFragmentNewAlgo.this.firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                    @Override
                                                                                                    public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {


                                                                                                        if (queryDocumentSnapshots != null) {
                                                                                                            if (queryDocumentSnapshots.isEmpty()) {
                                                                                                                hud.dismiss();
                                                                                                            }
                                                                                                            if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {

                                                                                                                HomeFragmentNewAlgo.this.lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);



                                                                                                                int moreDates = queryDocumentSnapshots.size();
                                                                                                                countedDates = moreDates;

                                                                                                                HomeFragmentNewAlgo.this.playlayout.setVisibility(View.VISIBLE);

                                                                                                                isDoneLoading = true;

                                                                                                            } else {
                                                                                                                HomeFragmentNewAlgo.this.playlayout.setVisibility(View.GONE);
                                                                                                            }

                                                                                                            for (DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {

                                                                                                                if (change.getType() == DocumentChange.Type.ADDED) {

                                                                                                                    DateModel dateModel = change.getDocument().toObject(DateModel.class);

                                                                                                                    if (isFirstPageFirstLoad) {
                                                                                                                        abanonyaUsers.add(dateModel);
                                                                                                                    } else {
                                                                                                                        abanonyaUsers.add(0, dateModel);
                                                                                                                    }

                                                                                                                    abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                    hud.dismiss();

                                                                                                                }


                                                                                                            }


                                                                                                        }

                                                                                                        isFirstPageFirstLoad = false;

                                                                                                    }


                                                                                                });


                                                                                            }

                                                                                        }

                                                                                    });

                                                                        }

                                                                    }

                                                                });
                                                    }

                                                }
                                            }

                                        }
                                    });

                        }
                    }
                }
            });
        }

             // Runs on every scroll event of list. It acts when canScrollVertically(1) is false,
             // meaning list cannot move further down, and the card adapter holds at least a full
             // page of 8: with list at its bottom, 8 profiles trigger it and 7 do not.
             // Boolean.valueOf only wraps the result, which && unboxes again.
             this.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                 @Override
                 public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                     super.onScrolled(recyclerView, dx, dy);
                     if ((Boolean.valueOf(!recyclerView.canScrollVertically(1))) && (abanonyaRecyclerAdapter.getItemCount() >= 8)) {

                         // VIP users page on; everyone else gets the same queued restart,
                         // vip_status false tag and subscription dialog as in onCardSwiped.
                         if (isVIP) {

                             loadMoreDates();
                         }else{
                             System.gc();

                             new android.os.Handler().post(new Runnable() {
                                 @Override
                                 public void run() {
                                     Intent intent = getActivity().getIntent();
                                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                             Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                     getActivity().overridePendingTransition(0, 0);
                                     getActivity().finish();
                                     getActivity().overridePendingTransition(0, 0);
                                     startActivity(intent);
                                 }});

                             //Send vip status to One Signal
                             JSONObject tags = new JSONObject();
                             try {
                                 tags.put("vip_status", "false");
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                             OneSignal.sendTags(tags);

                             showSubscriptionDialog();
                         }

                     }



            }
        });


        // Returned right away; the Firestore callbacks above fill the stack later.
        return  convertViewPlain;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * dateListener, the first-page listener and the paging listener are removed by
     * hand, since the activity they are bound to can outlive this view. The list is cleared and the adapter notified so no old
     * profiles remain when the view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
        this.abanonyaUsers.clear();
        abanonyaRecyclerAdapter.notifyDataSetChanged();
        if(dateListener!=null)
            dateListener.remove();
        if (firstPageListener != null)
            firstPageListener.remove();
        if (moreDatesListener != null)
            moreDatesListener.remove();
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    /**
     * Declares no methods.
     */
    public interface CardListener {
    }

}
