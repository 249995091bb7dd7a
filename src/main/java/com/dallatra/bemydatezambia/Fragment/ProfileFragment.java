/*
 * Shows the signed-in user's profile. After the view is created, it reads the user's document from
 * the Firestore "Users" collection, keyed by the auth uid. It copies the document's fields into
 * string fields, fills the text views, hides the row and divider of each optional field that is
 * empty, and loads the profile picture with Glide. The update button sends the cached strings to
 * UpdateProfile as intent extras, so it passes whatever the last successful read stored, or nulls
 * if none has finished. The callbacks reach the private fields through static get/set methods that
 * take the fragment as their first argument. The host activity must implement
 * FragmentInteractionListener, or attaching fails.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.UpdateProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import app.connectivity.InternetConnectionHelper;
import session.SessionManager;

public class ProfileFragment extends Fragment {

    /**
     * Bundle keys read in onCreate; their values go into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Host activity, stored in onAttach and cleared in onDetach.
     */
    private FragmentInteractionListener mListener;

    /**
     * These three clients are assigned in onViewCreated and are null before it runs.
     */
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;

    /**
     * Each optional field has a row container (l_*) and a separate divider view (v_*). Both are
     * hidden together when the field is empty.
     */
    private View v_altnumber;
    private View v_email;
    private View v_location;
    private View v_interests;
    private LinearLayout l_altnumber;
    private LinearLayout l_email;
    private LinearLayout l_location;
    private LinearLayout l_interests;
    public Button updateButton;
    public CircleImageView profilePic;
    private String password;
    private TextView txtname;
    private TextView txtdob;
    private TextView txtemail;
    private TextView txtprinumbernumber;
    private TextView txtaltnumber;
    private TextView txtdistrict;
    private TextView txtlocation;
    private TextView txtinterests;
    private TextView edtcode;
    private Uri mainimageUri = null;
    /**
     * Uid of the current auth user, used as the document id in the "Users" collection.
     */
    private String user_id;
    private SessionManager session;
    /**
     * Taken from the container in onCreateView. Dialogs, toasts, Glide and the update intent all
     * use it.
     */
    public Context context;
    private String check;
    /**
     * Cached copies of the document's fields. They stay null until a successful read of an
     * existing document sets them, and later reads overwrite them.
     */
    private String name;
    private String email;
    private String altnumber;
    private String district;
    private String interests;
    private String location;
    private String image;
    private String image_thumb;
    private String dob;
    private String gender;
    private String profile;
    private String mobile;

    /**
     * Each static getter returns the named field of the given fragment. View getters return null
     * before onViewCreated has run.
     */
    public static TextView getTxtaltnumber(ProfileFragment profileFragment) {
        return profileFragment.txtaltnumber;
    }

    public static TextView getTxtdistrict(ProfileFragment profileFragment) {
        return profileFragment.txtdistrict;
    }

    public static TextView getTxtlocation(ProfileFragment profileFragment) {
        return profileFragment.txtlocation;
    }

    public static TextView getTxtinterests(ProfileFragment profileFragment) {
        return profileFragment.txtinterests;
    }

    public static String getImage(ProfileFragment profileFragment) {
        return profileFragment.image;
    }

    /**
     * Each static setter stores the value and returns it unchanged, so a call can also serve as an
     * expression.
     */
    public static String setImage(ProfileFragment profileFragment, String str) {
        profileFragment.image = str;
        return str;
    }

    public static String getImageThumb(ProfileFragment profileFragment) {
        return profileFragment.image_thumb;
    }

    public static String setImageThumb(ProfileFragment profileFragment, String str) {
        profileFragment.image_thumb = str;
        return str;
    }

    public static String getEmail(ProfileFragment profileFragment) {
        return profileFragment.email;
    }

    public static String setEmail(ProfileFragment profileFragment, String str) {
        profileFragment.email = str;
        return str;
    }

    public static LinearLayout getLEmail(ProfileFragment profileFragment) {
        return profileFragment.l_email;
    }

    public static View getVEmail(ProfileFragment profileFragment) {
        return profileFragment.v_email;
    }

    public static String getAltnumber(ProfileFragment profileFragment) {
        return profileFragment.altnumber;
    }

    public static String setAltnumber(ProfileFragment profileFragment, String str) {
        profileFragment.altnumber = str;
        return str;
    }

    public static LinearLayout getLAltnumber(ProfileFragment profileFragment) {
        return profileFragment.l_altnumber;
    }

    public static View getVAltnumber(ProfileFragment profileFragment) {
        return profileFragment.v_altnumber;
    }

    public static String getDistrict(ProfileFragment profileFragment) {
        return profileFragment.district;
    }

    public static String setDistrict(ProfileFragment profileFragment, String str) {
        profileFragment.district = str;
        return str;
    }

    public static String getName(ProfileFragment profileFragment) {
        return profileFragment.name;
    }

    public static String setName(ProfileFragment profileFragment, String str) {
        profileFragment.name = str;
        return str;
    }

    public static String getDob(ProfileFragment profileFragment) {
        return profileFragment.dob;
    }

    public static String getLocation(ProfileFragment profileFragment) {
        return profileFragment.location;
    }

    public static String setLocation(ProfileFragment profileFragment, String str) {
        profileFragment.location = str;
        return str;
    }

    public static String setDob(ProfileFragment profileFragment, String str) {
        profileFragment.dob = str;
        return str;
    }

    public static LinearLayout getLLocation(ProfileFragment profileFragment) {
        return profileFragment.l_location;
    }

    public static View getVLocation(ProfileFragment profileFragment) {
        return profileFragment.v_location;
    }

    public static String getInterests(ProfileFragment profileFragment) {
        return profileFragment.interests;
    }

    public static String setInterests(ProfileFragment profileFragment, String str) {
        profileFragment.interests = str;
        return str;
    }

    public static LinearLayout getLInterests(ProfileFragment profileFragment) {
        return profileFragment.l_interests;
    }

    public static View getVInterests(ProfileFragment profileFragment) {
        return profileFragment.v_interests;
    }

    public static TextView getTxtname(ProfileFragment profileFragment) {
        return profileFragment.txtname;
    }

    public static TextView getTxtdob(ProfileFragment profileFragment) {
        return profileFragment.txtdob;
    }

    public static TextView getTxtemail(ProfileFragment profileFragment) {
        return profileFragment.txtemail;
    }

    public static FirebaseAuth getFirebaseAuth(ProfileFragment profileFragment) {
        return profileFragment.firebaseAuth;
    }

    public static String getGender(ProfileFragment profileFragment) {
        return profileFragment.gender;
    }

    public static TextView getTxtprinumbernumber(ProfileFragment profileFragment) {
        return profileFragment.txtprinumbernumber;
    }

    public static String setGender(ProfileFragment profileFragment, String str) {
        profileFragment.gender = str;
        return str;
    }

    /**
     * Keeps the host as the listener. If the host does not implement FragmentInteractionListener,
     * a RuntimeException stops the attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            this.mListener = (FragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them both params stay null.
        if (getArguments() != null) {
            this.mParam1 = getArguments().getString(ARG_PARAM1);
            this.mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the view itself. The
     * fragment must sit in a container, since its context comes from that container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = container.getContext();
        return inflater.inflate(R.layout.activity_profile, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held by the fragment.
        this.mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the connectivity helper's dialog before the read starts. The read below runs
        // whatever the dialog does.
        InternetConnectionHelper helper = new InternetConnectionHelper(this.context);
        helper.showNoConnectionDialog();
        // Turns on offline persistence, so the Firestore instance can serve reads from its local
        // cache.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build();
        this.firebaseAuth = FirebaseAuth.getInstance();
        this.storageReference = FirebaseStorage.getInstance().getReference();
        this.firebaseFirestore = FirebaseFirestore.getInstance();
        this.firebaseFirestore.setFirestoreSettings(settings);
        this.session = new SessionManager(this.context);
        // getView() here is the view passed to this method, so every lookup searches the inflated
        // activity_profile layout.
        this.l_altnumber = (LinearLayout) getView().findViewById(R.id.laltnumber);
        this.v_altnumber = getView().findViewById(R.id.valtnumber);
        this.l_email = (LinearLayout) getView().findViewById(R.id.lemail);
        this.v_email = getView().findViewById(R.id.vemail);
        this.l_location = (LinearLayout) getView().findViewById(R.id.llocation);
        this.v_location = getView().findViewById(R.id.vlocation);
        this.l_interests = (LinearLayout) getView().findViewById(R.id.linterests);
        this.v_interests = getView().findViewById(R.id.vinterests);
        this.updateButton = (Button) getView().findViewById(R.id.updateprofile);
        this.profilePic = (CircleImageView) getView().findViewById(R.id.profilepic);
        this.txtname = (TextView) getView().findViewById(R.id.name);
        this.txtdob = (TextView) getView().findViewById(R.id.dob);
        this.txtemail = (TextView) getView().findViewById(R.id.email);
        this.txtprinumbernumber = (TextView) getView().findViewById(R.id.primarynumber);
        this.txtaltnumber = (TextView) getView().findViewById(R.id.altnumber);
        this.txtdistrict = (TextView) getView().findViewById(R.id.district);
        this.txtlocation = (TextView) getView().findViewById(R.id.location);
        this.txtinterests = (TextView) getView().findViewById(R.id.interests);
        // The get is asynchronous. Everything below the listener registration runs before the
        // document arrives.
        this.user_id = this.firebaseAuth.getUid();
        this.firebaseFirestore.collection("Users").document(this.user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // The result can arrive after the fragment was removed or its view destroyed.
                // Touching the views or context then would fail, so a late result is dropped.
                if (!ProfileFragment.this.isAdded() || ProfileFragment.this.getView() == null) {
                    return;
                }
                if (task.isSuccessful()) {
                    // A successful read of a missing document changes nothing: the cached fields
                    // stay as they were and the views keep their layout text.
                    if (task.getResult().exists()) {
                        ProfileFragment.setName(ProfileFragment.this, task.getResult().getString("name"));
                        ProfileFragment.setDob(ProfileFragment.this, task.getResult().getString("dob"));
                        ProfileFragment.setGender(ProfileFragment.this, task.getResult().getString("gender"));
                        ProfileFragment.setEmail(ProfileFragment.this, task.getResult().getString("email"));
                        // Visibility 8 is View.GONE, so the row takes no space. TextUtils.isEmpty
                        // treats both a missing field (null) and "" as empty.
                        if (TextUtils.isEmpty(ProfileFragment.getEmail(ProfileFragment.this))) {
                            ProfileFragment.getLEmail(ProfileFragment.this).setVisibility(8);
                            ProfileFragment.getVEmail(ProfileFragment.this).setVisibility(8);
                        }
                        // The document's "phonenumber" field is treated as the alternate number.
                        // The primary number comes from the auth user, not from Firestore.
                        ProfileFragment.setAltnumber(ProfileFragment.this, task.getResult().getString("phonenumber"));
                        if (TextUtils.isEmpty(ProfileFragment.getAltnumber(ProfileFragment.this))) {
                            ProfileFragment.getLAltnumber(ProfileFragment.this).setVisibility(8);
                            ProfileFragment.getVAltnumber(ProfileFragment.this).setVisibility(8);
                        }
                        ProfileFragment.setDistrict(ProfileFragment.this, task.getResult().getString("district"));
                        ProfileFragment.setLocation(ProfileFragment.this, task.getResult().getString("location"));
                        if (TextUtils.isEmpty(ProfileFragment.getLocation(ProfileFragment.this))) {
                            ProfileFragment.getLLocation(ProfileFragment.this).setVisibility(8);
                            ProfileFragment.getVLocation(ProfileFragment.this).setVisibility(8);
                        }
                        ProfileFragment.setInterests(ProfileFragment.this, task.getResult().getString("interests"));
                        if (TextUtils.isEmpty(ProfileFragment.getInterests(ProfileFragment.this))) {
                            ProfileFragment.getLInterests(ProfileFragment.this).setVisibility(8);
                            ProfileFragment.getVInterests(ProfileFragment.this).setVisibility(8);
                        }
                        // Text is set even for hidden rows, so their views still hold the value if
                        // they are shown again.
                        ProfileFragment.getTxtname(ProfileFragment.this).setText(ProfileFragment.getName(ProfileFragment.this));
                        ProfileFragment.getTxtdob(ProfileFragment.this).setText(ProfileFragment.getDob(ProfileFragment.this));
                        ProfileFragment.getTxtemail(ProfileFragment.this).setText(ProfileFragment.getEmail(ProfileFragment.this));
                        // Drops the first four characters of the auth phone number and prefixes
                        // "0". For example, "+12345678901" becomes "0345678901". This needs a
                        // signed-in user whose phone number has at least four characters.
                        ProfileFragment.getTxtprinumbernumber(ProfileFragment.this).setText("0" + ProfileFragment.getFirebaseAuth(ProfileFragment.this).getCurrentUser().getPhoneNumber().substring(4));
                        ProfileFragment.getTxtaltnumber(ProfileFragment.this).setText(ProfileFragment.getAltnumber(ProfileFragment.this));
                        ProfileFragment.getTxtdistrict(ProfileFragment.this).setText(ProfileFragment.getDistrict(ProfileFragment.this));
                        ProfileFragment.getTxtlocation(ProfileFragment.this).setText(ProfileFragment.getLocation(ProfileFragment.this));
                        ProfileFragment.getTxtinterests(ProfileFragment.this).setText(ProfileFragment.getInterests(ProfileFragment.this));
                        ProfileFragment.setImage(ProfileFragment.this, task.getResult().getString("image_url"));
                        ProfileFragment.setImageThumb(ProfileFragment.this, task.getResult().getString("image_thumb"));
                        // Shows the bundled user drawable while the picture loads.
                        RequestOptions placeholderRequest = new RequestOptions();
                        placeholderRequest.placeholder(R.drawable.user);
                        // The thumbnail URL loads as a separate request and is shown until the
                        // full image_url image replaces it. Both loads are bound to the fragment's
                        // context.
                        Glide.with(ProfileFragment.this.context).applyDefaultRequestOptions(placeholderRequest).load(ProfileFragment.getImage(ProfileFragment.this)).thumbnail(Glide.with(ProfileFragment.this.context).load(ProfileFragment.getImageThumb(ProfileFragment.this))).into(ProfileFragment.this.profilePic);
                    }
                } else {
                    // On failure, the exception message is shown in a long toast. The cached
                    // fields and views keep their earlier contents.
                    String errorMessage = task.getException().getMessage();
                    Toast.makeText(ProfileFragment.this.context, "Firestore Retrieve Error: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Registered right away, so the button works before the read finishes. In that case every
        // extra is null.
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keys must match what UpdateProfile reads. Gender and image_url are
                // passed, but the thumbnail URL is not.
                Intent update = new Intent(ProfileFragment.this.context, UpdateProfile.class);
                update.putExtra("name", ProfileFragment.getName(ProfileFragment.this));
                update.putExtra("dob", ProfileFragment.getDob(ProfileFragment.this));
                update.putExtra("gender", ProfileFragment.getGender(ProfileFragment.this));
                update.putExtra("email", ProfileFragment.getEmail(ProfileFragment.this));
                update.putExtra("altnumber", ProfileFragment.getAltnumber(ProfileFragment.this));
                update.putExtra("district", ProfileFragment.getDistrict(ProfileFragment.this));
                update.putExtra("location", ProfileFragment.getLocation(ProfileFragment.this));
                update.putExtra("interests", ProfileFragment.getInterests(ProfileFragment.this));
                // Only the full image URL goes along, under the same key name as the Firestore
                // field.
                update.putExtra("image_url", ProfileFragment.getImage(ProfileFragment.this));
                ProfileFragment.this.startActivity(update);
            }
        });
    }

    /**
     * A marker interface with no methods. The host activity implements it only to pass the check
     * in onAttach.
     */
    public interface FragmentInteractionListener {}
}
