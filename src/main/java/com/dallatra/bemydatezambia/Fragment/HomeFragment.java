/*
 * Shows a two-column grid of profiles of the opposite gender to the signed-in user, filled live
 * from the Users collection in Firestore, and pages past the first eight results only for users
 * found to be VIP. Creating the view starts a chain of reads: the support/available counts, then
 * the user's own document, then VIPPaidUsers and, if no document is there, VIPPaidSubscribers. The
 * outcome of that chain picks the first-page query kept in firstQuery. Snapshot listeners on that
 * query fill the shared abanonya_user list, and isFirstPageFirstLoad decides whether a new row is
 * appended or put on top. lastVisible holds the paging cursor that loadMoreUsers resumes from, and
 * every listener registration is kept so that onDestroyView can remove them all together.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.geniusforapp.fancydialog.FancyAlertDialog;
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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.connections.SaveSharedPreference;

import app.connectivity.InternetConnectionHelper;
import models.DateModel;
import app.profiles.ProfileAdapter;
import app.resources.ToastHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Bundle keys read back in onCreate. mParam1 and mParam2 keep the strings stored under them,
     * or stay null when the fragment was created without arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * The grid's rows. This same list object is handed to the ProfileAdapter constructor, and
     * every listener in this class changes it and then calls notifyDataSetChanged. It is created
     * anew in onCreateView and emptied by loadMoreUsers and onDestroyView.
     */
    private List<DateModel> abanonya_user;
    private ProfileAdapter AbanonyaRecyclerAdapter;
    private RecyclerView list;
    private OnFragmentInteractionListener mListener;
    /**
     * Paging cursor: the last document of the most recently received page. The first-page
     * listeners set it on their first nonempty event, and after that only loadMoreUsers moves it.
     * It stays null until a nonempty page arrives.
     */
    private DocumentSnapshot lastVisible;
    /**
     * isFirstPageFirstLoad is shared by all first-page listeners and is cleared by whichever of
     * them delivers an event first. isVIP gates paging in the scroll listener. isVIP1 and isVIP2
     * record whether VIPPaidUsers or VIPPaidSubscribers granted VIP. comingBack is the saved
     * preference, read once per onCreateView.
     */
    private Boolean isFirstPageFirstLoad = true, comingBack, isVIP = false, isVIP1 = false, isVIP2 = false;
    /**
     * First-page query chosen by the VIP checks. loadMoreUsers pages from it, so it must be set
     * before that runs. Each path that sets isVIP to true also assigns this query within the same
     * callback.
     */
    private Query firstQuery;
    /**
     * Every Firestore listener registration this fragment makes, including one per loadMoreUsers
     * call. onDestroyView removes each of them and then empties the list.
     */
    private List<ListenerRegistration> listenerRegistrations = new ArrayList<>();
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * counted_dates is the running total of documents received. It starts at the first page's size
     * and grows by each later page's size, so pages of 8, 8 and 3 give 19.
     */
    private int all_dates, queryDocSize, counted_dates;
    private FloatingActionButton floatingActionButton;
    private Integer days_left;
    /**
     * Filled by the asynchronous reads. men_available and women_available hold the formatted
     * counts, gender_ and seek_p come from the user's own document, gender_p is the gender to
     * list, and flutterwave_enabled is passed to the VIP screen as an extra.
     */
    private String women_available, men_available, seek_p, gender_, gender_p, flutterwave_enabled;
    private TextView tv_dates;



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getString returns null when the key is absent, so a Bundle missing either key leaves
            // that field null.
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        // The helper is created and asked for its dialog on each view creation. Nothing below
        // depends on its result, so loading starts either way.
        new InternetConnectionHelper(getActivity()).showNoConnectionDialog();

        abanonya_user = new ArrayList<>();
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        floatingActionButton = view.findViewById(R.id.gohome);
        // Read once here. getPrefComingBack returns this copy, so the later
        // setPrefComingBack(true) calls change the stored preference but not this field until the
        // next onCreateView.
        comingBack = SaveSharedPreference.getPrefComingBack(getActivity());

        // The list was just created and is already empty. Resetting isFirstPageFirstLoad matters
        // when the fragment instance outlives a view recreation: the new listeners' first event
        // again appends in query order and records the cursor.
        abanonya_user.clear();
        isFirstPageFirstLoad = true;
        firebaseAuth = FirebaseAuth.getInstance();

        //RECYCLER VIEW
        AbanonyaRecyclerAdapter = new ProfileAdapter(abanonya_user, isVIP);
        // Two columns, so a full first page of eight fills four rows.
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        list.setAdapter(AbanonyaRecyclerAdapter);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it does not
        // have to re-measure itself on each notifyDataSetChanged.
        list.setHasFixedSize(true);

        firebaseFirestore = FirebaseFirestore.getInstance();

        // Restarts the hosting activity with the intent it was launched with. This rebuilds the
        // fragment and runs the whole loading chain again.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // System.gc only asks for a collection, and the runtime may ignore the request.
                System.gc();
                // Posting defers the restart to a later turn of this thread's message loop, after
                // the click handling has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getActivity().getIntent();
                        // CLEAR_TOP clears any activities above an existing instance.
                        // NO_ANIMATION, together with the zero transitions set around finish,
                        // suppresses the visual swap between the old and new activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });
            }
        });

        // With no signed-in user nothing is fetched. Only the scroll listener below is attached,
        // and an empty grid never reaches its eight-item threshold.
        if (firebaseAuth.getCurrentUser() != null) {

            // The HUD is not cancellable, so the user cannot dismiss it. It is dismissed only by
            // the first added document, a failed or missing counts fetch, or a failed user-document fetch.
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(.5f)
                    .show();


            //GET CONSTANTS FROM SERVER
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // This constants read runs apart from the chain below. Its result is
                            // used only when the VIP dialog's button is pressed, and the value
                            // stays null if the read fails, the document is missing, or the button
                            // is pressed before the read finishes.
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // String.valueOf turns a missing field into the text "null"
                                    // rather than a null reference.
                                    flutterwave_enabled = String.valueOf(document.getData().get("flutterwave_enabled"));
                                }
                            }
                        }
                    });

            //SHOW ADMIN AVAILABLE DATES
            firebaseFirestore.collection("support").document("available").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // The counts document starts the main chain: the user document is read
                            // only when this one arrives with data. On failure or a missing
                            // document no later step runs, so the HUD is dismissed right here.
                            if (!task.isSuccessful() || !task.getResult().exists()) {
                                progressHud.dismiss();
                            }
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {


                                    // Groups digits in threes and shows no decimals, so 12345
                                    // becomes "12,345" in a locale that uses commas.
                                    // format(Object) throws IllegalArgumentException if the field
                                    // is missing, because null is not a Number.
                                    DecimalFormat numberFormat = new DecimalFormat("###,###,###,###,###");

                                    men_available = numberFormat.format(document.getData().get("men_available_new"));
                                    women_available = numberFormat.format(document.getData().get("women_available_new"));


                                    //GET CURRENT USER
                                    String curr_ = getFirebaseAuth().getCurrentUser().getUid();


                                    // Reads the signed-in user's own profile to learn their
                                    // gender. If the read fails, control goes to the else branch
                                    // at the end, which shows the error and dismisses the HUD.
                                    getFirebaseFirestore().collection("Users").document(curr_).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                DocumentSnapshot document = task.getResult();
                                                if (document.exists()) {

                                                    // The casts expect string fields. A stored value of
                                                    // another type throws ClassCastException here, and a
                                                    // missing field gives null.
                                                    gender_ = (String) document.getData().get("gender");
                                                    seek_p = (String) document.getData().get("seek");

                                                    // If gender is null or empty, no query or VIP check
                                                    // runs. No branch here dismisses the HUD in that
                                                    // case.
                                                    if (!TextUtils.isEmpty(getGender())) {
                                                        //ASSIGN QUERY INDICATOR ACCORDINGLY
                                                        if (getGender().equalsIgnoreCase("Man")) {
                                                            // Men are shown women. The label shows the formatted
                                                            // count, for example "Women Availablex: 12,345", or
                                                            // a plain heading when the count is empty.
                                                            gender_p = "Woman";
                                                            if (getWomenAvailable() == null || getWomenAvailable().isEmpty()) {
                                                                getTvDates().setText("List of Women Available");
                                                            } else {
                                                                getTvDates().setText("Women Available" + "x: " + getWomenAvailable());
                                                            }
                                                            getTvDates().setVisibility(View.VISIBLE);
                                                        } else if (getGender().equalsIgnoreCase("Woman")) {
                                                            // Women are shown men, with the same label rule. If
                                                            // gender matches neither word, ignoring case,
                                                            // gender_p keeps its earlier value (null on first
                                                            // load) and the label keeps its layout state.
                                                            gender_p = "Man";

                                                            if (getMenAvailable() == null || getMenAvailable().isEmpty()) {
                                                                getTvDates().setText("List of Men Available");
                                                            } else {
                                                                getTvDates().setText("Men Available" + "x: " + getMenAvailable());
                                                            }
                                                            getTvDates().setVisibility(View.VISIBLE);
                                                        }

                                                        // Listens to every user of gender gender_p, with no
                                                        // status filter and no limit, and only logs the
                                                        // changes. It is not bound to the activity, so it
                                                        // stays active until onDestroyView removes it.
                                                        listenerRegistrations.add(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p)
                                                                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                                                                        // Firestore delivers either a snapshot or an error.
                                                                        // Returning here keeps value from being dereferenced
                                                                        // when it is null.
                                                                        if (error != null) {
                                                                            Log.w("TAGO", "listen:error", error);
                                                                            return;
                                                                        }

                                                                        for (DocumentChange dc : value.getDocumentChanges()) {
                                                                            switch (dc.getType()) {
                                                                                case ADDED:
                                                                                    Log.d("TAGO", "New user: " + dc.getDocument().getData());
                                                                                    break;
                                                                                case MODIFIED:
                                                                                    Log.d("TAGO", "Modified user: " + dc.getDocument().getData());
                                                                                    break;
                                                                                case REMOVED:
                                                                                    Log.d("TAGO", "Removed user: " + dc.getDocument().getData());
                                                                                    break;
                                                                            }
                                                                        }

                                                                    }
                                                                }));

                                                        //CHECK IS VIP
                                                        if (getFirebaseAuth().getCurrentUser() != null) {
                                                            // VIP is decided in two steps. A document in
                                                            // VIPPaidUsers grants it directly. Otherwise
                                                            // VIPPaidSubscribers is read, and its days_left
                                                            // decides.
                                                            String user_id = getFirebaseAuth().getCurrentUser().getUid();

                                                            getFirebaseFirestore().collection("VIPPaidUsers").document(user_id).get()
                                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                                            if (task.isSuccessful()) {

                                                                                DocumentSnapshot document = task.getResult();

                                                                                if (document.exists()) {

                                                                                    // isVIP and isVIP1 are set just before the test
                                                                                    // below. With both true the condition is false, so
                                                                                    // the else branch picks the query.
                                                                                    setIsVIP(true);
                                                                                    setIsVIP1(true);

                                                                                    //IF USER IS NEITHER VIP2 NOR VIP1, OR NOT VIP
                                                                                    if (!getIsVIP2() && !getIsVIP1() || !getIsVIP()) {

                                                                                        if (!getIsVIP()) {
                                                                                            setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").limit(8));

                                                                                            showVipDialog();
                                                                                        }
                                                                                    } else {

                                                                                        // When comingBack is true, the query orders by
                                                                                        // timestamp and then by last_login, both newest
                                                                                        // first. The toast marks which branch ran.
                                                                                        if (getPrefComingBack()) {
                                                                                            if (getIsVIP()) {
                                                                                                setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").orderBy("timestamp", Query.Direction.DESCENDING).orderBy("last_login", Query.Direction.DESCENDING).limit(8));
                                                                                                ToastHelper.makeToast(getActivity(), "Am in", Toast.LENGTH_LONG).show();
                                                                                            }
                                                                                        } else {
                                                                                            // The value of prefComingBack is false
                                                                                            SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                            // On a first visit the preference is stored as true
                                                                                            // for later view creations, and the query orders by
                                                                                            // last_login alone. Ordering by a field in Firestore
                                                                                            // also leaves out documents that lack that field.
                                                                                            setFirstQuery(getFirebaseFirestore().collection("Users").orderBy("last_login", Query.Direction.DESCENDING).whereEqualTo("gender", gender_p).whereEqualTo("status", "active").limit(8));
                                                                                            ToastHelper.makeToast(getActivity(), "Am in 2", Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    }

                                                                                    // Bound to the activity, so Firestore detaches this
                                                                                    // listener when the activity stops. It is also kept
                                                                                    // in listenerRegistrations so that onDestroyView can
                                                                                    // remove it.
                                                                                    listenerRegistrations.add(getFirstQuery().addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                        @Override
                                                                                        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                            if (documentSnapshots != null) {
                                                                                                // Only the first event sets the cursor and count.
                                                                                                // Later events from this listener are live changes
                                                                                                // to the same results, not new pages.
                                                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                                    // The page's last document in query order becomes
                                                                                                    // the startAfter cursor. With 8 results that is
                                                                                                    // index 7.
                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                    counted_dates = documentSnapshots.size();
                                                                                                }

                                                                                                // On the first event every document comes as ADDED,
                                                                                                // in query order, so appending keeps that order.
                                                                                                // Later ADDED changes are newly matching users and
                                                                                                // go to index 0, the top of the grid. MODIFIED and
                                                                                                // REMOVED changes are not applied to the list.
                                                                                                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                                                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                        DateModel new_vip_date = doc.getDocument().toObject(DateModel.class);

                                                                                                        //Make sure we add dates to the list if it is firstLoad
                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                            abanonya_user.add(new_vip_date);
                                                                                                        } else {
                                                                                                            abanonya_user.add(0, new_vip_date);
                                                                                                        }

                                                                                                        // Refreshes the whole grid once per added document,
                                                                                                        // so a first page of eight triggers eight refreshes.
                                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                        // The first added document hides the HUD. The calls
                                                                                                        // for later documents happen after it is already
                                                                                                        // hidden.
                                                                                                        progressHud.dismiss();

                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            // The first-page flag is cleared after the first
                                                                                            // event even when that event was null or empty. In
                                                                                            // that case lastVisible is never set, and
                                                                                            // loadMoreUsers reloads the first page instead.
                                                                                            isFirstPageFirstLoad = false;
                                                                                        }
                                                                                    }));
                                                                                } else {
                                                                                    //USER NOT IN PAID LIST

                                                                                    setIsVIP(false);

                                                                                    // Reached when VIPPaidUsers has no document for this
                                                                                    // user. isVIP stays false unless the subscriber
                                                                                    // record below passes the days_left test.
                                                                                    getFirebaseFirestore().collection("VIPPaidSubscribers").document(user_id).get()
                                                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                                    if (task.isSuccessful()) {

                                                                                                        DocumentSnapshot document = task.getResult();

                                                                                                        if (document.exists()) {

                                                                                                            // days_left goes through String.valueOf and then
                                                                                                            // Integer.valueOf. A stored 5 becomes 5, while a
                                                                                                            // missing field (the text "null") or a fractional
                                                                                                            // value such as 5.0 throws NumberFormatException.
                                                                                                            setDaysLeft(Integer.valueOf(String.valueOf(document.getData().get("days_left"))));

                                                                                                            Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(getDaysLeft()));
                                                                                                            // The subscription counts as active when days_left
                                                                                                            // is zero or more, or when it is at most -10000. So
                                                                                                            // 0 and -10000 pass, while -1 through -9999 go to
                                                                                                            // the inactive branch.
                                                                                                            if (getDaysLeft() >= 0 || getDaysLeft() <= -10000) {

                                                                                                                // As in the VIPPaidUsers branch, isVIP and isVIP2
                                                                                                                // are set just before the test, so the else branch
                                                                                                                // chooses the query.
                                                                                                                setIsVIP(true);
                                                                                                                setIsVIP2(true);

                                                                                                                if (!getIsVIP2() && !getIsVIP1() || !getIsVIP()) {

                                                                                                                    if (!getIsVIP()) {
                                                                                                                        setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").limit(8));

                                                                                                                        showVipDialog();
                                                                                                                    }

                                                                                                                } else {

                                                                                                                    // comingBack only decides which toast shows and
                                                                                                                    // whether the preference is written. Both branches
                                                                                                                    // end with the same status-filtered query of eight,
                                                                                                                    // ordered by last_login.
                                                                                                                    if (getPrefComingBack()) {
                                                                                                                        if (getIsVIP()) {
                                                                                                                            // The query is replaced below before anything reads
                                                                                                                            // it, so firstQuery is not null when the get at the
                                                                                                                            // end of this block runs.
                                                                                                                            setFirstQuery(null);

                                                                                                                            // enableNetwork returns a Task. Its completion
                                                                                                                            // listener is empty, and the query is assigned
                                                                                                                            // without waiting for that Task.
                                                                                                                            getFirebaseFirestore().enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                @Override
                                                                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                                                                }
                                                                                                                            });

                                                                                                                            setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").orderBy("last_login", Query.Direction.DESCENDING).limit(8));
                                                                                                                        }

                                                                                                                        ToastHelper.makeToast(getActivity(), "Am in 3 - " + getGenderP(), Toast.LENGTH_LONG).show();
                                                                                                                    } else {
                                                                                                                        // The value of prefComingBack is false
                                                                                                                        SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                                                        // Stores the preference as true, so the next view
                                                                                                                        // creation takes the comingBack branch.
                                                                                                                        setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").orderBy("last_login", Query.Direction.DESCENDING).limit(8));
                                                                                                                        ToastHelper.makeToast(getActivity(), "Am in 4", Toast.LENGTH_LONG).show();
                                                                                                                    }

                                                                                                                }

                                                                                                                // A one-shot fetch of the query runs first. When it
                                                                                                                // completes, successfully or not, the toast shows
                                                                                                                // and the live listener is attached. The task's
                                                                                                                // success is not checked.
                                                                                                                getFirstQuery().get()
                                                                                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {


                                                                                                                                ToastHelper.makeToast(getActivity(), "Data fetch complete", Toast.LENGTH_LONG).show();

                                                                                                                                // Handled like the VIPPaidUsers listener: the first
                                                                                                                                // event sets the cursor and count and appends its
                                                                                                                                // documents, and later additions go to the top.
                                                                                                                                listenerRegistrations.add(getFirstQuery().addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                                    @Override
                                                                                                                                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                                                                        if (documentSnapshots != null) {
                                                                                                                                            if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                                lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                                counted_dates = documentSnapshots.size();
                                                                                                                                                // "Data1" marks a first event that carried results.
                                                                                                                                                // "Data2" marks any later event, or a first event
                                                                                                                                                // that was empty.
                                                                                                                                                ToastHelper.makeToast(getActivity(), "Data1", Toast.LENGTH_LONG).show();
                                                                                                                                            } else {
                                                                                                                                                ToastHelper.makeToast(getActivity(), "Data2", Toast.LENGTH_LONG).show();
                                                                                                                                            }

                                                                                                                                            for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                                                                                                                                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                                    DateModel new_vip_date = doc.getDocument().toObject(DateModel.class);

                                                                                                                                                    //Make sure we add dates to the list if it is firstLoad
                                                                                                                                                    if (isFirstPageFirstLoad) {
                                                                                                                                                        abanonya_user.add(new_vip_date);
                                                                                                                                                    } else {
                                                                                                                                                        abanonya_user.add(0, new_vip_date);
                                                                                                                                                    }
                                                                                                                                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                                    progressHud.dismiss();


                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        // The flag is shared. Once any listener's first
                                                                                                                                        // event clears it, every listener prepends the
                                                                                                                                        // documents it receives after that.
                                                                                                                                        isFirstPageFirstLoad = false;
                                                                                                                                    }
                                                                                                                                }));
                                                                                                                            }
                                                                                                                        });

                                                                                                            } else {
                                                                                                                //SUBSCRIPTION NOT ACTIVE

                                                                                                                setIsVIP(false);

                                                                                                                // An inactive subscription gets the basic query of
                                                                                                                // up to eight active users of gender_p, with no
                                                                                                                // ordering, plus the VIP dialog. isVIP stays false,
                                                                                                                // so scrolling shows the dialog instead of paging.
                                                                                                                setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").limit(8));

                                                                                                                showVipDialog();

                                                                                                                // The listener still fills the grid for non-VIP
                                                                                                                // users, so they see the first page. It uses the
                                                                                                                // same append-then-prepend handling as the VIP
                                                                                                                // listeners.
                                                                                                                listenerRegistrations.add(getFirstQuery()
                                                                                                                        .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                                                                if (documentSnapshots != null) {
                                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                        counted_dates = documentSnapshots.size();

                                                                                                                                    }

                                                                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                                                                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                            DateModel new_vip_date = doc.getDocument().toObject(DateModel.class);

                                                                                                                                            //Make sure we add dates to the list if it is firstLoad
                                                                                                                                            if (isFirstPageFirstLoad) {
                                                                                                                                                abanonya_user.add(new_vip_date);
                                                                                                                                            } else {
                                                                                                                                                abanonya_user.add(0, new_vip_date);
                                                                                                                                            }

                                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                            progressHud.dismiss();

                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                                isFirstPageFirstLoad = false;
                                                                                                                            }
                                                                                                                        }));
                                                                                                            }


                                                                                                        } else {
                                                                                                            //USER NOT A SUBSCRIBER

                                                                                                            setIsVIP(false);

                                                                                                            // A user found in neither collection is handled like
                                                                                                            // an inactive subscriber: same query, dialog and
                                                                                                            // listener.
                                                                                                            setFirstQuery(getFirebaseFirestore().collection("Users").whereEqualTo("gender", gender_p).whereEqualTo("status", "active").limit(8));

                                                                                                            showVipDialog();

                                                                                                            listenerRegistrations.add(getFirstQuery()
                                                                                                                    .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                        @Override
                                                                                                                        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                                                                                                                            if (documentSnapshots != null) {
                                                                                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                    counted_dates = documentSnapshots.size();

                                                                                                                                }

                                                                                                                                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                                                                                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                        DateModel new_vip_date = doc.getDocument().toObject(DateModel.class);

                                                                                                                                        //Make sure we add dates to the list if it is firstLoad
                                                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                                                            abanonya_user.add(new_vip_date);
                                                                                                                                        } else {
                                                                                                                                            abanonya_user.add(0, new_vip_date);
                                                                                                                                        }

                                                                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                        progressHud.dismiss();

                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                            isFirstPageFirstLoad = false;
                                                                                                                        }
                                                                                                                    }));
                                                                                                        }

                                                                                                    } else {
                                                                                                        // The subscriber lookup failed. The HUD is left
                                                                                                        // showing, because this failure path does not
                                                                                                        // dismiss it.
                                                                                                        String error = task.getException().getMessage();
                                                                                                        // getException is set for a failed task, so
                                                                                                        // getMessage reads the failure text. The toast uses
                                                                                                        // the context of the container passed to
                                                                                                        // onCreateView.
                                                                                                        ToastHelper.makeErrorToast(container.getContext(), "Error: " + error,
                                                                                                                Toast.LENGTH_LONG, true).show();

                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                }


                                                                            } else {
                                                                                // The VIPPaidUsers read failed. Like the subscriber
                                                                                // failure, this path shows the error but does not
                                                                                // dismiss the HUD.
                                                                                String error = task.getException().getMessage();
                                                                                ToastHelper.makeErrorToast(container.getContext(), "Error: " + error,
                                                                                        Toast.LENGTH_LONG, true).show();

                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                }
                                            } else {
                                                // The user-document read failed. Only this message
                                                // and the dismissal below run, so no query or VIP
                                                // check is set up.
                                                String error = task.getException().getMessage();
                                                ToastHelper.makeErrorToast(getActivity(), "Error: " + error,
                                                        Toast.LENGTH_LONG, true).show();
                                                // This failure path, like the counts fetch, dismisses
                                                // the HUD.
                                                progressHud.dismiss();

                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });


        }


        // Triggers paging when the user scrolls to the end of the grid.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once no more content lies below, so this is true
                // at the bottom of the grid.
                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                // The threshold of eight stops this from firing on a short or empty grid. Because
                // loadMoreUsers empties the list first, the count drops to zero, and this cannot
                // fire again until eight more users have arrived.
                if (reachedBottom && AbanonyaRecyclerAdapter.getItemCount() >= 8) {
                    // isVIP is false until one of the VIP reads sets it. A scroll to the bottom
                    // before those reads finish therefore shows the dialog.
                    if (getIsVIP()) {
                        loadMoreUsers();
                    } else {
                        showVipDialog();
                    }
                }
            }
        });


        return view;
    }

    /**
     * Loads the next page of up to eight users after lastVisible and replaces the grid's contents
     * instead of adding to them. It depends on firstQuery being set, and the scroll listener calls
     * it only when isVIP is true. Each call registers one more listener, kept until onDestroyView.
     */
    public void loadMoreUsers() {
        System.gc();
        // Clearing first leaves the grid empty while the page loads, and the new page's documents
        // become the whole list.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();


        // Not cancellable, so it stays up until the first event from the new listener dismisses
        // it.
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.25f)
                .show();

        // The next page uses the first page's query, with its ordering and its gender and status
        // filters. It starts after lastVisible, the last document of the previous page, or
        // reloads the first page when no cursor has been recorded yet.
        listenerRegistrations.add((lastVisible != null ? getFirstQuery().startAfter(lastVisible) : getFirstQuery())
                .limit(8).addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            // Bound to the activity like the first-page listeners. The page keeps the first
            // query's filters and order, and limit(8) caps it at eight documents.
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {


                if (documentSnapshots != null) {

                    // The cursor and count move only after the first page has been seen. While
                    // isFirstPageFirstLoad is still true, this listener's documents are shown but
                    // lastVisible stays where it is.
                    if (!isFirstPageFirstLoad) {
                        if (!documentSnapshots.isEmpty()) {
                            // With the cursor at the first page's eighth document, a second page
                            // of 8 moves lastVisible to that page's last document and
                            // counted_dates from 8 to 16. An empty page leaves both unchanged.
                            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                            counted_dates += documentSnapshots.size();
                        }
                    }

                    // Every ADDED change is appended, so the page shows in query order. Documents
                    // that join this page's results later are appended at the end, unlike the
                    // first-page listeners, which put them at the top.
                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                        if (doc.getType() == DocumentChange.Type.ADDED) {
                            DateModel new_vip_date = doc.getDocument().toObject(DateModel.class);

                            abanonya_user.add(new_vip_date);
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();

                            // Hides the HUD as soon as the first document of the page has been
                            // added to the list.
                            progressHud.dismiss();
                        }
                    }
                }
                // Runs after every event, so the HUD also goes away when the page comes back empty
                // or the snapshot is null.
                progressHud.dismiss();

            }
        }));
    }

    /**
     * Builds and shows the subscription prompt. Each call creates a new dialog. It is called when
     * the user is not VIP and when a non-VIP user scrolls to the bottom.
     */
    public void showVipDialog() {
        //SHOW VIP DIALOG
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("Registration only enables you to be added and displayed to available VIP Dates. You need to subscribe for a Daily/Weekly/Monthly package of VIP to access latest dates added to our platform. ")
                .setBody("Example Dating Team")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog dialog) {

                        // Opens the VIP screen and passes the flag read from payments/constants.
                        // The flag may still be null if that read failed or has not finished.
                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", getFlutterwaveEnabled());
                        startActivity(intent);
                    }
                });
        // Marked cancelable, so the prompt can be closed without subscribing.
        alert.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build().show();
    }



    /**
     * Undoes the view's work while the fragment instance may live on to a later onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
        // The list is emptied and the adapter told before the listeners are removed. After
        // removal, no listener can add rows for the old view.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Removes both the activity-bound listeners and the first one, which is not bound to the
        // activity and would otherwise stay active.
        for (ListenerRegistration registration : listenerRegistrations) {
            registration.remove();
        }
        // Emptying the list keeps the next onDestroyView from removing these registrations a
        // second time.
        listenerRegistrations.clear();
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public interface OnFragmentInteractionListener {
        //Fragment CallBacks
    }

    private FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    private FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }

    private String getGender() {
        return gender_;
    }

    private String getGenderP() {
        return gender_p;
    }

    private TextView getTvDates() {
        return tv_dates;
    }

    /**
     * Callers use the result in conditions, which unboxes it. The field starts as false and is
     * only ever set to true or false, so the unboxing has a value to read.
     */
    private Boolean getIsVIP() {
        return isVIP;
    }

    /**
     * Replaces the field only. The value given to the adapter at creation does not change.
     */
    private void setIsVIP(Boolean isVIP) {
        this.isVIP = isVIP;
    }

    private String getFlutterwaveEnabled() {
        return flutterwave_enabled;
    }

    private String getMenAvailable() {
        return men_available;
    }

    private Boolean getIsVIP1() {
        return isVIP1;
    }

    private void setIsVIP1(Boolean isVIP1) {
        this.isVIP1 = isVIP1;
    }

    private Boolean getIsVIP2() {
        return isVIP2;
    }

    private void setIsVIP2(Boolean isVIP2) {
        this.isVIP2 = isVIP2;
    }

    /**
     * Returns the value read at the start of onCreateView, not the preference as it is stored now.
     */
    private Boolean getPrefComingBack() {
        return comingBack;
    }

    /**
     * Null until a VIP callback assigns it. loadMoreUsers and the listeners call methods on the
     * result without a null check.
     */
    private Query getFirstQuery() {
        return firstQuery;
    }

    /**
     * Each assignment replaces the query used by later listeners and by loadMoreUsers. Listeners
     * already attached keep the query they were built from.
     */
    private void setFirstQuery(Query firstQuery) {
        this.firstQuery = firstQuery;
    }

    /**
     * Null until the subscriber read sets it. The caller compares it right after setting it, so it
     * is not null at that point.
     */
    private Integer getDaysLeft() {
        return days_left;
    }

    private void setDaysLeft(Integer days_left) {
        this.days_left = days_left;
    }

    private String getWomenAvailable() {
        return women_available;
    }

}
