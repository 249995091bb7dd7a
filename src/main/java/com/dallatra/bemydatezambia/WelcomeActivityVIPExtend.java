/*
 * Payment menu for the VIP extend flow, built like the other welcome screens but with buttons that
 * open the tap2paypdtnActivityVIPExtend screens. onCreate reads flutterwave_enabled, binds the
 * views, hides M-Pesa for one account UID and starts the support/email read whose results the
 * Contact and Visa handlers use at click time. Only the Visa handler finishes after launching;
 * MTN, Airtel and M-Pesa leave this menu on the back stack, so the user can return and pick
 * another method.
 */
package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import mail.MailComposer;

import app.resources.ToastHelper;

public class WelcomeActivityVIPExtend extends AppCompatActivity {
    private Button mtn_button;
    private Button airtel_button;

    private Button paypal_button;
    private Button mpesa_button;
    private Button gh_button;
    private Button contactus_button;
    private Button close_button;
    private Button visa_button;
    /**
     * Null until the support/email read succeeds on an existing document; the contact handler
     * checks for this.
     */
    public String supportEmail;
    public Bundle extras;
    /**
     * Only a case-insensitive "true" opens the Google card screen; null or other text shows the
     * toast.
     */
    public String gcardStatus;
    /**
     * Null when the intent has no extras or lacks the key, sending the Airtel button to
     * tap2paypdtnActivityVIPExtendAirtel.
     */
    public String flutterwaveEnabled;
    public Boolean enabledFlag=false;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity_vip_extend);
        // Keeps the soft keyboard closed on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        extras = getIntent().getExtras();
        if (extras != null) {
            // The cast requires the extra to be a String; another type throws ClassCastException.
            flutterwaveEnabled = (String) extras.get("flutterwave_enabled");

        }

        mtn_button = (Button) findViewById(R.id.mtn_button);
        airtel_button = (Button) findViewById(R.id.airtel_button);

        visa_button = (Button) findViewById(R.id.visa_button);

        mpesa_button = (Button) findViewById(R.id.mpesa_button);
        paypal_button = (Button) findViewById(R.id.paypal_button);
        gh_button = (Button) findViewById(R.id.gh_button);
        contactus_button = (Button) findViewById(R.id.contact_button);
        close_button = (Button) findViewById(R.id.close_button);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Without a signed-in user the M-Pesa visibility from the layout is left unchanged.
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
                    public void onComplete(final @NonNull Task<DocumentSnapshot> task) {
                        // A failed read or missing document leaves both fields as they were.
                        if (task.isSuccessful()) {

                            DocumentSnapshot doc = task.getResult();
                            if (doc.exists()) {
                                // getData() is non-null here because exists() returned true;
                                // String.valueOf turns the field values into text.
                                supportEmail = String.valueOf(doc.getData().get("email"));
                                gcardStatus=String.valueOf(doc.getData().get("gcard_status"));
                            }
                        }
                    }
                });

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Returns to whichever activity started this menu.
                finish();

            }

        });
        contactus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicks made before the email read completes do nothing.
                if(supportEmail!=null)
                    MailComposer
                            .from(WelcomeActivityVIPExtend.this)
                            .to(supportEmail)
                            .subject("BeMyDate App Response")
                            .body("")
                            .start();

            }

        });

        visa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read when clicked, so a click before the email document arrives shows the toast.
                if("true".equalsIgnoreCase(gcardStatus)) {

                    Intent intentGpay2 = new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendGoogleCard1.class);

                    startActivity(intentGpay2);
                    // The only launcher here that closes the menu, so back from the Google card
                    // screen skips it.
                    finish();
                }
                else
                {
                    ToastHelper.makeText(getApplicationContext(),"Gpay not available",Toast.LENGTH_LONG).show();

                }
            }
        });


        mtn_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intentmtn = new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtend.class);

                // No finish() follows, so back from the MTN screen returns to this menu.
                startActivity(intentmtn);


            }
        });


        paypal_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        airtel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // only a case-insensitive "true" selects tap2paypdtnActivityVIPExtendKeCard1; any other value
                // opens tap2paypdtnActivityVIPExtendAirtel
                if("true".equalsIgnoreCase(flutterwaveEnabled)) {
                    Intent intentAirtel = new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendKeCard1.class);
                    startActivity(intentAirtel);
                }
                else
                {
                    Intent intentAirtel = new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendAirtel.class);

                    // Neither Airtel branch finishes, so the menu remains under both targets.
                    startActivity(intentAirtel);
                }

            }
        });

        mpesa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intentzm = new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendZmNew3.class);

                // The menu stays open beneath the M-Pesa screen.
                startActivity(intentzm);

            }
        });

        gh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

}
