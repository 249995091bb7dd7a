/*
 * Shows a payment menu in which each button opens a separate payment activity, while two Firestore
 * documents under "support" fill in the support address, a Google card switch and a
 * registered-dates count after the screen is built. onCreate reads the flutterwave_enabled extra,
 * binds the views, starts both asynchronous reads and registers the click handlers. The handlers
 * read the shared fields only when clicked, so what they do depends on whether the reads have
 * finished by then. The count callback reaches the text view through getDatesView, and no handler
 * finishes this menu, so it stays on the back stack under every payment screen.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import mail.MailComposer;

import java.text.DecimalFormat;

import app.resources.ToastHelper;

public class WelcomeActivity extends AppCompatActivity {
    private Button mtn_button;
    private Button airtel_button;
    private TextView tvDates;
    private Button paypal_button;
    private Button mpesa_button;
    private Button gh_button;
    private Button contactus_button;
    private Button close_button;
    private Button visa_button;
    /**
     * Filled by the support/email read and stays null until that read succeeds on an existing
     * document, which the contact handler checks before composing mail.
     */
    public String supportEmail;
    public Bundle extras;
    /**
     * Compared case-insensitively with "true" by the Visa handler; null or any other text refuses
     * the Google card flow.
     */
    public String gcardStatus;
    /**
     * Raw flutterwave_enabled extra, null when the intent has no extras or no such key, which
     * sends the Airtel button to the non-card screen.
     */
    public String flutterwaveEnabled;
    public Boolean enabledFlag=false;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Thousands-grouped text of the all_available_new field, set only inside the count callback.
     */
    public String availableCount;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        // Keeps the soft keyboard closed when the menu opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        extras = getIntent().getExtras();
        if (extras != null) {
            // The cast expects the extra to have been stored as a String; any other type throws
            // ClassCastException here.
            flutterwaveEnabled = (String) extras.get("flutterwave_enabled");

        }

        mtn_button = (Button) findViewById(R.id.mtn_button);
        airtel_button = (Button) findViewById(R.id.airtel_button);
        tvDates=(TextView) findViewById(R.id.textViewDatesNumber);
        visa_button = (Button) findViewById(R.id.visa_button);

        paypal_button = (Button) findViewById(R.id.paypal_button);
        mpesa_button = (Button) findViewById(R.id.mpesa_button);
        gh_button = (Button) findViewById(R.id.gh_button);
        contactus_button = (Button) findViewById(R.id.contact_button);
        close_button = (Button) findViewById(R.id.close_button);

        firebaseFirestore = FirebaseFirestore.getInstance();

        firebaseAuth = FirebaseAuth.getInstance();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // With no signed-in user the M-Pesa visibility from the layout is kept.
        if(firebaseAuth.getCurrentUser()!=null)
        {

            // the M-Pesa option is hidden for this one account
            if(firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("tIjuY2PsLodQqT0CHpq1tm2NAg02"))
            {
                mpesa_button.setVisibility(View.GONE);
            }
            else
            {
                mpesa_button.setVisibility(View.VISIBLE);
            }
        }

        firebaseFirestore.collection("support").document("email")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete( final @NonNull Task<DocumentSnapshot> task) {
                        // A failed read or a missing document leaves supportEmail and gcardStatus
                        // as they were, so clicks keep their null-based behaviour.
                        if (task.isSuccessful()) {

                            DocumentSnapshot doc = task.getResult();
                            if (doc.exists()) {
                                // getData() is non-null here because exists() returned true;
                                // String.valueOf turns any field value into text.
                                supportEmail = String.valueOf(doc.getData().get("email"));
                                gcardStatus=String.valueOf(doc.getData().get("gcard_status"));
                            }
                        }
                    }
                });

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing returns to whichever activity started this one.
                finish();

            }

        });
        contactus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicks before the email read completes do nothing.
                if(supportEmail!=null)
                    MailComposer
                            .from(WelcomeActivity.this)
                            .to(supportEmail)
                            .subject("BeMyDate App Response")
                            .body("")
                            .start();

            }

        });

        firebaseFirestore.collection("support").document("available")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete( final @NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                            DocumentSnapshot doc = task.getResult();
                            if (doc.exists()) {
                                // The pattern groups digits by three with no fraction part, so a
                                // stored 1234567 becomes "1,234,567" when the default locale uses
                                // commas.
                                DecimalFormat f = new DecimalFormat("###,###,###,###,###");

                                // format(Object) accepts only a Number, so a field of another type
                                // makes it throw.
                                availableCount = f .format(doc.getData().get("all_available_new"));
                                // Task listeners added without an executor run on the main thread,
                                // so the view is updated directly; it is made visible only after
                                // the text holds the count.
                                getDatesView(WelcomeActivity.this).setText("Number of Registered Dates with there WhatsApp Numbers: "+availableCount);
                                getDatesView(WelcomeActivity.this).setVisibility(View.VISIBLE);

                            }
                        }
                    }
                });

        visa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The status is read at click time, so a click before the email document arrives
                // shows the toast.
                if("true".equalsIgnoreCase(gcardStatus)) {

                        Intent intentGpay2 = new Intent(WelcomeActivity.this, tap2paypdtnActivityGoogleCard1.class);

                        startActivity(intentGpay2);
                }
                else
                {
                    ToastHelper.makeText(getApplicationContext(),"Gpay not available",Toast.LENGTH_LONG).show();

                }
            }
        });


        paypal_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        mtn_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This menu stays underneath, so going back from the payment screen lands here
                // again.
                Intent intentmtn = new Intent(WelcomeActivity.this, tap2paypdtnActivity.class);

                startActivity(intentmtn);


            }
        });


        mpesa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intentzm = new Intent(WelcomeActivity.this, tap2paypdtnActivityZmNew3.class);

                startActivity(intentzm);

            }
        });



        gh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });



        airtel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // only a case-insensitive "true" takes the tap2paypdtnActivityKeCard1 flow; any other value
                // opens tap2paypdtnActivityAirtel
                if("true".equalsIgnoreCase(flutterwaveEnabled)) {
                    // Both branches reuse the same local name; only the target class differs.
                    Intent intentAirtel = new Intent(WelcomeActivity.this, tap2paypdtnActivityKeCard1.class);
                    startActivity(intentAirtel);
                }
                else
                {
                    Intent intentAirtel = new Intent(WelcomeActivity.this, tap2paypdtnActivityAirtel.class);

                    startActivity(intentAirtel);

                }

            }
        });
    }

    /**
     * Returns the dates text view of the given instance; the count callback uses it to set the
     * text and visibility.
     */
    public static TextView getDatesView(WelcomeActivity registrationActivity) {
        // the view showing the number of registered dates
        return registrationActivity.tvDates;
    }


}
