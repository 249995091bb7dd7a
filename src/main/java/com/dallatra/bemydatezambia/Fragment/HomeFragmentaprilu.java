/*
 * Shows a two-column grid of active profiles whose gender is the opposite of the signed-in user's,
 * read live from the Firestore Users collection in pages of eight. onCreateView chains reads. The
 * user's own Users document gives the gender to show. VIPPaidUsers, or failing that
 * VIPPaidSubscribers, then decides whether the user counts as VIP and which first query to attach.
 * Each snapshot listener fills the shared abanonyaUser list behind the adapter and keeps the last
 * document as the paging cursor lastVisible. Scrolling to the bottom calls loadMoreDates for VIP
 * users, which swaps the listeners for one on the next page, and onDestroyView removes both.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.annotation.SuppressLint;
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
import com.dallatra.bemydatezambia.connections.SaveSharedPreference;

import app.connectivity.InternetConnectionHelper;
import app.profiles.ProfileAdapter;
import models.DateModel;

import java.util.ArrayList;
import java.util.List;

import app.resources.ToastHelper;

/**
 * Paging state (firstQuery, lastVisible, isFirstPageFirstLoad) and both listener registrations
 * live in fields. The nested Firestore callbacks read and write them long after onCreateView has
 * returned, and loadMoreDates reads them later still.
 */
public class HomeFragmentaprilu extends Fragment {
    private HomeFragmentaprilu.OnFragmentInteractionListener mListener;
    /**
     * gender is the signed-in user's own value and genderP is the opposite one used to filter the
     * grid. womenAvailable and menAvailable hold the counts from support/available as text, for
     * the title above the grid.
     */
    private String mParam1, gender, genderP, seekP, womenAvailable, menAvailable;
    private static final String ARG_PARAM1 = "param1", ARG_PARAM2 = "param2";
    private String mParam2;
    /**
     * Backing list handed to abanonyaRecyclerAdapter. Every add or clear is followed by
     * notifyDataSetChanged, so the grid redraws from this same list.
     */
    private List<DateModel> abanonyaUser;
    private ProfileAdapter abanonyaRecyclerAdapter;
    private FirebaseAuth firebaseAuth;
    private RecyclerView list;
    private FirebaseFirestore firebaseFirestore;
    private FloatingActionButton floatingActionButton;
    /**
     * countedDates is set to the size of the first page, then grows by the size of each page that
     * loadMoreDates receives.
     */
    private int countedDates, queryDocSize, allDates;
    private TextView tvDates;
    /**
     * Last document of the most recent non-empty page. loadMoreDates passes it to startAfter as
     * the cursor; it stays null until a non-empty page has arrived.
     */
    private DocumentSnapshot lastVisible;
    /**
     * isFirstPageFirstLoad is true until the first event from a first-page listener has been
     * handled. It decides whether added profiles go to the end or the front, and which listener
     * may move the cursor. isVIP gates paging in the scroll listener. isVIP1 marks VIP granted by
     * VIPPaidUsers and isVIP2 VIP granted by VIPPaidSubscribers.
     */
    private Boolean isFirstPageFirstLoad = true, isVIP = false,
            isVIP1 = false, isVIP2 = false;
    /**
     * Base query for the grid, built once genderP and the VIP state are known. loadMoreDates pages
     * from it, so it has to be assigned before the scroll listener can reach loadMoreDates; that
     * needs isVIP and a full page, which only come after it is set.
     */
    private Query firstQuery;
    /**
     * firstRegistration feeds the list from the first page and nextRegistration from a later page;
     * removeListeners detaches both.
     */
    private ListenerRegistration firstRegistration, nextRegistration;
    /**
     * Days remaining on the subscription as read from VIPPaidSubscribers; its sign decides VIP in
     * that branch.
     */
    private Integer daysLeft;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public HomeFragmentaprilu() {
    }

    /**
     * Detaches whichever snapshot listeners are attached, so their later events no longer change
     * the list. A null registration means that listener was never attached and is skipped.
     */
    private void removeListeners() {
        if (firstRegistration != null) {
            firstRegistration.remove();
        }
        if (nextRegistration != null) {
            nextRegistration.remove();
        }
    }

    /**
     * Replaces the grid contents with the next page of 8 profiles after lastVisible, in the same
     * order as the first page. The list is cleared before the request, so the grid is empty until
     * the first added document arrives.
     */
    public void loadMoreDates(){
        System.gc();
        abanonyaUser.clear();
        abanonyaRecyclerAdapter.notifyDataSetChanged();
        // Blocks input until the first result of the page arrives. It cannot be cancelled
        // by the user.
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // startAfter takes a document snapshot, so the page begins after that document in this
        // query's own ordering. For example, if the previous page ended at document D, this page
        // holds the up to 8 documents that follow D. With no cursor yet, the first page is loaded
        // again.
        Query nextQuery = (lastVisible != null ? firstQuery.startAfter(lastVisible) : firstQuery)
                .limit(8);

        // Attach a new listener to listen to the next query document changes
        removeListeners();
        // Passing the activity scopes the listener to it, so Firestore also detaches it when the
        // activity stops. Removing the earlier listeners first means only this page's events reach
        // the list.
        nextRegistration = nextQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                // Any event, data or error, ends the wait shown by the HUD.
                progressHud.dismiss();
                // The error is reported without returning. Firestore gives a null snapshot with an
                // error, so the block below then adds nothing.
                if (e != null) {
                    ToastHelper.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }
                if (queryDocumentSnapshots != null) {
                    // After the first page's listener has run, isFirstPageFirstLoad is false, so
                    // the cursor moves on. Example: page one ended at document D8 with
                    // countedDates 8; a next page of 8 documents ending at D16 sets lastVisible to
                    // D16 and countedDates to 16. An empty page leaves both unchanged.
                    if(!isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()){
                        lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() -1);
                        countedDates = countedDates + queryDocumentSnapshots.size();
                    }
                    // On the first event every document of the page arrives as ADDED. Later
                    // MODIFIED or REMOVED changes are ignored. Each ADDED profile is appended, so
                    // the grid keeps the query's order.
                    for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()){
                        if (doc.getType() == DocumentChange.Type.ADDED){
                            DateModel datesPost = doc.getDocument().toObject(DateModel.class);
                            abanonyaUser.add(datesPost);
                            abanonyaRecyclerAdapter.notifyDataSetChanged();
                            progressHud.dismiss();

                        }
                    }

                }
            }
        });

    }

    /**
     * Builds the grid and starts the chain of reads. The views, list and adapter are set up before
     * any callback is registered, because every callback writes to them. When no user is signed
     * in, nothing is loaded and only the scroll listener is attached.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_home, container, false);
        // Check Internet status
        InternetConnectionHelper helper = new InternetConnectionHelper(getActivity());
        helper.showNoConnectionDialog();

        abanonyaUser = new ArrayList<>();
        list = v.findViewById(R.id.list);
        tvDates = v.findViewById(R.id.tvdates);
        floatingActionButton = v.findViewById(R.id.gohome);

        // Resets paging state for each new view. The fragment instance can outlive its view, and
        // onDestroyView only clears the list.
        abanonyaUser.clear();
        isFirstPageFirstLoad = true;

        firebaseAuth = FirebaseAuth.getInstance();

        // The adapter receives the value isVIP has at this point, false here. Later assignments to
        // the field are not passed to it.
        abanonyaRecyclerAdapter = new ProfileAdapter(abanonyaUser, isVIP);

        // Two profiles per row.
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        list.setAdapter(abanonyaRecyclerAdapter);
        // Item changes do not change the RecyclerView's own size, so it can skip measuring itself
        // again after each notifyDataSetChanged.
        list.setHasFixedSize(true);

        firebaseFirestore = FirebaseFirestore.getInstance();

        // Restart the hosting activity
        floatingActionButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                System.gc();

                // Restart on the next pass of the message loop
                Handler mHandler = new Handler();
                // new Handler() uses the looper of the current thread, the main thread in onClick,
                // so the posted restart runs after this click has been handled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the intent that launched the activity, so the new instance gets
                        // the same action and extras.
                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // overridePendingTransition(0, 0) around finish, together with
                        // FLAG_ACTIVITY_NO_ANIMATION, keeps the restart free of transition
                        // animations.
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });
            }
        });

        // All loading needs a signed-in user.
        if (firebaseAuth.getCurrentUser() != null) {
            // This read runs alongside the Users read below. The counts reach the title only if it
            // has finished by the time the user's gender arrives. String.valueOf turns a missing
            // field into the text "null", not a null reference.
            firebaseFirestore.collection("support").document("available").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            womenAvailable = String.valueOf(document.getData().get("women_available"));
                            menAvailable = String.valueOf(document.getData().get("men_available"));
                        }
                    }
                }
            });

            // Show progress dialog
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // The uid keys the user's own documents in Users, VIPPaidUsers and VIPPaidSubscribers.
            String user_id = firebaseAuth.getCurrentUser().getUid();

            // Starts the chain: own profile, then VIP status, then the first query and its
            // listener. The HUD shown above is closed by the first listener event, or by this
            // read's error branch.
            firebaseFirestore.collection("Users").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        final DocumentSnapshot document = task.getResult();
                        if (document.exists()) {

                            // Both fields are cast to String, so a value stored with another type
                            // fails here. Only gender is used below to choose genderP.
                            gender = (String) document.getData().get("gender");
                            seekP = (String) document.getData().get("seek");

                            // A missing or empty gender ends the chain here: no VIP check runs and
                            // no query is attached.
                            if (!TextUtils.isEmpty(gender)) {

                                // The comparison ignores case, so "man" also maps to genderP
                                // "Woman". A value other than Man or Woman leaves genderP
                                // unchanged and the title hidden, yet the VIP check below still
                                // runs.
                                if (gender.equalsIgnoreCase("Man")) {
                                    genderP = "Woman";

                                    // If support/available has not stored a count yet, the generic
                                    // title is shown. For example womenAvailable "42" gives "Women
                                    // Available: 42".
                                    if(womenAvailable == null || womenAvailable.isEmpty()){
                                        tvDates.setText("List of Women Available");
                                    }
                                    else{
                                        tvDates.setText("Women Available: " + womenAvailable);
                                    }
                                    tvDates.setVisibility(View.VISIBLE);

                                } else if (gender.equalsIgnoreCase("Woman")) {
                                    genderP = "Man";

                                    if(menAvailable == null || menAvailable.isEmpty()){
                                        tvDates.setText("List of Men Available");
                                    }
                                    else{
                                        tvDates.setText("Men Available: " + menAvailable);
                                    }
                                    tvDates.setVisibility(View.VISIBLE);

                                }

                                    // The user is checked again because this callback runs later,
                                    // once the network read has completed.
                                    if (firebaseAuth.getCurrentUser() != null) {
                                        String user_id = firebaseAuth.getCurrentUser().getUid();
                                        //Check if User is a VIP
                                        firebaseFirestore.collection("VIPPaidUsers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    DocumentSnapshot document = task.getResult();
                                                    if (document.exists()) {
                                                        // isVIP also enables paging in the scroll listener;
                                                        // isVIP1 records that this collection granted it.
                                                        isVIP = true;
                                                        isVIP1 = true;

                                                        if ((!isVIP2 && !isVIP1) || !isVIP) {
                                                            // User is not VIP at all
                                                            if (isVIP == false) {
                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                        .whereEqualTo("gender", genderP)
                                                                        .whereEqualTo("status", "active")
                                                                        .limit(8);

                                                                ToastHelper.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates online", Toast.LENGTH_SHORT, true).show();
                                                            }
                                                        }

                                                        if (isVIP2 || isVIP1) {
                                                            if (isVIP) {
                                                                // A SharedPreferences flag tells a first VIP visit
                                                                // from a return. On the first visit the flag is set
                                                                // and the unordered query runs. From then on,
                                                                // profiles are sorted by last_login, newest first.
                                                                // Equality filters on gender and status combined
                                                                // with orderBy on last_login need a matching
                                                                // composite index in Firestore.
                                                                if (SaveSharedPreference.getPrefComingBack(getActivity())) {

                                                                    // User is a VIP2 yet Coming back
                                                                    if (isVIP) {
                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                .whereEqualTo("gender", genderP)
                                                                                .whereEqualTo("status", "active")
                                                                                .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                .limit(8);
                                                                    }

                                                                } else {
                                                                    // User is a VIP yet Coming New
                                                                    SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                            .whereEqualTo("gender", genderP)
                                                                            .whereEqualTo("status", "active")
                                                                            .limit(8);
                                                                }
                                                            }
                                                        }

// Attach a new listener to listen to the query document changes

                                                        firstRegistration = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                            @Override
                                                            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                // The HUD closes on the first event of any kind,
                                                                // including an error that comes with a null
                                                                // snapshot.
                                                                progressHud.dismiss();
                                                                if (queryDocumentSnapshots != null) {
                                                                    // Only the first event sets the cursor and count.
                                                                    // Later events report live changes inside the same
                                                                    // first page and must not move the cursor that
                                                                    // loadMoreDates relies on. Example: a first page of
                                                                    // 8 profiles gives countedDates 8 and lastVisible
                                                                    // the eighth document.
                                                                    if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {
                                                                        lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
                                                                        countedDates = queryDocumentSnapshots.size();
                                                                    }
                                                                    for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                            DateModel datesPost = doc.getDocument().toObject(DateModel.class);
                                                                            // On the first event profiles are appended in query
                                                                            // order. A profile that joins the result later is
                                                                            // put at index 0, the top of the grid.
                                                                            if (isFirstPageFirstLoad) {
                                                                                abanonyaUser.add(datesPost);
                                                                            } else
                                                                                abanonyaUser.add(0, datesPost);
                                                                            abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                            progressHud.dismiss();

                                                                        }
                                                                    }

                                                                }
                                                                // Cleared after every event, so later events insert
                                                                // at the top and the cursor is moved only by
                                                                // loadMoreDates' listener.
                                                                isFirstPageFirstLoad = false;
                                                            }
                                                        });
                                                    } else {
                                                        // Not in VIPPaidUsers, so VIP now depends on the
                                                        // subscription document.
                                                        isVIP = false;
                                                        // Check the user's subscription
                                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                if (task.isSuccessful()) {
                                                                    DocumentSnapshot document = task.getResult();
                                                                    if (document.exists()) {

                                                                        // days_left is parsed from its text form, so a
                                                                        // stored number 30 and a stored string "30" both
                                                                        // give 30.
                                                                        daysLeft = Integer.valueOf(String.valueOf(document.getData().get("days_left")));

                                                                        Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(daysLeft));

                                                                        // Only values from -9999 to -1 count as an expired
                                                                        // subscription. For example -1 gives the non-VIP
                                                                        // query and prompt, while 0, any positive value, or
                                                                        // -10000 and below take the VIP branch.
                                                                        if (daysLeft < 0 && daysLeft > -10000) {
                                                                            isVIP = false;
                                                                            // User is not VIP at all
                                                                            if (isVIP == false) {
                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                        .whereEqualTo("gender", genderP)
                                                                                        .whereEqualTo("status", "active")
                                                                                        .limit(8);

                                                                                ToastHelper.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates added", Toast.LENGTH_SHORT, true).show();
                                                                            }

// Attach a new listener to listen to the query document changes

                                                                            firstRegistration = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                                    // Same event handling as the VIPPaidUsers listener:
                                                                                    // the first event sets the cursor and count, and
                                                                                    // later additions go to the top.
                                                                                    progressHud.dismiss();
                                                                                    if (queryDocumentSnapshots != null) {
                                                                                        if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {
                                                                                            lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
                                                                                            countedDates = queryDocumentSnapshots.size();
                                                                                        }
                                                                                        for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                DateModel datesPost = doc.getDocument().toObject(DateModel.class);
                                                                                                if (isFirstPageFirstLoad) {
                                                                                                    abanonyaUser.add(datesPost);
                                                                                                } else
                                                                                                    abanonyaUser.add(0, datesPost);
                                                                                                abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                progressHud.dismiss();

                                                                                            }
                                                                                        }

                                                                                    }
                                                                                    isFirstPageFirstLoad = false;
                                                                                }
                                                                            });
                                                                        } else {
                                                                            // A subscription outside the expired range grants
                                                                            // VIP; isVIP2 records that it came from
                                                                            // VIPPaidSubscribers.
                                                                            isVIP = true;
                                                                            isVIP2 = true;

                                                                            if ((!isVIP2 && !isVIP1) || !isVIP) {
                                                                                // User is not VIP at all
                                                                                if (isVIP == false) {
                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                            .whereEqualTo("gender", genderP)
                                                                                            .whereEqualTo("status", "active")
                                                                                            .limit(8);

                                                                                    ToastHelper.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates online", Toast.LENGTH_SHORT, true).show();
                                                                                }
                                                                            }

                                                                            if (isVIP2 || isVIP1) {
                                                                                if (isVIP) {
                                                                                    // The same first-visit or returning choice as for
                                                                                    // VIPPaidUsers, using the one shared
                                                                                    // SharedPreferences flag.
                                                                                    if (SaveSharedPreference.getPrefComingBack(getActivity())) {

                                                                                        // User is a VIP2 yet Coming back
                                                                                        if (isVIP) {
                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                    .whereEqualTo("gender", genderP)
                                                                                                    .whereEqualTo("status", "active")
                                                                                                    .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                    .limit(8);
                                                                                        }

                                                                                    } else {
                                                                                        // User is a VIP yet Coming New
                                                                                        SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                .whereEqualTo("gender", genderP)
                                                                                                .whereEqualTo("status", "active")
                                                                                                .limit(8);
                                                                                    }
                                                                                }
                                                                            }

// Attach a new listener to listen to the query document changes

                                                                            firstRegistration = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                                    // Same event handling as the other first-page
                                                                                    // listeners.
                                                                                    progressHud.dismiss();
                                                                                    if (queryDocumentSnapshots != null) {
                                                                                        if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {
                                                                                            lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
                                                                                            countedDates = queryDocumentSnapshots.size();
                                                                                        }
                                                                                        for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                DateModel datesPost = doc.getDocument().toObject(DateModel.class);
                                                                                                if (isFirstPageFirstLoad) {
                                                                                                    abanonyaUser.add(datesPost);
                                                                                                } else
                                                                                                    abanonyaUser.add(0, datesPost);
                                                                                                abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                progressHud.dismiss();

                                                                                            }
                                                                                        }

                                                                                    }
                                                                                    isFirstPageFirstLoad = false;
                                                                                }
                                                                            });
                                                                        }

                                                                    } else {

                                                                        // With no subscription document the user is not VIP.
                                                                        // The unordered first page is loaded and the user is
                                                                        // prompted to subscribe.
                                                                        isVIP = false;
                                                                        // User is not VIP at all
                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                .whereEqualTo("gender", genderP)
                                                                                .whereEqualTo("status", "active")
                                                                                .limit(8);

                                                                        ToastHelper.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates added", Toast.LENGTH_SHORT, true).show();

// Attach a new listener to listen to the query document changes

                                                                        firstRegistration = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                            @Override
                                                                            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                                // Same event handling as the other first-page
                                                                                // listeners.
                                                                                progressHud.dismiss();
                                                                                if (queryDocumentSnapshots != null) {
                                                                                    if (isFirstPageFirstLoad && !queryDocumentSnapshots.isEmpty()) {
                                                                                        lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
                                                                                        countedDates = queryDocumentSnapshots.size();
                                                                                    }
                                                                                    for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                            DateModel datesPost = doc.getDocument().toObject(DateModel.class);
                                                                                            if (isFirstPageFirstLoad) {
                                                                                                abanonyaUser.add(datesPost);
                                                                                            } else
                                                                                                abanonyaUser.add(0, datesPost);
                                                                                            abanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                            progressHud.dismiss();

                                                                                        }
                                                                                    }

                                                                                }
                                                                                isFirstPageFirstLoad = false;
                                                                            }
                                                                        });

                                                                    }

                                                                } else {
                                                                    // The subscription read failed, so the error is
                                                                    // shown and no first-page query is attached on this
                                                                    // path.
                                                                    String error = task.getException().getMessage();
                                                                    ToastHelper.error(container.getContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                }
                                                            }
                                                        });
                                                    }

                                                } else {
                                                    // The VIPPaidUsers read failed, so the error is
                                                    // shown and the subscription check is not attempted.
                                                    String error = task.getException().getMessage();
                                                    ToastHelper.error(container.getContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                }
                                            }
                                        });
                                    }
                            }
                        }
                    } else {
                        // The own-profile read failed, so no listener will ever close the HUD, and
                        // it is dismissed here.
                        String error = task.getException().getMessage();
                        ToastHelper.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                        progressHud.dismiss();
                    }
                }
            });

        }

        // Load more dates when the list reaches the bottom
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the grid cannot move further down, which
                // means the last row is on screen.
                Boolean reachedBottom = !(recyclerView.canScrollVertically(1));
                if(reachedBottom) {
                    int total = abanonyaRecyclerAdapter.getItemCount();
                    // Paging needs at least a full page of 8 shown items. For example, 5 profiles
                    // means the result already ended within the first page, so nothing more is
                    // requested.
                    if (total >= 8) {
                        // Non-VIP users stay on the first page and get a prompt instead.
                        // loadMoreDates clears the list, so the count falls below 8 until the new
                        // page arrives.
                        if (isVIP) {
                            loadMoreDates();
                        } else {
                            ToastHelper.normal(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates added", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroyView(){
        // Listeners are removed before the list is cleared, so no late event adds profiles to a
        // list whose view is gone.
        super.onDestroyView();
        removeListeners();
        System.gc();
        // The list is emptied for the next view; onCreateView attaches a fresh adapter and loads
        // the first page again.
        abanonyaUser.clear();
        abanonyaRecyclerAdapter.notifyDataSetChanged();
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads param1 and param2 only when the fragment was created with an arguments Bundle;
        // both are just stored in fields.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Listener for interactions with this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
