/*
 * Shows the signed-in user's profile, read once from the Firestore "Users" document keyed by their
 * auth uid, and offers two actions on it. onCreate binds the views, starts the asynchronous read,
 * and wires both buttons; the read callback copies document values into the String fields, fills
 * the text views and hides rows whose value is empty. The update button later forwards those same
 * fields as Intent extras to UpdateProfile, so it depends on the read having completed.
 * Deactivation first marks the document's status, then deletes the auth account, and on either
 * outcome of that deletion returns to MainActivity.
 */
package com.dallatra.bemydatezambia.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.UpdateProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import app.connectivity.InternetConnectionHelper;
import app.resources.ToastHelper;

import session.SessionManager;

/**
 * State lives in plain String fields copied out of one snapshot; the private accessors below are
 * the only way the anonymous listeners read views and values.
 */
public class ViewUserProfile extends AppCompatActivity {

    /**
     * Target of the Glide load in the read callback, which shows the thumbnail URL first and then
     * the full image URL.
     */
    public CircleImageView profilePic;

    /**
     * These stay null until the read callback runs, and stay null for any key missing from the
     * document; the update button reads them whenever it is tapped.
     */
    private String name, user_id, altnumber, email, dob, gender, district,
            country, location, seek, color, about_me, interests, profile, mobile, password, txtreg_phonenumber, check, image, image_thumb;

    private Uri mainimageUri = null;

    private TextView edtcode, txtname, txtdob, txtemail, txtprinumbernumber, txtaltnumber,
            txtdistrict, txtlocation, txtcolor, txtseek, txtabout_me, txtinterests, txtcountry;

    /**
     * Each optional field has a row layout and a separator view; the read callback hides both
     * together, so no divider is left behind when a row disappears.
     */
    private LinearLayout l_altnumber, l_email, l_location, l_seek, l_aboutme, l_color, l_interests;
    private View v_altnumber, v_email, v_location, v_seek, v_aboutme, v_color, v_interests;

    private FirebaseAuth firebaseAuth;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    public Button updateButton;
    public Button deactivateButton;

    private SessionManager session;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        InternetConnectionHelper connectionHelper = new InternetConnectionHelper(ViewUserProfile.this);
        connectionHelper.showNoConnectionDialog();

        // Persistence lets the read below be answered from Firestore's local cache when offline;
        // settings have to be applied before this instance runs any query, which is why they are
        // set ahead of the read.
        final FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();

        // Firebase Auth Instance
        firebaseAuth = FirebaseAuth.getInstance();
        // Get Instance of Firebase Storage
        storageReference = FirebaseStorage.getInstance().getReference();

        // Firestore
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.setFirestoreSettings(settings);

        session = new SessionManager(ViewUserProfile.this);

        l_altnumber = findViewById(R.id.laltnumber);
        v_altnumber = findViewById(R.id.valtnumber);

        l_email = findViewById(R.id.lemail);
        v_email = findViewById(R.id.vemail);

        l_location = findViewById(R.id.llocation);
        v_location = findViewById(R.id.vlocation);

        l_seek = findViewById(R.id.lseek);
        v_seek = findViewById(R.id.vseek);

        l_aboutme = findViewById(R.id.laboutme);
        v_aboutme = findViewById(R.id.vaboutme);

        l_color = findViewById(R.id.lcolor);
        v_color = findViewById(R.id.vcolor);

        l_interests = findViewById(R.id.linterests);
        v_interests = findViewById(R.id.vinterests);

        updateButton = findViewById(R.id.updateprofile);

        deactivateButton = findViewById(R.id.deactivateprofile);
        // Hidden as soon as the view is bound; its click listener is still attached further down.
        deactivateButton.setVisibility(View.GONE);

        profilePic = findViewById(R.id.profilepic);
        txtname = findViewById(R.id.name);

        txtdob = findViewById(R.id.dob);

        txtemail = findViewById(R.id.email);

        txtprinumbernumber = findViewById(R.id.primarynumber);
        txtaltnumber = findViewById(R.id.altnumber);

        txtdistrict = findViewById(R.id.district);

        txtlocation = findViewById(R.id.location);

        txtcolor = findViewById(R.id.color);

        txtseek = findViewById(R.id.seek);

        txtabout_me = findViewById(R.id.aboutme);

        txtinterests = findViewById(R.id.interests);

        // Requires a signed-in user, since getCurrentUser() returns null when nobody is signed in;
        // every read and write on this screen targets the document with this uid.
        user_id = firebaseAuth.getCurrentUser().getUid();

        // A one-shot get rather than a snapshot listener, so edits made elsewhere are not shown
        // here until onCreate runs again.
        firebaseFirestore.collection("Users").document(user_id).get()

                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // The callback can arrive after the activity has been destroyed; returning
                        // early avoids touching its views then.
                        if (isDestroyed()) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            // When the document does not exist the fields stay null and the views
                            // keep their layout defaults, with no message shown.
                            if (task.getResult().exists()) {

                                name = task.getResult().getString("name");
                                dob = task.getResult().getString("dob");
                                gender = task.getResult().getString("gender");
                                txtreg_phonenumber = task.getResult().getString("reg_phonenumber");
                                email = task.getResult().getString("email");

                                // TextUtils.isEmpty treats null and "" alike, so a missing key and
                                // an empty value both hide the row.
                                if (TextUtils.isEmpty(getEmail())) {
                                    getEmailLayout().setVisibility(View.GONE);
                                    getEmailSeparator().setVisibility(View.GONE);
                                }

                                altnumber = task.getResult().getString("phonenumber");

                                if (TextUtils.isEmpty(getAltNumber())) {
                                    getAltNumberLayout().setVisibility(View.GONE);
                                    getAltNumberSeparator().setVisibility(View.GONE);
                                }

                                district = task.getResult().getString("district");
                                country = task.getResult().getString("country");

                                // The district text view shows the country, not the district; for
                                // example a null or "" country shows "Zambia", while the district
                                // value is only passed on to the update screen.
                                if (getCountry() != null && !getCountry().isEmpty()) {
                                    getDistrictText().setText(getCountry());
                                } else {
                                    getDistrictText().setText("Zambia");
                                }

                                location = task.getResult().getString("location");

                                if (TextUtils.isEmpty(getLocation())) {
                                    getLocationLayout().setVisibility(View.GONE);
                                    getLocationSeparator().setVisibility(View.GONE);
                                }

                                color = task.getResult().getString("color");

                                if (TextUtils.isEmpty(getColor2())) {
                                    getColorLayout().setVisibility(View.GONE);
                                    getColorSeparator().setVisibility(View.GONE);
                                }

                                seek = task.getResult().getString("seek");

                                if (TextUtils.isEmpty(getSeek())){
                                    getSeekLayout().setVisibility(View.GONE);
                                    getSeekSeparator().setVisibility(View.GONE);
                                }

                                // Stored under the Firestore key "about_u", but forwarded to
                                // UpdateProfile under the extra "about_me".
                                about_me = task.getResult().getString("about_u");

                                if (TextUtils.isEmpty(getAboutMe())) {
                                    getAboutMeLayout().setVisibility(View.GONE);
                                    getAboutMeSeparator().setVisibility(View.GONE);
                                }

                                interests = task.getResult().getString("interests");

                                if (TextUtils.isEmpty(getInterests())){
                                    getInterestsLayout().setVisibility(View.GONE);
                                    getInterestsSeparator().setVisibility(View.GONE);
                                }

                                // Text is set even for rows hidden above; setText with null just
                                // leaves the view empty.
                                getNameText().setText(getName());
                                getDobText().setText(getDob());
                                getEmailText().setText(getEmail());
                                // The primary number comes from "reg_phonenumber", while the
                                // "phonenumber" key fills the alternate number row.
                                getPrimaryNumberText().setText(getRegPhoneNumber());
                                getAltNumberText().setText(getAltNumber());
                                getColorText().setText(getColor2());
                                getSeekText().setText(getSeek());
                                getAboutMeText().setText(getAboutMe());
                                getLocationText().setText(getLocation());
                                getInterestsText().setText(getInterests());

                                // Both URLs are kept in fields; only the full image URL is later
                                // forwarded to the update screen.
                                setImage(task.getResult().getString("image_url"));
                                setImageThumb(task.getResult().getString("image_thumb"));

                                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888,
                                // halving bitmap memory; memory caching is skipped, but
                                // DiskCacheStrategy.ALL keeps both the source and the decoded
                                // image on disk.
                                RequestOptions placeholderRequest = new RequestOptions();
                                placeholderRequest.format(DecodeFormat.PREFER_RGB_565).placeholder(R.drawable.user).skipMemoryCache(true);
                                placeholderRequest.diskCacheStrategy(DiskCacheStrategy.ALL);

                                // Glide.with(activity) ties the request to this activity's
                                // lifecycle; the thumbnail request runs alongside the full one and
                                // is shown until the full image is ready.
                                Glide.with(ViewUserProfile.this).applyDefaultRequestOptions(placeholderRequest).load(getImage()).thumbnail(
                                        Glide.with(ViewUserProfile.this).load(getImageThumb())
                                ).into(profilePic);
                            }

                        } else {

                            // On a failed read every row stays visible with empty text, and the
                            // exception message is shown in a long toast.
                            String error = task.getException().getMessage();
                            Toast.makeText(getApplicationContext(), "Firestore Retrieve Error: " + error, Toast.LENGTH_LONG).show();

                        }
                    }
                });

        // The destructive flow runs only after the user confirms with YES in the dialog built
        // here.
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ViewUserProfile.this);
                alertDialog.setMessage("This will delete all your data and DEACTIVATE your account . Do you want to continue?");

                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // Not cancellable, so the user cannot dismiss the spinner while the status
                        // write is in flight; it is dismissed in the update callback.
                        final KProgressHUD progressHUD = KProgressHUD.create(ViewUserProfile.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Deactivating ... ").setCancellable(false).setAnimationSpeed(1).setDimAmount(0.5f).show();

                        final Map<String, Object> userMap = new HashMap<>();
                        // update() writes only the status field and leaves the other profile
                        // fields as they are; it fails if the document does not exist.
                        userMap.put("status", "deactivated");

                        // Order matters: the status is written first, and the auth account is
                        // deleted only if that write succeeds, so a failed write leaves the
                        // account intact.
                        getFirebaseFirestore().collection("Users").document(getProfileUserId()).update(userMap)

                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        if (task.isSuccessful()) {

                                            // Firebase rejects account deletion unless the user
                                            // signed in recently; in that case the document is
                                            // already marked deactivated while the account
                                            // remains.
                                            FirebaseAuth.getInstance().getCurrentUser().delete()
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // After deletion, finish() removes this screen so
                                                            // Back does not return to a profile whose account is
                                                            // gone.
                                                            if (task.isSuccessful()) {
                                                                Log.d("HELLOS", "User account deleted.");
                                                                ToastHelper.success(ViewUserProfile.this, "Deactivated Succesfully", Toast.LENGTH_SHORT, true).show();
                                                                Intent intent = new Intent(ViewUserProfile.this, MainActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                String error = task.getException().getMessage();

                                                                // On a failed deletion the user is signed out and
                                                                // sent to MainActivity, matching the message that
                                                                // asks them to sign in again first.
                                                                ToastHelper.error(getApplicationContext(), "You must have Signed In Recently to delete your Account; Please Sign In Now and Delete Your Account", Toast.LENGTH_LONG, true).show();
                                                                FirebaseAuth.getInstance().signOut();
                                                                Intent intent = new Intent(ViewUserProfile.this, MainActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        }
                                                    });

                                        } else {

                                            String error = task.getException().getMessage();

                                            // Only the status write failed here, so the account
                                            // and document are unchanged apart from nothing; the
                                            // user stays on this screen.
                                            Toast.makeText(getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();

                                        }

                                        // Runs once the status write finishes, whatever its
                                        // outcome, without waiting for the account deletion, whose
                                        // callback may fire after the spinner is gone.
                                        progressHUD.dismiss();
                                    }

                                });


                    }
                });


                // closes the dialog on "NO"
                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // creates alert
                AlertDialog myAlert = alertDialog.create();
                myAlert.show();
                // Colours are set after show() because AlertDialog.getButton returns null until
                // the dialog has been shown.
                myAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.mygreen));
                myAlert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            }
        });

        // Forwards the fields as they stand at tap time; before the read completes, or after it
        // fails, every extra is null. The "altnumber" extra carries the Firestore "phonenumber"
        // value, and the thumbnail URL is not sent.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ViewUserProfile.this, UpdateProfile.class);

                intent.putExtra("name", getName());
                intent.putExtra("reg_phonenumber", getRegPhoneNumber());
                intent.putExtra("dob", getDob());
                intent.putExtra("gender", getGender());
                intent.putExtra("email", getEmail());
                intent.putExtra("altnumber", getAltNumber());
                intent.putExtra("district", getDistrict());
                intent.putExtra("location", getLocation());
                intent.putExtra("country", getCountry());
                intent.putExtra("seek", getSeek());
                intent.putExtra("color", getColor2());
                intent.putExtra("about_me", getAboutMe());
                intent.putExtra("interests", getInterests());
                intent.putExtra("image_url", getImage());
                startActivity(intent);

            }
        });

    }

    /**
     * Accessors like this one return the field unchanged and do no lookup or conversion.
     */
    private TextView getAboutMeText() {
        return txtabout_me;
    }

    private String getAboutMe() {
        return about_me;
    }

    private TextView getInterestsText() {
        return txtinterests;
    }

    private String getInterests() {
        return interests;
    }

    private LinearLayout getInterestsLayout() {
        return l_interests;
    }

    private View getInterestsSeparator() {
        return v_interests;
    }

    private View getAboutMeSeparator() {
        return v_aboutme;
    }

    private LinearLayout getAboutMeLayout() {
        return l_aboutme;
    }


    private TextView getSeekText() {
        return txtseek;
    }

    private View getSeekSeparator() {
        return v_seek;
    }

    private String getSeek() {
        return seek;
    }

    private String getGender() {
        return gender;
    }

    private LinearLayout getSeekLayout() {
        return l_seek;
    }

    private TextView getColorText() {
        return txtcolor;
    }

    private View getColorSeparator() {
        return v_color;
    }

    private LinearLayout getColorLayout() {
        return l_color;
    }

    /**
     * Named so that it does not clash with Context.getColor(int), which takes a colour resource id
     * and returns an int.
     */
    private String getColor2() {
        return color;
    }

    private TextView getLocationText() {
        return txtlocation;
    }

    private View getLocationSeparator() {
        return v_location;
    }

    private String getLocation() {
        return location;
    }

    private LinearLayout getLocationLayout() {
        return l_location;
    }

    private TextView getDistrictText() {
        return txtdistrict;
    }

    private String getDistrict() {
        return district;
    }

    private String getCountry() {
        return country;
    }

    private TextView getAltNumberText() {
        return txtaltnumber;
    }

    private View getAltNumberSeparator() {
        return v_altnumber;
    }

    private String getAltNumber() {
        return altnumber;
    }

    private LinearLayout getAltNumberLayout() {
        return l_altnumber;
    }

    private TextView getPrimaryNumberText() {
        return txtprinumbernumber;
    }

    private TextView getEmailText() {
        return txtemail;
    }

    private View getEmailSeparator() {
        return v_email;
    }

    private LinearLayout getEmailLayout() {
        return l_email;
    }

    private String getEmail() {
        return email;
    }

    private TextView getDobText() {
        return txtdob;
    }

    private String getDob() {
        return this.dob;
    }

    private String getRegPhoneNumber() {
        return txtreg_phonenumber;
    }

    private TextView getNameText() {
        return this.txtname;
    }

    private String getName() {
        return name;
    }

    private String getImageThumb() {
        return image_thumb;
    }

    /**
     * Assigns the field and returns the assigned value; the read callback ignores that return
     * value.
     */
    private String setImageThumb(String image_thumb) {
        return this.image_thumb = image_thumb;
    }

    private String getImage() {
        return image;
    }

    /**
     * Same pattern as setImageThumb: it stores the full image URL that both Glide and the update
     * button read.
     */
    private String setImage(String image) {
        return this.image = image;
    }

    /**
     * The uid captured in onCreate, so deactivation writes to the same document that was read.
     */
    private String getProfileUserId() {
        return user_id;
    }

    private FirebaseFirestore getFirebaseFirestore() {
        return firebaseFirestore;
    }

    /**
     * System.gc() is only a hint to the runtime; collection may or may not happen before the log
     * line.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        System.gc();
        Log.d("GABAGE COLLECTED", "GABAGE");
    }
}
