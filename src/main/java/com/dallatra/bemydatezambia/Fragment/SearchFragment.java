/*
 * Shows a search form to VIP users and, on search, streams up to 8 matching profiles at a time
 * from the Firestore Users collection into a vertical swipeable card stack. At view creation it
 * loads limit settings from payments/constants and works out VIP status and a tier from the
 * signed-in user's VIPPaidUsers and VIPPaidSubscribers documents. These reads are asynchronous, so
 * until they finish the search button treats the user as non-VIP. searchDates looks up the user's
 * gender, picks the opposite one and registers a snapshot listener whose first result sets the
 * lastVisible cursor. Each time the last card of a page is swiped, onCardSwiped counts the event,
 * may show an interstitial ad or a tier limit dialog, and calls loadMoreDates to replace the stack
 * with the next page after that cursor; the shared list hook_user backs the ProfileAdapter
 * throughout.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.michaelmuenzer.android.scrollablennumberpicker.ScrollableNumberPicker;
import com.michaelmuenzer.android.scrollablennumberpicker.ScrollableNumberPickerListener;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.WelcomeActivityVIPExtend;
import com.dallatra.bemydatezambia.connections.RangeLimits;
import com.shawnlin.numberpicker.NumberPicker;
import com.dallatra.bemydatezambia.SearchableSpinner.SearchableSpinner;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import adapters.DateListAdapter;
import app.connectivity.InternetConnectionHelper;
import models.DateModel;
import app.profiles.ProfileAdapter;
import app.resources.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CardStackListener of its own layout manager, because setupCardStack passes this.
 * Swipes made by dragging and swipes made by the play button therefore both arrive in
 * onCardSwiped.
 */
public class SearchFragment extends Fragment implements CardStackListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = "SearchFragment";

    private String mParam1;
    private String mParam2;
    /**
     * VIP status and tier flags set by the asynchronous lookups started in onCreateView. A level
     * flag is set only when days_left is between 0 and 90, and all five are reset just before one
     * is set. Because the flags start false, a search made before the lookups finish goes to the
     * subscribe dialog.
     */
    private Boolean isVIP = false,isVIP_levelone = false,isVIP_leveltwo= false,isVIP_levelthree= false,isVIP_levelfour = false,isVIP_levelfive = false;

    private SearchListener mListener;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Holds a loaded interstitial, or null. The load callbacks set it, and dismissal clears it and
     * starts a new load, so onCardSwiped shows an ad only when one is ready.
     */
    private InterstitialAd mInterstitialAd;
    public Bundle fragmentArgs;
    /**
     * Taken from the isVIPx argument and passed to ProfileAdapter. It is separate from isVIP,
     * which is what the search button and the swipe logic test.
     */
    public Boolean isVipArg;

    /**
     * gender is the signed-in user's gender from Users/{uid}, and targetGender is the opposite
     * value. searchDates sets targetGender and loadMoreDates reuses it, so a follow-up page needs
     * an earlier successful searchDates.
     */
    public String gender,targetGender;
    /**
     * The *_limit_enabled values come from String.valueOf on the constants fields, so a missing
     * field becomes the text "null" and the case-insensitive compare with "true" in onCardSwiped
     * fails. flutterwave_enabled is forwarded as an intent extra to the VIP screens.
     */
    private String district, seek_, from_age, to_age,color_, flutterwave_enabled, levelone_limit_enabled, leveltwo_limit_enabled, levelthree_limit_enabled, levelfour_limit_enabled, levelfive_limit_enabled;

    /**
     * Backing list shared with ProfileAdapter. The fragment changes it in place and then calls
     * notifyDataSetChanged, so the field must keep pointing at the same list the adapter was built
     * with.
     */
    private List<DateModel> hook_user;
    private ProfileAdapter AbanonyaRecyclerAdapter;
    private RecyclerView abanonya_list;

    private DateListAdapter adapter;
    /**
     * Firestore page cursor. The first snapshot of searchDates sets it to the last document of the
     * first page, loadMoreDates starts its query after it, and a non-empty follow-up page moves it
     * forward.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set true at the start of searchDates and cleared after each snapshot of its listener. It
     * decides between appending and inserting at the front there, and it gates cursor movement in
     * loadMoreDates, where a page shorter than 8 sets it back to true.
     */
    private Boolean isFirstPageFirstLoad = true;
    private CardView cardView;

    /** LOTTIE **/
    private LottieAnimationView emptyitem;
    /** CARD-STACK-START **/
    private CardStackView cardStackView;
    private ImageButton playdate_btn, rewinddate_btn,resetdate_btn;
    /**
     * Built in setupCardStack, which must run before the manager is handed to cardStackView. Its
     * getTopPosition is compared with the adapter count to detect that a page has been swiped
     * through.
     */
    private CardStackLayoutManager managerx;

    /** EXTEND-SEARCH-START **/
    public ListenerRegistration usersListener;
    /**
     * Live snapshot registrations. Each is removed before it is replaced, and all three are
     * removed in onDestroyView, so at most one listener of each kind feeds hook_user at a time.
     */
    private ListenerRegistration searchListener, moreDatesListener;
    /** EXTEND-SEARCH-END **/

    /** FIREBASE-START **/
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    /** FIREBASE-END **/

    private int levelone_ripple_count,leveltwo_ripple_count,levelthree_ripple_count,levelfour_ripple_count,levelfive_ripple_count,queryDocSize;
    /** Search-Start **/
    private ImageButton search_back_;
    private Button  search_btn_;
    private LinearLayout linearLayout,play_btns;
    private ScrollView scrollView;
    private TextView tv_dates;
    private Context appContext;
    private SearchableSpinner  searchableSpinner,searchableSpinner_seek,searchableSpinner_color;
    private ScrollableNumberPicker fromNumberPicker,toNumberPicker;
    private NumberPicker numberPicker_from,numberPicker_to;
    /**
     * ripe_count counts pages swiped to the end since the view was created. onCardSwiped compares
     * it with each level's ripple count and with multiples of 4. days_left comes from the
     * subscriber document.
     */
    private Integer days_left,objects_count_all,ripe_count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the two optional string arguments only when the fragment was given arguments.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Builds the form, the card stack and the ad, starts the constants and VIP lookups, and wires
     * the buttons. setupCardStack runs before the layout manager and adapter are set on
     * cardStackView, because managerx is null until it has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The no-connection check runs first, and the rest of the setup continues after it
        // returns.
        new InternetConnectionHelper(getActivity()).showNoConnectionDialog();
        /** Search-Start **/
        searchableSpinner = view.findViewById(R.id.searchDistrict);
        searchableSpinner_seek = view.findViewById(R.id.searchSeek);
        searchableSpinner_color = view.findViewById(R.id.searchColor);
        fromNumberPicker = view.findViewById(R.id.from_age);
        toNumberPicker = view.findViewById(R.id.to_age);
        search_btn_ = view.findViewById(R.id.search_btn);
        scrollView = view.findViewById(R.id.scrollview);
        emptyitem = view.findViewById(R.id.empty_item);
        search_back_ = view.findViewById(R.id.search_back);
        linearLayout = view.findViewById(R.id.search);
        play_btns = view.findViewById(R.id.playlayout);

        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);

        /** CUSTOM ADAPTER LOCATIONS**/
        List<String>  list = Arrays.asList(getResources().
                getStringArray(R.array.districts));

        // All three spinners use the same row layout for the closed view and the dropdown. Their
        // items come straight from the districts, color and seek string arrays, and the seek
        // selection later becomes the seek filter of every query.
        ArrayAdapter<String> adapter
                = new ArrayAdapter<String>(getActivity(), R.layout.districtsearchviewtext, list);
        adapter.setDropDownViewResource(R.layout.districtsearchviewtext);
        searchableSpinner.setAdapter(adapter); // Set Adapter to Spinner
        /** CUSTOM ADAPTER COLORS**/
        List<String>  list3 = Arrays.asList(getResources().
                getStringArray(R.array.color));
        ArrayAdapter<String> adapter3
                = new ArrayAdapter<String>(getActivity(), R.layout.districtsearchviewtext, list3);
        adapter3.setDropDownViewResource(R.layout.districtsearchviewtext);
        searchableSpinner_color.setAdapter(adapter3); // Set Adapter to Spinner

        /** CUSTOM ADAPTER SEEK- **/
        List<String>  list2 = Arrays.asList(getResources().
                getStringArray(R.array.seek));
        ArrayAdapter<String> adapter2
                = new ArrayAdapter<String>(getActivity(), R.layout.districtsearchviewtext, list2);
        adapter2.setDropDownViewResource(R.layout.districtsearchviewtext);
        searchableSpinner_seek.setAdapter(adapter2); // Set Adapter to Spinner

        // Taken from the parent container. It is used for the toasts in validateSeekSelected and
        // for the age-order warning in searchDates.
        appContext = container.getContext();
        /** NumberPicker starts-Start **/
        numberPicker_from = view.findViewById(R.id.number_picker_from);
        numberPicker_to = view.findViewById(R.id.number_picker_to);

        numberPicker_from.setTextSize(getResources().getDimension(R.dimen.text_size));
        numberPicker_from.setTextSize(R.dimen.text_size);
        numberPicker_from.setTypeface(Typeface.create(getString(R.string.roboto_light), Typeface.NORMAL));
        numberPicker_from.setTypeface(getString(R.string.roboto_light), Typeface.NORMAL);
        numberPicker_from.setTypeface(getString(R.string.roboto_light));
        numberPicker_from.setTypeface(R.string.roboto_light, Typeface.NORMAL);
        numberPicker_from.setTypeface(R.string.roboto_light);
        numberPicker_from.setFadingEdgeEnabled(true);
        numberPicker_from.setScrollerEnabled(true);
        // With wrapping on, scrolling past the last value returns to the first. These two pickers,
        // not fromNumberPicker and toNumberPicker, supply the ages sent to searchDates and
        // loadMoreDates.
        numberPicker_from.setWrapSelectorWheel(true);

        numberPicker_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on current value");
            }
        });
        numberPicker_from.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d(TAG, String.format(Locale.US, "oldVal: %d, newVal: %d", oldVal, newVal));
            }});


        numberPicker_to.setTextSize(getResources().getDimension(R.dimen.text_size));
        numberPicker_to.setTextSize(R.dimen.text_size);
        numberPicker_to.setTypeface(Typeface.create(getString(R.string.roboto_light), Typeface.NORMAL));
        numberPicker_to.setTypeface(getString(R.string.roboto_light), Typeface.NORMAL);
        numberPicker_to.setTypeface(getString(R.string.roboto_light));
        numberPicker_to.setTypeface(R.string.roboto_light, Typeface.NORMAL);
        numberPicker_to.setTypeface(R.string.roboto_light);
        numberPicker_to.setFadingEdgeEnabled(true);
        numberPicker_to.setScrollerEnabled(true);
        numberPicker_to.setWrapSelectorWheel(true);

        numberPicker_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on current value");
            }
        });
        numberPicker_to.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d(TAG, String.format(Locale.US, "oldVal: %d, newVal: %d", oldVal, newVal));
            }});


        /** ENDS-Start **/

        fromNumberPicker.setListener(new ScrollableNumberPickerListener() {
            @Override
            public void onNumberPicked(int value) {
            }
        });
        toNumberPicker.setListener(new ScrollableNumberPickerListener() {
            @Override
            public void onNumberPicked(int value) {
            }
        });

        hook_user = new ArrayList<>();
        abanonya_list = view.findViewById(R.id.hook_list_view);
        cardStackView = view.findViewById(R.id.card_stack_view);
        tv_dates = view.findViewById(R.id.tvdates);
        // Both counters start at zero each time the view is created, so ad spacing and the limit
        // dialogs start over when the view is rebuilt.
        ripe_count = 0;
        objects_count_all = 0;

        setupCardStack();


        fragmentArgs = getArguments();
        // getBoolean returns false when the isVIPx key is absent. The value is only handed to
        // ProfileAdapter.
        isVipArg = fragmentArgs.getBoolean("isVIPx");
//Initialize the Mobile Ads SDK.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });



        // Used only for the first ad loaded below. On dismissal it drops the shown ad and calls
        // loadInterstitialAd, whose own callback then handles every later ad.
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mInterstitialAd = null;
                loadInterstitialAd();
            }
        };

        AdRequest adRequest = new AdRequest.Builder().build();
        // onAdLoaded stores the ad and attaches the dismissal callback. A failed load leaves
        // mInterstitialAd null, so onCardSwiped logs instead of showing an ad.
        InterstitialAd.load(getActivity(),"ca-app-pub-0000000000000000/0000000000", adRequest,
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

        hook_user.clear();
        /** FIREBASE-START **/
         firebaseAuth = FirebaseAuth.getInstance();

        // The adapter keeps a reference to hook_user. Later clear, add and add(0, …) calls on that
        // list, each followed by notifyDataSetChanged, are what change the cards on screen.
        AbanonyaRecyclerAdapter = new ProfileAdapter(hook_user,isVipArg);
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Clears locally persisted Firestore data before any query in this fragment is issued on
        // the instance.
        firebaseFirestore.clearPersistence();
        if(firebaseAuth.getCurrentUser() != null){

            // Loads the per-level limit settings. Until this read succeeds every ripple count is
            // 0, and ripe_count is at least 1 whenever it is compared, so no limit dialog can
            // fire. A failed task or a missing document leaves those defaults in place.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if(task.isSuccessful()){
                                  DocumentSnapshot documentSnapshot_ = task.getResult();
                                  if(documentSnapshot_.exists()){
                                      flutterwave_enabled = String.valueOf(documentSnapshot_.getData().get("flutterwave_enabled"));

                                      levelone_limit_enabled = String.valueOf(documentSnapshot_.getData().get("levelone_limit_enabled"));
                                      // Each count goes through toString and then Integer.valueOf,
                                      // so the field may be stored as an integer or as integer
                                      // text; both 3 and "3" give 3.
                                      levelone_ripple_count = Integer.valueOf(documentSnapshot_.getData().get("levelone_ripple_count_search").toString());

                                      leveltwo_limit_enabled = String.valueOf(documentSnapshot_.getData().get("leveltwo_limit_enabled"));
                                      leveltwo_ripple_count = Integer.valueOf(documentSnapshot_.getData().get("leveltwo_ripple_count_search").toString());

                                      levelthree_limit_enabled = String.valueOf(documentSnapshot_.getData().get("levelthree_limit_enabled"));
                                      levelthree_ripple_count = Integer.valueOf(documentSnapshot_.getData().get("levelthree_ripple_count_search").toString());

                                      levelfour_limit_enabled = String.valueOf(documentSnapshot_.getData().get("levelfour_limit_enabled"));
                                      levelfour_ripple_count = Integer.valueOf(documentSnapshot_.getData().get("levelfour_ripple_count_search").toString());

                                      levelfive_limit_enabled = String.valueOf(documentSnapshot_.getData().get("levelfive_limit_enabled"));
                                      levelfive_ripple_count = Integer.valueOf(documentSnapshot_.getData().get("levelfive_ripple_count_search").toString());

                                  }
                    }

                }
            });
        }
        // Decides isVIP in two steps. A VIPPaidUsers document grants VIP without a tier; otherwise
        // the days_left of the VIPPaidSubscribers document picks a tier. Both callbacks run after
        // onCreateView has returned.
        if(firebaseAuth.getCurrentUser() != null) {
            String uid = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("VIPPaidUsers").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {
                            // A VIPPaidUsers document is enough for VIP. No days_left is read and
                            // no level flag is set on this path.
                            isVIP = true;

                        } else {
                            isVIP = false;
                            /** HAVE-TO-ASSIGN-VIP-SUBSCRIPTION-LEVELS **/
                            firebaseFirestore.collection("VIPPaidSubscribers").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot documentSnapshot = task.getResult();
                                        if (documentSnapshot.exists()) {
                                            // days_left goes through String.valueOf and
                                            // Integer.valueOf, so it must be an integer or integer
                                            // text.
                                            days_left = Integer.valueOf(String.valueOf(documentSnapshot.getData().get("days_left")));

                                            // Values from 0 upward, or -10000 and below, count as
                                            // VIP, while values from -9999 to -1 leave isVIP
                                            // false. For example, 5 gives VIP at level two, 120
                                            // gives VIP with no level limit, and -3 gives no VIP.
                                            if (days_left >=  0 ||  days_left <= -10000 ) {
                                                isVIP = true;
                                                // Only 0 to 90 assigns a tier. Any other VIP value,
                                                // such as 91 or -10000, ends with all five level
                                                // flags false, so no limit dialog applies.
                                                if(days_left >= 0 && days_left <= 90)
                                                {
                                                    /** INITIALIZE TO FALSE **/
                                                    isVIP_levelone = false;
                                                    isVIP_leveltwo = false;
                                                    isVIP_levelthree = false;
                                                    isVIP_levelfour = false;
                                                    isVIP_levelfive = false;
                                                    // Tiers by days_left are 0–1 level one, 2–7 level
                                                    // two, 8–14 level three, 15–30 level four and 31–90
                                                    // level five. For example, 10 sets only
                                                    // isVIP_levelthree, and a value between tier bounds
                                                    // such as 1 stays in the lower tier.
                                                    if(days_left >= 0 && days_left <= 1) {
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                        isVIP_levelone = true;
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                    } else if(days_left >= 2 && days_left <= 7) {
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                        isVIP_leveltwo = true;
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                    }
                                                    else if(days_left >= 8 && days_left <= 14) {
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                        isVIP_levelthree = true;
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                    }
                                                    else if(days_left >= 15 && days_left <= 30) {
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                        isVIP_levelfour = true;
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                    }
                                                    else if(days_left >= 31 && days_left <= 90) {
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                        isVIP_levelfive = true;
                                                        /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                                                    }
                                                }else
                                                {
                                                    /** NO VIP LIMIT **/
                                                    isVIP_levelone = false;
                                                    isVIP_leveltwo = false;
                                                    isVIP_levelthree = false;
                                                    isVIP_levelfour = false;
                                                    isVIP_levelfive = false;
                                                }

                                            }
                                            else
                                            {
                                                isVIP = false;
                                            }

                                        } else {
                                            isVIP = false;
                                        }

                                    } else {
                                        String error = task.getException().getMessage();
                                        ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG,true).show();
                                    }

                                }

                            });
                        }
                    } else {
                        // A failed VIPPaidUsers read stops here, without trying
                        // VIPPaidSubscribers. isVIP keeps its previous value and the error text is
                        // shown in a toast.
                        String error = task.getException().getMessage();
                        ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG,true).show();
                    }
                }
            });
        }

        /** FIREBASE-END **/
        abanonya_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean reachedBottom = !recyclerView.canScrollVertically(1);
                if (reachedBottom) {
                    if(AbanonyaRecyclerAdapter.getItemCount() >= 8){
                        district = "";


                        seek_ = searchableSpinner_seek.getSelectedItem().toString();
                        to_age = String.valueOf(numberPicker_to.getValue());
                        from_age = String.valueOf(numberPicker_from.getValue());
                    }

                }
            }
        });
        // Swipes the top card upward over 200 ms. A programmatic swipe reaches onCardSwiped the
        // same way a drag does, so the button can also trigger the next page load.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();
            }
        });

        // Brings back the previously swiped card, entering from the bottom over 200 ms. The
        // manager allows vertical directions, which cover both Top and Bottom.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();
            }
        });

        // Returns to the search form and empties hook_user. The snapshot listeners stay registered
        // until the next searchDates or onDestroyView.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abanonya_list.setVisibility(View.GONE);
                cardStackView.setVisibility(View.GONE);
                emptyitem.setVisibility(View.GONE);
                play_btns.setVisibility(View.GONE);
                tv_dates.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                hook_user.clear();
            }
        });

        /** LISTENERS-Start **/
        search_back_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the reset button: hide the results, show the form and empty the
                // shared list.
                abanonya_list.setVisibility(View.GONE);
                cardStackView.setVisibility(View.GONE);
                emptyitem.setVisibility(View.GONE);
                play_btns.setVisibility(View.GONE);
                tv_dates.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                hook_user.clear();
            }
        });



        // Only VIP users reach searchDates, and only once a seek value is selected. district is
        // passed as empty text, and the ages are read from the two number pickers and converted to
        // strings.
        search_btn_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVIP) {
                    if(validateSeekSelected()){
                        district = "";
                        seek_ = searchableSpinner_seek.getSelectedItem().toString();
                        to_age = String.valueOf(numberPicker_to.getValue());
                        from_age = String.valueOf(numberPicker_from.getValue());
                        searchDates(district,seek_,from_age,to_age);

                    }

                }else{
                    // Non-VIP users get the subscribe dialog, and the OneSignal tag vip_status is
                    // sent as "false". JSONObject.put throws only for a null key or a non-finite
                    // number, and neither occurs here.
                    showSubscribeDialog();
                    JSONObject tags = new JSONObject();
                    try {
                        tags.put("vip_status", "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OneSignal.sendTags(tags);
                }

            }
        });


        /** LISTENERS-END **/
        return view;
    }

    /**
     * Removes the three snapshot registrations so their callbacks stop touching views and
     * hook_user once the view is gone. The list is cleared and the adapter notified first.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        System.gc();
        hook_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        /** EXTEND-SEARCH-START **/
        if (usersListener != null) {
            usersListener.remove();
        }
        if (searchListener != null) {
            searchListener.remove();
        }
        if (moreDatesListener != null) {
            moreDatesListener.remove();
        }
        /** EXTEND-SEARCH-END **/
        Log.d("Tag","FragmentA.onDestroyView() has been called.");
    }

    /**
     * Everything below runs only when managerx.getTopPosition() equals the adapter's item count, so a swipe
     * that does not meet that condition has no effect here. ripe_count therefore counts these
     * events, not single cards.
     */
    @Override
    public void onCardSwiped(Direction direction) {

        // For example, a page of 8 cards has an item count of 8. After the eighth swipe the top
        // position becomes 8 and this block runs, while earlier swipes on that page skip it.
        if(AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()){

            // The count is raised before the checks, so the first finished page compares as 1.
            ripe_count++;
            // Each level test needs an exact match, so a limit dialog fires once per count value.
            // For example, with levelone_ripple_count 3, a level-one user sees the dialog after
            // finishing the third page.
            if(ripe_count == levelone_ripple_count && isVIP && isVIP_levelone){
                Log.d("CARDS21x", String.valueOf(ripe_count));
                // The dialog receives the current seek and age values so its buttons can restart
                // the same search through extendSearch. The district is passed as empty text.
                if(levelone_limit_enabled.equalsIgnoreCase("true")) {
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                    showOneDayLimitDialog("",searchableSpinner_seek.getSelectedItem().toString(), String.valueOf(numberPicker_from.getValue()), String.valueOf(numberPicker_to.getValue()));
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                }
            }
            if(ripe_count == leveltwo_ripple_count && isVIP && isVIP_leveltwo){
                Log.d("CARDS21x", String.valueOf(ripe_count));
                if(leveltwo_limit_enabled.equalsIgnoreCase("true")) {
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                    showSevenDayLimitDialog("",searchableSpinner_seek.getSelectedItem().toString(), String.valueOf(numberPicker_from.getValue()), String.valueOf(numberPicker_to.getValue()));
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                }
            }
            if(ripe_count == levelthree_ripple_count && isVIP && isVIP_levelthree){
                /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                Log.d("CARDS21x", String.valueOf(ripe_count));
                if(levelthree_limit_enabled.equalsIgnoreCase("true")) {
                    showFourteenDayLimitDialog("",searchableSpinner_seek.getSelectedItem().toString(), String.valueOf(numberPicker_from.getValue()), String.valueOf(numberPicker_to.getValue()));
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                }

            }
            if(ripe_count == levelfour_ripple_count && isVIP && isVIP_levelfour){
                /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                Log.d("CARDS21x", String.valueOf(ripe_count));
                if(levelfour_limit_enabled.equalsIgnoreCase("true")) {
                    showThirtyDayLimitDialog("",searchableSpinner_seek.getSelectedItem().toString(), String.valueOf(numberPicker_from.getValue()), String.valueOf(numberPicker_to.getValue()));
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                }

            }
            if(ripe_count == levelfive_ripple_count && isVIP && isVIP_levelfive){
                /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/
                Log.d("CARDS21x", String.valueOf(ripe_count));
                if(levelfive_limit_enabled.equalsIgnoreCase("true")) {
                    showNinetyDayLimitDialog("",searchableSpinner_seek.getSelectedItem().toString(), String.valueOf(numberPicker_from.getValue()), String.valueOf(numberPicker_to.getValue()));
                    /** ONLY SHOW DIALOG ON CARD SWIPE FINAL **/

                }

            }

            // An interstitial is offered on every fourth finished page: counts 4, 8, 12 and so on.
            // If no ad has loaded yet, only a log line is written.
            if (ripe_count % 4 == 0) {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(getActivity());
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }

            }
            // A VIP user gets the next page, built from the form's current values rather than the
            // values of the original search; anyone else gets the subscribe prompt and the
            // vip_status tag. When a limit dialog was shown above, loadMoreDates still runs behind
            // it, and either dialog button then restarts from the first page through extendSearch.
            if(isVIP) {
                district = "";


                seek_ = searchableSpinner_seek.getSelectedItem().toString();
                to_age = String.valueOf(numberPicker_to.getValue());
                from_age = String.valueOf(numberPicker_from.getValue());
                loadMoreDates(district, seek_, from_age, to_age);
            }else {
                showSubscribeDialog();
                JSONObject tags = new JSONObject();
                try {
                    tags.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OneSignal.sendTags(tags);
            }


        }

    }

    /**
     * The remaining CardStackListener callbacks have empty bodies, so page handling depends only
     * on onCardSwiped.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {

    }

    @Override
    public void onCardAppeared(View view, int position) {

    }

    @Override
    public void onCardCanceled() {

    }

    @Override
    public void onCardDisappeared(View view, int position) {

    }

    @Override
    public void onCardRewound() {

    }

    /**
     * Cards stack from the top with three visible, each card behind offset by an interval of 8 and
     * scaled by 0.9. A drag past the 0.2 threshold counts as a swipe, and rotation is capped at 45
     * degrees. Only vertical movement is allowed, which matches the Top and Bottom directions used
     * by the play and rewind buttons.
     */
    public final void setupCardStack() {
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
        // AutomaticAndManual lets both finger drags and cardStackView.swipe() complete a swipe, so
        // the play button works alongside manual swiping.
        managerx.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
    }

    /**
     * Called by the buttons of the limit dialogs. It resets the view to the form, empties the list
     * and reruns searchDates with the values the dialog captured, which sets a new first-page
     * cursor.
     */
    public void extendSearch(String district, String seek_,String from_age, String to_age,boolean extendVIPDays) {
        abanonya_list.setVisibility(View.GONE);
        cardStackView.setVisibility(View.GONE);
        emptyitem.setVisibility(View.GONE);
        play_btns.setVisibility(View.GONE);
        tv_dates.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        hook_user.clear();

        searchDates(district, seek_, from_age, to_age);

        // With extendVIPDays true it also opens WelcomeActivityVIPExtend with the
        // flutterwave_enabled extra. This happens right after the new search is started, so the
        // results load behind that screen.
        if(extendVIPDays) {
            Intent extend_vip = new Intent(getActivity(), WelcomeActivityVIPExtend.class);
            extend_vip.putExtra("flutterwave_enabled",flutterwave_enabled);
            startActivity(extend_vip);
        }

    }

    /**
     * Requests a new interstitial. Once it loads, a callback is attached that clears the reference
     * on dismissal and loads the next ad, so one ready ad is held at a time. A failure to show or
     * to load leaves mInterstitialAd null.
     */
    public final void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getActivity(),"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {

                            }
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the ad reference to null so you don't show the ad a second time.
                                mInterstitialAd = null;
                                loadInterstitialAd();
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

                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Replaces the card stack with the next page of up to 8 profiles after lastVisible, using the
     * same filters and last_login window as searchDates, ordered by most recent login. It relies
     * on targetGender and lastVisible from an earlier searchDates. When a follow-up page comes
     * back empty, the view returns to the form and searchDates starts again from the first page.
     */
    public void loadMoreDates(String district, String seek_,String from_age, String to_age) {

        System.gc();
        play_btns.setVisibility(View.GONE);
        // Clearing before the query makes the stack show only the new page rather than an
        // ever-growing list.
        hook_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        /** HUD-START **/
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();
        /** HUD-END **/
        /** QUERY USERS-START **/
        Calendar cal = Calendar.getInstance();
        // The last_login window runs from today plus defaultMinLimit days to today plus
        // defaultMaxLimit days. Both ends are computed from the current clock on every call.
        cal.add(Calendar.DAY_OF_MONTH, RangeLimits.defaultMaxLimit);
        Log.d("DATEDX", cal.toString());
        Log.d("DATEDXo1e", cal.getTime().toString());

        Calendar cal_min = Calendar.getInstance();
        cal_min.add(Calendar.DAY_OF_MONTH,RangeLimits.defaultMinLimit);
        Log.d("DATEDXo11e", cal_min.getTime().toString());

        // Removes the previous page's listener so an old page cannot keep adding cards to
        // hook_user.
        if (moreDatesListener != null) {
            moreDatesListener.remove();
        }
        // The listener is bound to the activity, so Firestore detaches it when the activity stops.
        // limit(8) sets the page size, which is also the factor the limit dialogs multiply their
        // ripple counts by.
        moreDatesListener = firebaseFirestore.collection("Users").orderBy("last_login", Query.Direction.DESCENDING).whereEqualTo("gender", targetGender).whereEqualTo("seek", seek_).whereEqualTo("status", "active").whereEqualTo("age", to_age).whereGreaterThanOrEqualTo("last_login", cal_min.getTime()).whereLessThanOrEqualTo("last_login", cal.getTime()).startAfter(lastVisible).limit(8).addSnapshotListener(getActivity(),new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                if (querySnapshot != null) {

                    // The cursor moves to this page's last document only for follow-up pages. A
                    // page shorter than 8 sets isFirstPageFirstLoad back to true, so on the next
                    // call this branch is skipped and lastVisible stays where it is. For example,
                    // pages of 8 then 3 advance the cursor twice, and the next call falls to the
                    // else branch.
                    if (!querySnapshot.isEmpty() && !isFirstPageFirstLoad && lastVisible.exists()){
                        lastVisible = querySnapshot.getDocuments()
                                     .get(querySnapshot.size() - 1);

                        if(querySnapshot.size() != 8){
                               isFirstPageFirstLoad = true;
                            }
                            play_btns.setVisibility(View.VISIBLE);
                            tv_dates.setText("Dates Found ..");
                            tv_dates.setVisibility(View.VISIBLE);
                        }else{
                        // An empty page ends the run. A toast is shown, the view goes back to the
                        // form, the HUD closes, and searchDates runs again with the same filters,
                        // which resets the cursor to the first page.
                        if(querySnapshot.isEmpty()){
                            ToastHelper.info(getActivity(),"No More Search Results ...",Toast.LENGTH_LONG).show();
                            abanonya_list.setVisibility(View.GONE);
                            cardStackView.setVisibility(View.GONE);
                            emptyitem.setVisibility(View.GONE);
                            play_btns.setVisibility(View.GONE);
                            tv_dates.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            hook_user.clear();
                            hud.dismiss();

                            searchDates(district, seek_, from_age, to_age);
                        }

                        }



                    // Only ADDED changes become cards, and they are appended in query order.
                    // Modified or removed documents leave hook_user unchanged, and the HUD is
                    // dismissed once a card arrives.
                    for (DocumentChange documentChange : querySnapshot.getDocumentChanges()) {
                        if (documentChange.getType() == DocumentChange.Type.ADDED) {
                            DateModel dater = documentChange.getDocument().toObject(DateModel.class);

                                hook_user.add(dater);
                                AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                hud.dismiss();

                        }
                    }

                } else if (e != null) {
                    // A query error closes the HUD and shows the message. e is read only when no
                    // snapshot came back.
                    hud.dismiss();
                    ToastHelper.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG,true).show();
                }
            }
        });


        /** QUERY USERS-END **/

    }


    /**
     * Starts a fresh search. It resets the first-page state, reads the signed-in user's gender
     * from Users/{uid}, checks the age order and then listens to the first 8 matching profiles. It
     * needs a signed-in user, since it reads getCurrentUser().getUid() directly.
     */
    public void searchDates(String district, String seek_,String fromAge,String toAge )
    {
        // Setting the flag here makes the new listener's first snapshot append in order and set
        // lastVisible, even when an earlier search had cleared it.
        isFirstPageFirstLoad = true;
        hook_user.clear();
        scrollView.setVisibility(View.GONE);
        tv_dates.setText("Dates Found .. ");
        if(AbanonyaRecyclerAdapter.getItemCount() == 0){
            /** ROW LAYOUT STATUS CHECK **/
            abanonya_list.setVisibility(View.GONE);
            cardStackView.setVisibility(View.GONE);
        }else{
            abanonya_list.setVisibility(View.GONE);
            cardStackView.setVisibility(View.VISIBLE);
            emptyitem.setVisibility(View.GONE);
        }

        /** HUD-START **/
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please Wait ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        /** HUD-END **/
        /** COMPULSARY-SELECT-USER-PROFILE-FOR GENDER REFER-TO THEIR UID-START **/
        String uid = firebaseAuth.getCurrentUser().getUid();
        // The HUD opened above is closed by the listener's first data, by an error, or at the end
        // of this callback when the lookup or the age check fails.
        firebaseFirestore.collection("Users").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    DocumentSnapshot documentSnapshot = task.getResult();
                    if(documentSnapshot.exists()){
                        // gender is read as a String. A missing field gives null, which falls to
                        // the warning branch below.
                        gender = (String) documentSnapshot.getData().get("gender");

                        int value = Integer.parseInt(fromAge);
                        int value2 = Integer.parseInt(toAge);

                        // Both ages are parsed from the picker strings, and the start must be
                        // strictly lower. For example, from 25 to 25 is rejected with the warning
                        // and no query runs.
                        if (gender != null && (Integer.parseInt(fromAge) < Integer.parseInt(toAge))) {

                            targetGender = "";
                            // Only "Man", in any letter case, targets "Woman"; every other value,
                            // including null-free text such as "woman", targets "Man".
                            if(gender.equalsIgnoreCase("Man"))
                            {
                                targetGender = "Woman";

                            }else
                            {
                                targetGender = "Man";
                            }


                            // Same window computation as in loadMoreDates, evaluated at the moment
                            // this search starts.
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DAY_OF_MONTH, RangeLimits.defaultMaxLimit);
                            Log.d("DATEDX", cal.toString());
                            Log.d("DATEDXo1e", cal.getTime().toString());

                            Calendar cal_min = Calendar.getInstance();
                            cal_min.add(Calendar.DAY_OF_MONTH,RangeLimits.defaultMinLimit);
                            Log.d("DATEDXo11e", cal_min.getTime().toString());
                            /** REAL-TIME-NEW-USERS-LIST-START **/
                            if (usersListener != null) {
                                usersListener.remove();
                            }
                            usersListener = firebaseFirestore.collection("Users").whereEqualTo("gender", targetGender).
                                    whereGreaterThanOrEqualTo("last_login", cal_min.getTime()).
                                    whereLessThanOrEqualTo("last_login", cal.getTime()).
                                    addSnapshotListener(new EventListener<QuerySnapshot>() {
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
                                                        break;
                                                    case MODIFIED:
                                                        break;

                                                    case REMOVED:
                                                        break;
                                                }
                                            }

                                        }
                                    });
                            /** REAL-TIME-NEW-USERS-LIST-END **/
                            if (searchListener != null) {
                                searchListener.remove();
                            }
                            // A follow-up page listener left from the previous search is removed
                            // and nulled so it cannot add cards to the new result set.
                            if (moreDatesListener != null) {
                                moreDatesListener.remove();
                                moreDatesListener = null;
                            }
                            // The first-page query filters on gender, seek, active status, the age
                            // field equal to toAge as a string, and the last_login window. It
                            // orders by most recent login and returns at most 8 documents. The
                            // listener stays live while the activity runs, so later changes to
                            // matching profiles also arrive here.
                            searchListener = firebaseFirestore.collection("Users").whereEqualTo("gender", targetGender).whereEqualTo("seek", seek_).whereEqualTo("status", "active").whereEqualTo("age", toAge).whereGreaterThanOrEqualTo("last_login", cal_min.getTime()).
                                    whereLessThanOrEqualTo("last_login", cal.getTime()).orderBy("last_login", Query.Direction.DESCENDING).limit(8).addSnapshotListener(getActivity(),new EventListener<QuerySnapshot>() {
                                @Override
                                public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                                    if (querySnapshot != null) {

                                        // The first snapshot switches from the form to the card
                                        // stack before its cards are added.
                                        if (isFirstPageFirstLoad) {
                                            abanonya_list.setVisibility(View.GONE);
                                            cardStackView.setVisibility(View.VISIBLE);
                                            emptyitem.setVisibility(View.GONE);
                                        }
                                        // Only the first snapshot after searchDates starts sets
                                        // the cursor for loadMoreDates. Every snapshot sets
                                        // isFirstPageFirstLoad to false at the end of this method,
                                        // so later snapshots from this listener skip both
                                        // branches.
                                        if (isFirstPageFirstLoad && !querySnapshot.isEmpty()) {
                                            lastVisible = querySnapshot.getDocuments()
                                            .get(querySnapshot.size() - 1);
                                            /** LISTENER-USERS-AVAILABLE-START **/
                                            /** STATUS BUTTON LAYOUT PLAY BUTTONS **/
                                            play_btns.setVisibility(View.VISIBLE);
                                                tv_dates.setText("Dates Found ..");
                                                tv_dates.setVisibility(View.VISIBLE);
                                            /** LISTENER-USERS-AVAILABLE-END **/
                                        } else if (isFirstPageFirstLoad) {
                                            // An empty first snapshot means nothing matched, so
                                            // the view goes back to the form. A later empty
                                            // snapshot cannot reach here, because the flag is
                                            // false by then.
                                            ToastHelper.info(getActivity(),"No Search Results found",Toast.LENGTH_LONG).show();
                                            abanonya_list.setVisibility(View.GONE);
                                            cardStackView.setVisibility(View.GONE);
                                            emptyitem.setVisibility(View.GONE);
                                            play_btns.setVisibility(View.GONE);
                                            tv_dates.setVisibility(View.GONE);
                                            scrollView.setVisibility(View.VISIBLE);
                                            hook_user.clear();

                                            hud.dismiss();

                                        }

                                        // Only ADDED changes become cards. The first snapshot
                                        // reports every matching document as ADDED.
                                        for (DocumentChange documentChange : querySnapshot.getDocumentChanges()) {
                                            if (documentChange.getType() == DocumentChange.Type.ADDED) {
                                                DateModel dater = documentChange.getDocument().toObject(DateModel.class);

                                                    // First-page documents are appended in query order,
                                                    // most recent login first. Documents added later by
                                                    // live updates are inserted at index 0 of hook_user
                                                    // instead.
                                                    if (isFirstPageFirstLoad) {
                                                        hook_user.add(dater);
                                                    } else {
                                                        hook_user.add(0, dater);
                                                    }

                                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                    hud.dismiss();


                                            }
                                        }
                                    } else if (e != null) {
                                        hud.dismiss();
                                        ToastHelper.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG,true).show();
                                    }
                                    // Cleared after every callback, including error callbacks, so
                                    // only the first callback of this listener takes the
                                    // first-page branches.
                                    isFirstPageFirstLoad = false;
                                }
                            });
                            /** QUERY USERS-END */
                            return;
                        } else {
                              // The age order failed or gender was missing: warn and go back to
                              // the form. The shared hud.dismiss below closes the HUD.
                              ToastHelper.warning(appContext,"First/Start Age has to be lower",Toast.LENGTH_LONG,true).show();
                                abanonya_list.setVisibility(View.GONE);
                                cardStackView.setVisibility(View.GONE);
                                emptyitem.setVisibility(View.GONE);
                                play_btns.setVisibility(View.GONE);
                                tv_dates.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                hook_user.clear();

                        }
                    } else {
                        // No profile document exists for this user, so the HUD closes and the
                        // method stops without a message.
                        hud.dismiss();
                        return;
                    }
                    }else{
                        String error = task.getException().getMessage();
                        ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG,true).show();
                    }
                    // Reached after a failed lookup or after the warning branch. The successful
                    // query branch returns earlier, so its HUD stays up until the listener
                    // dismisses it.
                    hud.dismiss();

                }


        });

    }

    /**
     * A cancelable dialog whose button opens WelcomeActivityVIP and forwards flutterwave_enabled
     * as loaded from the constants document. The forwarded value is null if that read has not
     * finished.
     */
    public void showSubscribeDialog(){
        new FancyAlertDialog.Builder(getActivity())
                /** DIALOG MAIN **/
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("You need to subscribe for a Daily/Weekly/Monthly package of VIP to enable our Search Functionality ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        /** VIP SUBSCRIPTION CODE **/
                        Intent vip_pro = new Intent(getActivity(), WelcomeActivityVIP.class);
                        vip_pro.putExtra("flutterwave_enabled",flutterwave_enabled);
                        startActivity(vip_pro);
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build()
                .show();
    }

    /**
     * Level-five limit dialog. The quoted total is levelfive_ripple_count × 8, the page size; for
     * example, a count of 5 reads 40 dates. It cannot be cancelled, so the user must choose:
     * Extend restarts the search and opens the extend screen, while Later closes the dialog and
     * restarts the search without it.
     */
    public void showNinetyDayLimitDialog(String district, String seek_,String fromAge, String toAge){
        new FancyAlertDialog.Builder(getActivity())
                /** DIALOG MAIN **/
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.gold11)
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Ninety (90) Days Left. We only give you access to "+String.valueOf(levelfive_ripple_count*8)+" Filtered VIP Dates. To view more dates, Contact Heartline Staff. ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Extend")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        extendSearch(district,seek_,fromAge,toAge,true);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        dialog.dismiss();
                        extendSearch(district,seek_,fromAge,toAge,false);
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Level-four counterpart of showNinetyDayLimitDialog, quoting levelfour_ripple_count × 8; for
     * example, a count of 2 reads 16 dates. Its buttons restart the search in the same two ways.
     */
    public void showThirtyDayLimitDialog(String district, String seek_,String fromAge, String toAge){
        new FancyAlertDialog.Builder(getActivity())
                /** DIALOG MAIN **/
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.gold11)
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Thirty (30) Days Left. We only give you access to "+String.valueOf(levelfour_ripple_count*8)+" Filtered VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Extend")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        extendSearch(district,seek_,fromAge,toAge,true);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        dialog.dismiss();
                        extendSearch(district,seek_,fromAge,toAge,false);
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Level-three counterpart, quoting levelthree_ripple_count × 8 and labelling its positive
     * button Upgrade. That button still calls extendSearch with extendVIPDays true.
     */
    public void showFourteenDayLimitDialog(String district, String seek_,String fromAge, String toAge){
        new FancyAlertDialog.Builder(getActivity())
                /** DIALOG MAIN **/
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.gold11)
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Fourteen (14) Days Left. We only give you access to "+String.valueOf(levelthree_ripple_count*8)+" Filtered VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        extendSearch(district,seek_,fromAge,toAge,true);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        dialog.dismiss();
                        extendSearch(district,seek_,fromAge,toAge,false);
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Level-two counterpart, quoting leveltwo_ripple_count × 8; for example, a count of 4 reads 32
     * dates. It cannot be cancelled, so one of its two buttons must restart the search.
     */
    public void showSevenDayLimitDialog(String district, String seek_,String fromAge, String toAge){
        new FancyAlertDialog.Builder(getActivity())
                /** DIALOG MAIN **/
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.gold11)
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have less than Seven (7) Days Left. We only give you access to "+String.valueOf(leveltwo_ripple_count*8)+" Filtered VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        extendSearch(district,seek_,fromAge,toAge,true);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        dialog.dismiss();
                        extendSearch(district,seek_,fromAge,toAge,false);
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Level-one counterpart, quoting levelone_ripple_count × 8. Like the others, Extend also opens
     * the extend screen, and Later only restarts the search.
     */
    public void showOneDayLimitDialog(String district, String seek_,String fromAge, String toAge){
        new FancyAlertDialog.Builder(getActivity())
                /** DIALOG MAIN **/
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.gold11)
                .setTextTitle("Limit Reached")
                .setTextSubTitle("You have Only One Day Left. We only give you access to "+String.valueOf(levelone_ripple_count*8)+" Filtered VIP Dates. You need to extend your VIP days to access WhatsApp Phone numbers of more dating profiles available in our app. ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Extend")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        extendSearch(district,seek_,fromAge,toAge,true);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        /** VIP SUBSCRIPTION CODE **/
                        dialog.dismiss();
                        extendSearch(district,seek_,fromAge,toAge,false);
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Returns false with a toast when the seek spinner has no selection. This keeps the search
     * button from calling toString on a null selection and from querying with an empty seek.
     */
    public final boolean validateSeekSelected() {
        if(searchableSpinner_seek.getSelectedItem() == null) {
            ToastHelper.info(appContext,"Select What you Seek",Toast.LENGTH_LONG).show();
            return false;
        } else
            return true;
    }

    public interface SearchListener {
    }
}
