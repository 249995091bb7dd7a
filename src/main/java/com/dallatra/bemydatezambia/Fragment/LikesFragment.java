/*
 * Shows the people who liked the signed-in user as a vertically swipeable card stack, with access
 * gated on VIP status. onCreateView wires the views and starts three reads: payment constants for
 * the subscribe screen, the VIP check through VipStatusListener (which may hand off to
 * DaysLeftListener), and the user's profile. Those listeners call back into the setters and
 * getters here and, for VIP users, into loadLikes, which listens to the newest four likes and
 * keeps the oldest of them as the cursor lastVisible. loadMoreDates then pages on from that cursor
 * whenever a VIP user swipes past the last card. onDestroyView removes both snapshot listeners.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.connectivity.InternetConnectionHelper;
import app.profiles.ProfileAdapter;
import app.resources.ToastHelper;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import models.DateModel;
import adapters.DateListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesFragment extends Fragment implements CardStackListener {


    /**
     * Feeds the card stack from abanonya_user; it is notified after every change to that list.
     */
    private ProfileAdapter AbanonyaRecyclerAdapter;
    /**
     * Shared by loadLikes and loadMoreDates: the first appends or prepends, the second clears the
     * list and refills it with the next page.
     */
    private List<DateModel> abanonya_user;
    /**
     * False until a VIP read completes, so scroll and swipe checks made earlier treat the user as
     * non-VIP; set only through setVip by the two listener classes.
     */
    private Boolean isVIP = false;
    private FirebaseAuth firebaseAuth;
    private RecyclerView list;
    private FirebaseFirestore firebaseFirestore;
    private DateListAdapter adapter;
    /**
     * Paging cursor: the last document of the newest page, which loadMoreDates starts after.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Each is removed before it is replaced, so at most one first-page and one next-page listener
     * are active at a time.
     */
    private ListenerRegistration likesRegistration, nextRegistration;
    /**
     * True from the start of loadLikes until its first event; it chooses between appending and
     * prepending, and blocks loadMoreDates from moving the cursor until then.
     */
    private Boolean isFirstPageFirstLoad = true;
    private int queryDocSize;
    private TextView tv_dates;
    private LinearLayout btn_lin;
    /**
     * Holds the field's string form, e.g. "true"; it stays null if the constants read fails or the
     * document is missing, and the subscribe intent then carries null.
     */
    private String flutterwave_enabled;
    /**
     * Written by DaysLeftListener before it is read, so the unboxing in its comparisons sees a
     * value.
     */
    private Integer days_left;
    private String gender_,gender_p,seek_p;

    private Button see_likes_btn;
    public Bundle arguments;
    public Boolean vipArgument;
    private CardStackView cardStackView;
    private ImageButton playdate_btn,rewinddate_btn,resetdate_btn;

    private CardStackLayoutManager managerx;
    /**
     * ripe_count grows by one each time a swipe removes the last card in the deck.
     */
    private Integer ripe_count,objects_count_all;



    public LikesFragment() {
        // Required empty public constructor
    }

    /**
     * Bundle keys read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private FragmentListener mListener;

    public interface FragmentListener {

    }

    /**
     * These accessors let VipStatusListener and DaysLeftListener reach this fragment's state and
     * views from their callbacks.
     */
    public Integer getDaysLeft() {
        return days_left;
    }

    public void setDaysLeft(Integer daysLeft) {
        days_left = daysLeft;
    }

    public void setVip(Boolean vip) {
        isVIP = vip;
    }

    public TextView getTvDates() {
        return tv_dates;
    }

    public LinearLayout getBtnLin() {
        return btn_lin;
    }

    public FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home2, container, false);

        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(getActivity());
        internetConnectionHelper.showNoConnectionDialog();

        abanonya_user = new ArrayList<DateModel>();
        list = (RecyclerView) view.findViewById(R.id.list);
        tv_dates = (TextView) view.findViewById(R.id.tvdates);
        btn_lin = (LinearLayout) view.findViewById(R.id.linear_btn);
        see_likes_btn = (Button) view.findViewById(R.id.subscribe_btn);

        // Both views stay hidden until a VIP decision or a likes snapshot shows one of them.
        tv_dates.setVisibility(View.GONE);
        btn_lin.setVisibility(View.GONE);

        cardStackView = (CardStackView) view.findViewById(R.id.card_stack_view);
        playdate_btn = (ImageButton) view.findViewById(R.id.playdate);
        rewinddate_btn = (ImageButton) view.findViewById(R.id.rewinddate);
        resetdate_btn = (ImageButton) view.findViewById(R.id.resetdates);

        ripe_count = 0;
        objects_count_all = 0;

        // Must run before setLayoutManager below, because it creates managerx; without it the card
        // stack gets a null layout manager.
        setupCardStack();


        arguments = getArguments();
        // The fragment must be created with arguments, or this call throws; a bundle without the
        // "isVIPx" key yields false.
        vipArgument = arguments.getBoolean("isVIPx");

        abanonya_user.clear();

        firebaseAuth = FirebaseAuth.getInstance();

        // The adapter gets the argument flag, not isVIP, which is still false at this point.
        AbanonyaRecyclerAdapter = new ProfileAdapter(abanonya_user,vipArgument);
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.clearPersistence();

        see_likes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showVipDialog();
            }
        });

        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A 200 ms upward swipe triggered by the button; it ends in onCardSwiped just like
                // a drag.
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();
            }
        });

        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings back the last swiped card from the bottom over 200 ms.
                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();
            }
        });

        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The constants read and the VIP check start together and can complete in any order.
        if (firebaseAuth.getCurrentUser() != null) {

            final DocumentReference documentReference =
                    firebaseFirestore.collection("payments").document("constants");
            // A missing document leaves flutterwave_enabled null; a document without the field
            // gives the string "null".
            documentReference.get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();
                                if (documentSnapshot.exists()) {
                                    flutterwave_enabled = String.valueOf(
                                            documentSnapshot.getData().get("flutterwave_enabled"));
                                }
                            }
                        }
                    });

            String uid = firebaseAuth.getCurrentUser().getUid();
            // Starts the VIP chain: VipStatusListener checks VIPPaidUsers and, if no document is
            // found, DaysLeftListener checks VIPPaidSubscribers.
            firebaseFirestore.collection("VIPPaidUsers").document(uid).get()
                    .addOnCompleteListener(new VipStatusListener(this, uid));
        }

        if (firebaseAuth.getCurrentUser() != null) {

            // The HUD cannot be cancelled and blocks the screen until the profile read finishes;
            // it is dismissed on success and on failure alike.
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            String uid = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("Users").document(uid).get()

                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();
                                if (documentSnapshot.exists()) {

                                    //load user's gender
                                    Log.d("LIKESM", "USer exists");

                                    gender_ = (String) documentSnapshot.getData().get("gender");
                                    seek_p = (String) documentSnapshot.getData().get("seek");


                                    Log.d("LIKESM", String.valueOf(gender_));

                                    // isVIP is true here only if the VIP read has already
                                    // completed, since the reads race; otherwise gender_p stays
                                    // unset.
                                    if (isVIP) {
                                        if (!TextUtils.isEmpty(gender_)) {
                                            // Matching ignores case, e.g. "man" gives "Woman"; any
                                            // value other than the two listed leaves gender_p
                                            // unchanged.
                                            if (gender_.equalsIgnoreCase("Man")) {
                                                gender_p = "Woman";

                                            } else if (gender_.equalsIgnoreCase("Woman")) {
                                                gender_p = "Man";
                                            }
                                        }else{
                                            Log.d("LIKESM", "Gender empty exists");
                                        }
                                    }else{
                                        Log.d("LIKESM", "USer not VIP");
                                    }
                                }
                            } else {
                                String error_ = task.getException().getMessage();
                                ToastHelper.error(getActivity(), "Error: " + error_, Toast.LENGTH_LONG, true).show();
                            }
                            progressHud.dismiss();
                        }
                    });
        }

        // Runs on the list view, not on the card stack, and pages on only at its bottom.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once no more downward scrolling is possible.
                Boolean reachBottom = !recyclerView.canScrollVertically(1);

                // Requires at least 8 items and a VIP user, so a short first page never pages on
                // from here.
                if (reachBottom && AbanonyaRecyclerAdapter.getItemCount() >= 8 && isVIP) {
                    loadMoreDates();
                }
            }
        });

        return view;
    }



    /**
     * Removing the registrations stops snapshot events from touching views that no longer exist;
     * clearing the list empties the deck.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        if (likesRegistration != null) {
            likesRegistration.remove();
        }
        if (nextRegistration != null) {
            nextRegistration.remove();
        }
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");

    }

    /**
     * Restarts from the newest likes: it resets the first-load flag, replaces any earlier
     * listener, and updates the prompt text and the deck on each snapshot.
     */
    public void loadLikes(String uid) {

        isFirstPageFirstLoad = true;
        // Newest first, four per page, from the user's own Likes subcollection.
        Query query = firebaseFirestore.collection("Users/" + uid + "/Likes")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(4);

        if (likesRegistration != null) {
            likesRegistration.remove();
        }
        // Passing the activity scopes the listener to it, so Firestore detaches it when the
        // activity stops.
        likesRegistration = query.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                if (snapshots != null) {

                    if (!snapshots.isEmpty()) {

                        // The cursor is set only on the first event, or when it is still missing,
                        // so later live updates do not move it; e.g. with 4 documents it becomes
                        // the one at index 3, the oldest on the page.
                        if (isFirstPageFirstLoad || lastVisible == null) {
                            lastVisible = snapshots.getDocuments().get(snapshots.size() - 1);
                        }
                        tv_dates.setText("Your liked by ...");
                        tv_dates.setVisibility(View.VISIBLE);
                        btn_lin.setVisibility(View.GONE);
                    } else {
                        tv_dates.setText("No likes yet  ... ");
                        tv_dates.setVisibility(View.VISIBLE);
                        btn_lin.setVisibility(View.GONE);
                    }

                    // On the first event every document is reported as ADDED; later events report
                    // only the changes.
                    for (DocumentChange doc : snapshots.getDocumentChanges()) {

                        if (doc.getType() == DocumentChange.Type.ADDED) {
                            DateModel date = doc.getDocument().toObject(DateModel.class);


                            // The first page is appended in query order, newest first; likes that
                            // arrive later go to the front.
                            if (isFirstPageFirstLoad) {


                                abanonya_user.add(date);


                            } else {
                                abanonya_user.add(0, date);
                            }
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                        }


                    }

                }
                // Flipped after every event, even a null snapshot, so only the first event counts
                // as the first load.
                isFirstPageFirstLoad = false;

            }
        });
    }

    /**
     * Three visible cards stacked from the top, each 8 px lower and scaled by 0.9; a drag past 0.2
     * of the threshold distance swipes, and swipes are made by the user.
     */
    public final void setupCardStack() {
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.9f);
        managerx.setSwipeThreshold(0.2f);
        managerx.setMaxDegree(45.0f);
        // Vertical only: Top and Bottom swipes are allowed and horizontal scrolling is turned off.
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        managerx.setSwipeableMethod(SwipeableMethod.Manual);
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {


    }

    /**
     * Replaces the deck with the next four likes after lastVisible, rather than adding to it; an
     * empty next page wraps back to the newest likes.
     */
    public void loadMoreDates() {

        // The deck is emptied before the query answers, so it stays empty until documents arrive.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // Requires a signed-in user; getCurrentUser returning null makes this line throw.
        String uid = firebaseAuth.getCurrentUser().getUid();
        // Same ordering and page size as loadLikes, continuing after the cursor that loadLikes or
        // an earlier page set.
        Query next = firebaseFirestore.collection("Users/" + uid + "/Likes")
                .orderBy("timestamp", Query.Direction.DESCENDING).startAfter(lastVisible)
                .limit(4);

        if (nextRegistration != null) {
            nextRegistration.remove();
        }
        nextRegistration = next.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                // On a query error only the HUD is dismissed; the emptied deck stays empty.
                if (e != null) {
                    progressHud.dismiss();
                    return;
                }

                if (snapshots != null) {

                    // Remember the last document of this page for the next one
                    if (!isFirstPageFirstLoad && !snapshots.isEmpty()) {

                        // Example: if the first page ended at the 4th like, this page holds likes
                        // 5 to 8, and like 8 becomes the new cursor.
                        lastVisible = snapshots.getDocuments().get(snapshots.size() - 1);

                    } else {
                        // No more likes: loadLikes starts over from the newest, so paging cycles
                        // back to the first page.
                        if (snapshots.isEmpty()) {
                            loadLikes(uid);
                            progressHud.dismiss();
                        }
                    }
                    for (DocumentChange documentChange : snapshots.getDocumentChanges()) {


                        if (documentChange.getType() == DocumentChange.Type.ADDED) {
                            DateModel date = documentChange.getDocument().toObject(DateModel.class);
                            abanonya_user.add(date);
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                            // Dismissed on the first added document; a later dismiss on the same
                            // HUD follows for each further document.
                            progressHud.dismiss();

                        }

                    }

                }
            }
        });

    }

    /**
     * The positive button opens WelcomeActivityVIP and passes the payment flag read in
     * onCreateView; the dialog can be cancelled without subscribing.
     */
    public void showVipDialog() {
        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("You need to subscribe for a Daily/Weekly/Monthly package of VIP to view dates that are interested in you and like you.")
                .setBody("Sample Team")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {


                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(intent);
                    }
                });
        builder.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build()
                .show();
    }


    @Override
    public void onCardSwiped(Direction swipeDirection) {

        // True only when the last card has gone, e.g. with 4 cards the top position reaches 4
        // after the fourth swipe.
        if (AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()) {

            ripe_count++;

            Log.d("CARDS1x", String.valueOf(ripe_count));
            int no_modulus = ripe_count % 2;

            // VIP users get the next page; everyone else gets the subscription prompt and a push
            // tag.
            if (isVIP) {
                loadMoreDates();

            } else {
                showVipDialog();

                // Marks this device with vip_status "false" in OneSignal each time a non-VIP user
                // reaches the end of the deck.
                JSONObject tags = new JSONObject();
                try {
                    tags.put("vip_status","false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OneSignal.sendTags(tags);


            }

        }
    }

    /**
     * The remaining CardStackListener callbacks need no handling here.
     */
    @Override
    public void onCardCanceled() {


    }

    @Override
    public void onCardAppeared(View view, int position) {

    }

    @Override
    public void onCardRewound() {

    }

    @Override
    public void onCardDisappeared(View view, int position) {

    }


}
