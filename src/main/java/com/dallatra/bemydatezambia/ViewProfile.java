/*
 * Displays another user's profile from intent extras and offers chat, call, report and close
 * actions. onCreate wires up the views, uses the signed-in uid to decide whether report or call is
 * shown, and then fills in the name and age, the text sections, a composed location, a phone
 * number with its leading 0 replaced by "+260", and a picture loaded with Glide. That rewritten
 * number in pnumber is state shared by several actions: the call button dials it, the report
 * button forwards it to ReportProfile, and the WhatsApp link is built from it. Calling goes
 * through a Dexter CALL_PHONE permission check before an ACTION_CALL intent is started.
 */
package com.dallatra.bemydatezambia;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URISyntaxException;

import app.resources.ToastHelper;

import session.SessionManager;

import app.connectivity.InternetConnectionHelper;

public class ViewProfile extends AppCompatActivity {

    private TextView name, location, aboutme, seekme, phonenumber, interests;
    private Button close, openchat, openreport, opencall;
    private CircleImageView circleImageView;
    private CardView cardView;
    /**
     * Each of these holds one extra from the launching intent. pnumber is the display and dial
     * form of phonenumber_p, and profile_id_p is forwarded when reporting.
     */
    private String name_p, age_p, seekme_p, aboutme_p, interests_p, gender_p, location_p, district_p, country_p, dob_p,
            phonenumber_p, altnumber_p, email_p, image_url_p, image_thumb_p, pnumber, profile_id_p;
    public Bundle extras = null;
    private SessionManager session;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewprofile);

        InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(ViewProfile.this);
        internetConnectionHelper.showNoConnectionDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // The session manager is created with the application context, not the activity, so it
        // does not hold a reference to this screen.
        session = new SessionManager(getApplicationContext());

        name = (TextView)findViewById(R.id.txtname);
        circleImageView = (CircleImageView)findViewById(R.id.profilepic);
        close = (Button)findViewById(R.id.close);
        location = (TextView)findViewById(R.id.txtlocation);
        aboutme = (TextView)findViewById(R.id.txtaboutu);
        seekme = (TextView)findViewById(R.id.txtseek);

        openchat = (Button)findViewById(R.id.openchat);
        opencall = (Button)findViewById(R.id.opencall);
        openreport = (Button)findViewById(R.id.openreport);

        // When no user is signed in, neither branch runs, and the report, chat and call buttons
        // keep the visibility and text given in the layout.
        if(firebaseAuth.getCurrentUser() != null){

            // Reporting is only offered to this one account
            if(firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("tIjuY2PsLodQqT0CHpq1tm2NAg02"))
            {
                openreport.setVisibility(View.VISIBLE);
                openchat.setText("Chat on WhatsApp");
                opencall.setVisibility(View.GONE);
            }else {
                // For every other account the call button is left as the layout defines it, and
                // only the report button is hidden.
                openreport.setVisibility(View.GONE);
                openchat.setText("Chat");
            }

        }

        phonenumber = (TextView)findViewById(R.id.txtphonenumber);
        interests = (TextView)findViewById(R.id.txtinterests);
        cardView = (CardView)findViewById(R.id.card_view);

        cardView.setBackgroundResource(R.drawable.lovewallpaperx);

        extras = getIntent().getExtras();

        // All profile fields are filled only when extras exist. Without extras, pnumber stays
        // null.
        if(extras !=null)
        {
            profile_id_p = extras.getString("profile_id");
            name_p = extras.getString("name");
            age_p = extras.getString("age");
            // A missing name or age shows as the text "null", for example "null, 25".
            name.setText(name_p+", "+age_p);
            location_p = extras.getString("location");
            seekme_p = extras.getString("seek");
            seekme.setText("Seeking for; \n"+seekme_p);

            aboutme_p = extras.getString("about_u");
            // TextUtils.isEmpty treats both null and "" as empty, so a missing about-me text hides
            // the whole section.
            if(!TextUtils.isEmpty(aboutme_p)) {
                aboutme.setText("About me; \n" + aboutme_p);
            }else {
                aboutme.setVisibility(View.GONE);
            }

            district_p = extras.getString("district");
            country_p = extras.getString("country");

            // The five location checks below cover different combinations of filled fields, so at
            // most one of them sets the text. For example, location empty with district "Lusaka"
            // shows just "Lusaka" even when a country is set. When only location is set, or none
            // of the three, no check matches and the view keeps its layout text.
            if(TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(district_p))
            {
                location.setText(district_p);
            }

            if(TextUtils.isEmpty(district_p) && !TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(country_p))
            {
                location.setText(location_p+", "+country_p);
            }

            if(TextUtils.isEmpty(country_p) && !TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(district_p))
            {
                location.setText(location_p+", "+district_p);
            }

            if(TextUtils.isEmpty(location_p) && TextUtils.isEmpty(district_p) && !TextUtils.isEmpty(country_p))
            {
                location.setText(country_p);
            }

            // All three fields are present, so they are joined in order. For example, "Kabulonga",
            // "Lusaka" and "Zambia" give "Kabulonga, Lusaka, Zambia".
            if(!TextUtils.isEmpty(country_p) && !TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(district_p))
            {
                location.setText(location_p+", "+district_p+", "+country_p);
            }

            phonenumber_p = extras.getString("phonenumber");
            pnumber = phonenumber_p;

            // This dereferences the "phonenumber" extra directly, so that extra must be present
            // whenever extras exist.
            if (pnumber.startsWith("0")) {
                // The regex (0) matches the first "0" in the string, which the startsWith check
                // guarantees is the leading digit. For example, "0971234567" becomes
                // "+260971234567". Numbers that do not start with 0 are kept as they are.
                pnumber = pnumber.replaceFirst("(0)","+260");
            }

            altnumber_p = extras.getString("altphonenumber");
            // A missing alternative number shows as "null" after "or".
            phonenumber.setText(pnumber+" or "+altnumber_p);
            interests_p = extras.getString("interests");

            if(!TextUtils.isEmpty(interests_p)) {
                interests.setText("My Interests are; \n" + interests_p);
            }else {
                interests.setVisibility(View.GONE);
            }

            image_url_p = extras.getString("image_url");
            image_thumb_p = extras.getString("image_thumb");

            // The placeholder is shown until a load finishes, and it also stays when the URL is
            // null or the load fails.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.user);

            // The thumbnail request loads image_thumb_p alongside the full image_url_p and is
            // shown until the full image is ready.
            Glide.with(ViewProfile.this).applyDefaultRequestOptions(options).
                    load(image_url_p).thumbnail(Glide.with(ViewProfile.this).load(image_thumb_p)).into(circleImageView);
        }

        openreport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent reportprofile = new Intent(ViewProfile.this, ReportProfile.class);
                // The keys here must match the ones ReportProfile reads. Prefixing with "" turns a
                // null name or number into the text "null" rather than a null extra.
                reportprofile.putExtra("profile_id_p", getProfileId());
                reportprofile.putExtra("name_p", "" + getUserName());
                reportprofile.putExtra("pnumber_p", "" + getFormattedNumber());
                startActivity(reportprofile);
                // This screen is closed once the report screen is launched, so pressing Back from
                // the report screen does not return here.
                finish();
            }
        });

        openchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startWhatsAppChat();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });


        opencall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Dexter asks for CALL_PHONE only if it is not already granted, and it reports the
                // result to exactly one of the three callbacks below.
                Dexter.withActivity(ViewProfile.this).withPermission(Manifest.permission.CALL_PHONE).withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        // ACTION_CALL dials immediately, without the dialer confirmation step,
                        // which is why the granted permission is required.
                        Intent call = new Intent(Intent.ACTION_CALL);
                        call.setData(Uri.parse("tel:"+getFormattedNumber()));
                        startActivity(call);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                        // A one-off denial shows nothing. Only a permanent denial shows the
                        // snackbar, since the system dialog can no longer be shown then.
                        if (response.isPermanentlyDenied()) {
                            Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG)
                                    .setAction("Allow", null).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // This continues straight to the system permission dialog without showing
                        // any explanation of our own first.
                        token.continuePermissionRequest();
                    }
                }).check();

            }
        });
    }

    public String getProfileId() {
        return profile_id_p;
    }

    public String getUserName() {
        return name_p;
    }

    /**
     * Returns the number after the leading-0 rewrite. It is null when the activity had no extras.
     */
    public String getFormattedNumber() {
        return pnumber;
    }

    /**
     * This turns pnumber into a query fragment for the WhatsApp link. For example, "+260971234567"
     * gives "phone=+260971234567", or the bare number when skipCountryCodePrefix is true. An empty
     * number gives "" in both cases, and pnumber must not be null here.
     */
    public final String buildContactParam(boolean skipCountryCodePrefix) {
        if(pnumber.length() == 0) {
            return "";
        }

        return (skipCountryCodePrefix ? "" : "phone=") + pnumber;
    }

    public final void openWhatsApp() {
        try {
            final Intent intent = new Intent("android.intent.action.MAIN");
            intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            intent.putExtra("jid", buildContactParam(true) + "@s.whatsapp.net");
            intent.putExtra("displayname", "+" + buildContactParam(true));
            startActivity(Intent.parseUri("whatsapp://send/?" + buildContactParam(false), 0));
        } catch (URISyntaxException e) {
            // A URI that cannot be parsed is only logged. The user sees no message in that case.
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            // Thrown by startActivity when no installed app handles the whatsapp scheme. The user
            // is pointed to calling instead.
            ToastHelper.makeAlertToast(ViewProfile.this, "WhatsApp is required to chat directly else you can reach users through calling", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * This is the only caller of openWhatsApp and is reached from the chat button's click
     * listener.
     */
    private void startWhatsAppChat() {
        openWhatsApp();
    }
}
