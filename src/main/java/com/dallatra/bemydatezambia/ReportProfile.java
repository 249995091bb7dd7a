/*
 * Shows a fixed list of report reasons for a profile passed in through intent extras and, when one
 * is tapped, marks that profile's Firestore user document as reported. onCreate reads the profile
 * id, name and number from the extras, fills the header and the list, and installs one click
 * listener that matches the tapped label by its text. Each matching branch writes a status, the
 * reporter's uid and a reason to Users/{profile id}, but only while a user is signed in. A
 * successful write schedules a full process restart into MainActivity after 3000 ms, while a
 * failed one only shows the Firestore error and leaves this screen open. The small getters at the
 * end let the anonymous listeners reach the list, the auth and Firestore instances, and the
 * profile id.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.dallatra.bemydatezambia.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources.ToastHelper;

import app.connectivity.InternetConnectionHelper;

/**
 * Single-screen activity, and all of its state is filled in onCreate. Nothing here is saved to or
 * restored from savedInstanceState, so a recreated activity reads the launching intent's extras
 * again.
 */
public class ReportProfile extends AppCompatActivity {

    /**
     * Holds the launching intent's extras, or null when the activity was started with none. In
     * that case the three profile fields below stay null.
     */
    public Bundle extras = null;
    /**
     * Set from the extras "profile_id_p", "name_p" and "pnumber_p", the keys ViewProfile uses when
     * it starts this screen. profile_id_p names the Firestore document that gets updated.
     */
    private String profile_id_p, name_p, pnumber_p;
    /**
     * The labels shown in the list, in display order. The click handler compares these exact
     * texts, ignoring case, so renaming an entry here without changing the matching if leaves that
     * row doing nothing.
     */
    public List<String> reasons;
    /**
     * Built with the platform's simple_list_item_1 row layout, which shows each string's
     * toString() in a single text view.
     */
    public ArrayAdapter<String> reasonAdapter;
    private TextView nametxt, reasontxt;

    /**
     * Returned by getListView(), and the click handler reads the tapped item back through it.
     */
    private ListView lv;

    /**
     * Both are the default shared Firebase instances, fetched once in onCreate and read through
     * the getters below.
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportprofile);

        // The helper is given this activity as its context, and its dialog is requested before any
        // Firebase work starts.
        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(ReportProfile.this);
        internetConnectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        reasontxt = (TextView)findViewById(R.id.txtreason);
        lv = (ListView)findViewById(R.id.settingslv);

        // The extras are read once per onCreate call.
        extras = getIntent().getExtras();

        // Without extras the header keeps its layout text and the profile id stays null, and
        // getProfileId() then passes that null to document().
        if(extras != null)
        {
            profile_id_p = extras.getString("profile_id_p");
            name_p = extras.getString("name_p");
            pnumber_p = extras.getString("pnumber_p");
            // A missing extra is concatenated as the text "null". For example, name "Ann" with
            // number "+260970000000" gives "Select a reason to report Ann of (+260970000000)".
            reasontxt.setText("Select a reason to report "+name_p+" of ("+pnumber_p+")");
        }

        reasons = new ArrayList<>();

        reasons.add("Fake Profile/spam");
        reasons.add("User is underage");
        reasons.add("User has no profile photo");
        reasons.add("User is RUDE");
        reasons.add("User sends sexual content");
        reasons.add("User asked for money");
        reasons.add("User has hate speech");
        reasons.add("User threatens me");

        // The adapter wraps the reasons list itself, so any change made to that list later would
        // also need notifyDataSetChanged() before the rows update.
        reasonAdapter = new ArrayAdapter<>(ReportProfile.this,
                android.R.layout.simple_list_item_1, reasons);

        lv.setAdapter(reasonAdapter);

        // One listener serves every row. It turns the row position into its label, and at most one
        // of the eight equalsIgnoreCase checks below can match, because the labels are all
        // different.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, final View v,
                                    int position, long id) {
                // This looks up the same item through the list's adapter as the adapter parameter
                // would. Position 3, for example, gives "User is RUDE".
                String selectedItem = getListView().getItemAtPosition(position).toString();

                // In each branch below, the stored reported_reason is its own literal rather than
                // selectedItem. Here it is written as "Fake Profile/Spam" with a capital S, unlike
                // the list label.
                if(selectedItem.equalsIgnoreCase("Fake Profile/spam")) {
                    // The toast is shown right away, before the Firestore update is sent. So it
                    // appears even when no user is signed in and no write follows, or when the
                    // write later fails.
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    // The report is only written for a signed-in user, because the reporter's uid
                    // comes from the current user.
                    if (getFirebaseAuth().getCurrentUser() != null) {

                        // These three fields are merged into the existing document by update().
                        // Any other fields on that user stay unchanged, and update() fails if
                        // Users/{profile id} does not exist.
                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        // Concatenating with "" turns the uid into a String value for the map.
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "Fake Profile/Spam");

                        // The path is the Users collection and the document id taken from the
                        // "profile_id_p" extra. The write runs asynchronously, and its result
                        // arrives later in onComplete.
                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // Only a successful update leads to the app restart. Otherwise the
                                // user stays on this screen and can pick again.
                                if (task.isSuccessful()) {
                                    // A Handler built with no looper argument uses the current
                                    // thread's looper, here the main thread that delivers the
                                    // completion callback. The Runnable runs 3000 ms later.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            // ProcessPhoenix restarts the whole app process and
                                            // launches the given MainActivity intent in the new
                                            // process. All in-memory state of the current process
                                            // is dropped.
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    // For a failed task, getException() supplies the message shown
                                    // to the user. Nothing is retried.
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // Same flow as the first branch. The stored reason is "User is underage",
                // identical to the list label.
                if(selectedItem.equalsIgnoreCase("User is underage")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User is underage");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // Same flow. The stored reason matches the label "User has no profile photo".
                if(selectedItem.equalsIgnoreCase("User has no profile photo")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User has no profile photo");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // Same flow. The stored reason keeps the label's upper-case "RUDE".
                if(selectedItem.equalsIgnoreCase("User is RUDE")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User is RUDE");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // Same flow. The stored reason is "User sends sexual content".
                if(selectedItem.equalsIgnoreCase("User sends sexual content")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User sends sexual content");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // Same flow. The stored reason is "User asked for money".
                if(selectedItem.equalsIgnoreCase("User asked for money")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User asked for money");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // Same flow. The stored reason is "User has hate speech".
                if(selectedItem.equalsIgnoreCase("User has hate speech")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User has hate speech");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

                // The label matched here is "User threatens me", but the text stored below is
                // "User threatened me". Code reading reported_reason sees the stored form.
                if(selectedItem.equalsIgnoreCase("User threatens me")) {
                    ToastHelper.makeToast(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();

                    if (getFirebaseAuth().getCurrentUser() != null) {

                        Map<String, Object> reportmap = new HashMap<>();
                        reportmap.put("status", "reported");
                        reportmap.put("reported_by", "" + getFirebaseAuth().getCurrentUser().getUid());
                        reportmap.put("reported_reason", "User threatened me");

                        getFirebaseFirestore().collection("Users").document(getProfileId()).update(reportmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this, intent);
                                        }
                                    }, 3000);

                                } else {
                                    String errorMessage = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Returns the list view assigned in onCreate. It is null if called before setContentView and
     * findViewById have run.
     */
    public ListView getListView() {
        return lv;
    }

    /**
     * Returns the FirebaseAuth instance set in onCreate, which the click branches use to check for
     * and identify the reporter.
     */
    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    /**
     * Returns the "profile_id_p" extra, or null when it was not passed. It is used as the
     * Firestore document id for every report.
     */
    public String getProfileId() {
        return profile_id_p;
    }

    /**
     * Returns the Firestore instance set in onCreate, which every report branch writes through.
     */
    public FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }
}
