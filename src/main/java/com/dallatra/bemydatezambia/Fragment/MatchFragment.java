/*
 * Shows the signed-in user's matches as a card stack swiped up and down, and shows them only to
 * VIP users. onCreateView wires the views and the card stack manager, then starts separate
 * Firestore reads: the payment constants, VIP status (VIPPaidUsers, then VIPPaidSubscribers) and
 * the user's own profile. Only a positive VIP result calls loadMatches, which attaches a live
 * listener and records the page's last document as the paging cursor. When the last card is
 * swiped, onCardSwiped either calls loadMoreMatches to replace the stack with the next page after
 * that cursor, or shows the subscription dialog. Both loaders share abanonya_user, lastVisible,
 * isFirstPageFirstLoad and the single matchesRegistration, which is removed before each new
 * listener is attached and again in onDestroyView.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.geniusforapp.fancydialog.FancyAlertDialog;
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
import com.onesignal.OneSignal;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import app.connectivity.InternetConnectionHelper;
import app.profiles.ProfileAdapter;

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

public class MatchFragment extends Fragment implements CardStackListener {

    /**
     * Backing list for the cards; it is passed to ProfileAdapter in onCreateView, and each change
     * to it is followed by notifyDataSetChanged so the stack redraws.
     */
    private List<DateModel> abanonya_user;
    private  ProfileAdapter AbanonyaRecyclerAdapter;
    private  DateListAdapter adapter;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private RecyclerView list;
    private  CardStackView cardStackView;
    private  LinearLayout btn_lin;
    private  ImageButton playdate_btn, rewinddate_btn,resetdate_btn;
    private Button see_likes_btn;
    private String gender_,seek_p,gender_p;

    /**
     * ripe_count counts how many times the stack has been swiped empty; days_left holds the
     * subscriber value read in onCreateView.
     */
    private  Integer days_left,ripe_count,objects_count_all;
    /**
     * Set from the flutterwave_enabled field of payments/constants; it stays null until that read
     * succeeds, and becomes the text "null" if the document lacks the field.
     */
    private String flutterwave_enabled;
    public Boolean vipArg;
    public Bundle arguments;
    private  TextView tv_dates;
    /**
     * True from a loadMatches call until that listener's first event; it decides whether added
     * matches are appended (initial page) or put at the top (live arrivals), and it keeps
     * loadMoreMatches from moving the cursor before then.
     */
    private Boolean isFirstPageFirstLoad=true;
    private int queryDocSize;
    /**
     * Starts false and is set only by the asynchronous VIP lookups, so any code that reads it
     * before they finish sees false.
     */
    private Boolean isVIP=false;
    private  CardStackLayoutManager managerx;

    /**
     * Paging cursor: the oldest document of the last page received, passed to startAfter in
     * loadMoreMatches.
     */
    private  DocumentSnapshot lastVisible;

    /**
     * The one active matches listener; each loader removes the old one before attaching its own,
     * so at most one is live.
     */
    private ListenerRegistration matchesRegistration;



    /**
     * Starts the live matches listener for uid and sets the first-load flag again, so its first
     * event fills the list in query order and sets the cursor.
     */
    public void loadMatches(final String uid){

        isFirstPageFirstLoad=true;

        // The newest 4 matches by timestamp. The listener is bound to the activity and detaches
        // when it stops. Each call replaces the listener registered before it.
        if (matchesRegistration != null) matchesRegistration.remove();
        matchesRegistration = firebaseFirestore.collection("Users/"+uid+"/Matches")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(4)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@javax.annotation.Nullable QuerySnapshot queryDocumentSnapshots, @javax.annotation.Nullable FirebaseFirestoreException e) {

                        if (queryDocumentSnapshots!=null){

                            // The cursor is taken from the first non-empty snapshot, or from a
                            // later one while it is still null (for example, the first snapshot
                            // was empty and a match arrives afterwards); later live updates leave
                            // it alone.
                            if((isFirstPageFirstLoad || lastVisible == null) && !queryDocumentSnapshots.isEmpty()) {

                                lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() -1);


                                tv_dates.setText("You matched with ...");

                            }
                            else if(queryDocumentSnapshots.isEmpty()) {

                                tv_dates.setText("No matches yet  ... ");

                            }
                            else {

                                tv_dates.setText("You matched with ...");

                            }
                            // Any snapshot, empty or not, shows the heading and hides the
                            // subscribe button row.
                            tv_dates.setVisibility(View.VISIBLE);
                            btn_lin.setVisibility(View.GONE);


                            // Only ADDED changes are handled; MODIFIED and REMOVED are ignored, so
                            // a card stays in the list after it leaves the four-item window.
                            for(DocumentChange doc:queryDocumentSnapshots.getDocumentChanges()) {



                                if (doc.getType() == DocumentChange.Type.ADDED) {

                                    DateModel matchesx = doc.getDocument().toObject(DateModel.class);


                                    // Example: a first event with A(t=40), B(30), C(20), D(10)
                                    // appends in query order, giving [A,B,C,D] with D as cursor.
                                    // If E(t=50) arrives later, the ADDED E goes to index 0,
                                    // giving [E,A,B,C,D], and the REMOVED D is skipped.
                                    if(isFirstPageFirstLoad) {

                                        abanonya_user.add(matchesx);

                                    }
                                    else{

                                        abanonya_user.add(0,matchesx);

                                    }


                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                }
                            }

                        }

                        // Runs after every event, null snapshots included, so only the first event
                        // counts as the initial load.
                        isFirstPageFirstLoad=false;

                    }
                });


    }

    public final void setupCardStack() {
        // The fragment registers itself as the listener, so the CardStackListener callbacks below receive this
        // manager's events. This runs before setLayoutManager in onCreateView, which relies on
        // managerx being set.
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        // Three cards are drawn at once, each lower card offset by 8 and scaled by 0.9 relative to
        // the one above.
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.9f);
        // A drag must pass a 0.2 ratio to count as a swipe; shorter drags are cancelled and the
        // card returns.
        managerx.setSwipeThreshold(0.2f);
        managerx.setMaxDegree(45.0f);
        // Only up and down swipes are accepted, which matches the Top swipe of the play button and
        // the Bottom rewind.
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        managerx.setSwipeableMethod(SwipeableMethod.Manual);

    }


    /**
     * Shows the next four older matches after lastVisible in place of the current ones, and goes
     * back to the newest page when none remain.
     */
    public void loadMoreMatches(){
        // Emptying the list first is what makes each call replace the visible page instead of
        // adding to it.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();



        // The HUD can't be cancelled; it is dismissed on a listener error, on an empty page, or
        // when an added match arrives.
        final KProgressHUD hud= KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();
        final String uid=firebaseAuth.getCurrentUser().getUid();

        if (matchesRegistration != null) matchesRegistration.remove();
        // Depends on lastVisible having been set by an earlier page from loadMatches or a previous
        // call.
        matchesRegistration = firebaseFirestore.collection("Users/"+uid+"/Matches")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .startAfter(lastVisible)
                .limit(4)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@javax.annotation.Nullable QuerySnapshot queryDocumentSnapshots, @javax.annotation.Nullable FirebaseFirestoreException e) {

                        if (e != null) {
                            hud.dismiss();
                        }

                        if (queryDocumentSnapshots!=null){
                            // Example: after a first page [A..D] the cursor is D; startAfter(D)
                            // returns [E..H] and the cursor moves to H, so the next call continues
                            // from there.
                            if(!isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {
                                lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() -1);
                            }
                            else if(queryDocumentSnapshots.isEmpty()) {


                                // An empty page means the older matches are used up; loadMatches
                                // replaces this listener and refills the cleared list with the
                                // newest page, so paging wraps to the start.
                                loadMatches(uid);
                                hud.dismiss();

                            }

                            for(DocumentChange doc:queryDocumentSnapshots.getDocumentChanges()){

                                if (doc.getType() == DocumentChange.Type.ADDED) {

                                    DateModel owl = doc.getDocument().toObject(DateModel.class);


                                    // Added in query order, so the newest match of the page comes
                                    // first.
                                    abanonya_user.add(owl);

                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                    hud.dismiss();


                                }
                            }



                        }
                    }
                });


    }
public  void showVipDialog(){
    // Shown when a non-VIP user swipes past the last card or taps the subscribe button.
    new FancyAlertDialog.Builder(getActivity())
            .setBackgroundColor(R.color.colorAccent)
            .setImageResource(R.drawable.ic_update_black_24dp)
            .setTextTitle("VIP Subscription")
            .setTextSubTitle("You need to subscribe for a Daily/Weekly/Monthly package of VIP to view dates that matched with you and liked you back.")
            .setBody("Example Dating Team")
            .setPositiveButtonText("Subscribe to VIP")
            .setPositiveColor(R.color.colorPrimaryDark)
            .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                @Override
                public void onClick(View view, Dialog dialog) {

                    Intent iProfile = new Intent(getActivity(), WelcomeActivityVIP.class);
                    // Forwards the flag as it stands now: null if the payments read has not
                    // finished or failed.
                    iProfile.putExtra("flutterwave_enabled",flutterwave_enabled);

                    startActivity(iProfile);


                }
            })

            .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
            .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
            .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
            .setCancelable(true)
            .build()
            .show();
}
    @Override
    public void onCardSwiped(Direction direction) {



        // True only once the last card is gone. Example: with 4 cards at positions 0 to 3, the
        // fourth swipe moves the top position to 4, which equals the item count.
        if (AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()) {

                ripe_count++;

                Log.d("CARDS1x", String.valueOf(ripe_count));

                boolean satisfy = (ripe_count%2 == 0);

                // VIP users get the next page; others get the dialog, and the OneSignal tag
                // vip_status is set to "false".
                if (isVIP) {

                    loadMoreMatches();
                }
                else {

                    showVipDialog();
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
     * The other CardStackListener callbacks do nothing here; only finished swipes drive loading.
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
     * Argument keys read in onCreate when the fragment is given a bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public MatchFragment() {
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
        View view = inflater.inflate(R.layout.fragment_home3, container, false);
        InternetConnectionHelper cd = new InternetConnectionHelper(getActivity());

        cd.showNoConnectionDialog();
        // A new empty list is made on each view creation, before the adapter is built from it.
        abanonya_user=new ArrayList<>();

        list=view.findViewById(R.id.list);



        tv_dates=view.findViewById(R.id.tvdates);
        btn_lin=view.findViewById(R.id.linear_btn);
        see_likes_btn=view.findViewById(R.id.subscribe_btn);

        tv_dates.setVisibility(View.GONE);
        btn_lin.setVisibility(View.GONE);


// initialise layout
        cardStackView= view.findViewById(R.id.card_stack_view);

// handle buttons
        playdate_btn=view.findViewById(R.id.playdate);
        rewinddate_btn=view.findViewById(R.id.rewinddate);
        resetdate_btn=view.findViewById(R.id.resetdates);

        ripe_count=0;
        objects_count_all=0;


        setupCardStack();

//arguments
        arguments = getArguments();
        // Arguments are read without a null check, so the fragment needs a bundle here; a missing
        // "isVIPx" key gives false.
        vipArg = arguments.getBoolean("isVIPx");





        abanonya_user.clear();

        firebaseAuth=FirebaseAuth.getInstance();

        // vipArg comes from the arguments and does not depend on isVIP, which Firestore sets
        // later.
        AbanonyaRecyclerAdapter=new ProfileAdapter(abanonya_user,vipArg);
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);


        firebaseFirestore = FirebaseFirestore.getInstance();
       // Clearing persistence is requested before any query on this instance; the returned task is
       // not awaited.
       firebaseFirestore.clearPersistence();


        see_likes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showVipDialog();
            }
        });


        //animations
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                // The setting is replaced before each swipe because swipe() uses whatever
                // animation setting the manager holds.
                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();



            }


        });

        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                // Brings back the last swiped card from the bottom with a 200 ms decelerating
                // animation.
                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();



            }
        });

        // The reset button's handler is empty.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



            }
        });

        // The payment read and the VIP lookups start together, and their callbacks can complete in
        // any order.
        if(firebaseAuth.getCurrentUser()!=null) {


            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {



                            // String.valueOf turns any stored value into text and a missing field
                            // into "null".
                            flutterwave_enabled = String.valueOf(document.getData().get("flutterwave_enabled"));

                        }

                    }
                }
            });

                final String uid=firebaseAuth.getCurrentUser().getUid();


            // VIP status is decided in two steps: a VIPPaidUsers document makes the user VIP
            // outright; otherwise the days_left value in VIPPaidSubscribers decides.
            firebaseFirestore.collection("VIPPaidUsers").document(uid)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {



                            if(task.isSuccessful()){

                                DocumentSnapshot document = task.getResult();
                                if(document.exists()){
                                    // This branch marks the user VIP and loads matches.
                                    isVIP = true;


                                    tv_dates.setVisibility(View.GONE);
                                    btn_lin.setVisibility(View.GONE);

                                    loadMatches(uid);
                                }
                                else {
                                    isVIP = false;

                                    firebaseFirestore.collection("VIPPaidSubscribers").document(uid)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {

                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {




                                                            // The value is parsed through its string form: a
                                                            // stored 5 gives 5, while text that is not a plain
                                                            // integer throws NumberFormatException inside this
                                                            // callback.
                                                            days_left= Integer.valueOf(String.valueOf(document.getData().get("days_left")));

                                                            // Example: days_left of 3 or 0 grants VIP, -1 denies
                                                            // it, and -10000 or lower grants it again.
                                                            if (days_left >= 0 || (days_left <= -10000)) {

                                                                isVIP = true;
                                                                tv_dates.setText("");
                                                                tv_dates.setVisibility(View.VISIBLE);
                                                                btn_lin.setVisibility(View.GONE);

                                                                loadMatches(uid);

                                                            }
                                                            else{

                                                                isVIP = false;
                                                                // The text is set while the label is hidden; only
                                                                // the button row shows.
                                                                tv_dates.setText("Click below to view dates interested in you and like you");
                                                                tv_dates.setVisibility(View.GONE);
                                                                btn_lin.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                        else {

                                                            isVIP = false;

                                                            tv_dates.setText("Click below to view dates interested in you and like you");
                                                            tv_dates.setVisibility(View.GONE);
                                                            btn_lin.setVisibility(View.VISIBLE);

                                                        }
                                                    }
                                                    else {
                                                        // A failed read only shows an error toast; isVIP
                                                        // keeps its value and no matches load.
                                                        String error = task.getException().getMessage();
                                                        app.resources.ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                    }

                                                }
                                            });



                                }
                            }
                            else {
                                String error = task.getException().getMessage();
                                app.resources.ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                            }

                        }
                    });
}

// Reads the user's own profile separately from the VIP lookups, behind a HUD that can't be
// cancelled.
if(firebaseAuth.getCurrentUser()!=null) {

    //get gender of current user
    KProgressHUD hud= KProgressHUD.create(getActivity())
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please Wait ... ")
            .setCancellable(false)
            .setAnimationSpeed(1)
            .setDimAmount(0.5f)
            .show();

    String uid=firebaseAuth.getCurrentUser().getUid();

    firebaseFirestore.collection("Users").document(uid).get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            Log.d("LIKESM", "USer exists");
                            gender_ = (String) document.getData().get("gender");
                            seek_p=(String) document.getData().get("seek");


                            Log.d("LIKESM", String.valueOf(gender_));

                            // isVIP is read when this callback runs, so gender_p is set only if a
                            // VIP lookup has already finished with a positive result.
                            if (isVIP) {

                                if (!TextUtils.isEmpty(gender_)) {
                                    // Example: "man" or "Man" gives "Woman", and "Woman" gives
                                    // "Man"; any other value leaves gender_p as it was.
                                    if (gender_.equalsIgnoreCase("Man")) {

                                        gender_p = "Woman";

                                    } else if (gender_.equalsIgnoreCase("Woman")){

                                        gender_p="Man";

                                    }


                                }
                                else {
                                    Log.d("LIKESM", "Gender empty exists");
                                }

                            } else {
                                Log.d("LIKESM", "USer not VIP");
                            }

                        }

                    } else {

                        String error = task.getException().getMessage();
                        app.resources.ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG,true).show();

                    }

                    // The HUD is dismissed whatever the outcome, including a missing document or a
                    // failed read.
                    hud.dismiss();


                }
            });

}

        // Watches list, not the card stack: when it reaches the bottom while the adapter holds at
        // least 8 matches, VIP users get the next page. Example: 8 cards plus bottom reached
        // triggers loadMoreMatches, and 7 does not.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false when no content lies further down, that is, the
                // bottom is reached.
                Boolean reachBottom = !recyclerView.canScrollVertically(1);


                if(reachBottom &&AbanonyaRecyclerAdapter.getItemCount()>=8 && isVIP){
                    loadMoreMatches();

                }

            }
        });



        return view;


    }





    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // System.gc only asks for a collection; it does not force one.
        System.gc();
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        // Removing the listener here stops snapshot events from updating views that no longer
        // exist.
        if (matchesRegistration != null) matchesRegistration.remove();

        Log.d ("Tag", "FragmentA.onDestroyView() has been called.");
    }



}
