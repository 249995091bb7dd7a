/*
 * Shows a list of dating profiles as cards, and lets the signed-in user like a profile or open its
 * full page. onCreateViewHolder captures the context and Firebase handles that binding, the dialog
 * and image loading all use afterwards. Each bind fills the card's text and image, fetches the
 * current user's own profile into shared adapter fields, and attaches two Firestore listeners that
 * keep the like count and the like icon live. A like tap copies those shared fields into a
 * document under the liked profile. Opening a profile is gated by isVip: non-VIP users get an
 * upgrade dialog instead.
 */
package app.profiles;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.ViewProfile;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.DateModel;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

    /**
     * Backing list read by position in bind and in click handlers; getItemCount reports its size.
     */
    public  List<DateModel> items;
    /**
     * Set from the parent in onCreateViewHolder, so binding, image loading and showVipDialog only
     * work after at least one holder has been created.
     */
    public Context context;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    private Boolean isLiked;
    /**
     * The signed-in user's own profile, overwritten by the fetch in every bind and read by the
     * like writer; until a fetch completes these are null and would be written as null. country is
     * instead set by the profile-opening click handlers.
     */
    private String phoneNumber, altNumber, district, location, seek, aboutMe, interests, dob, age, gender, email, country, color, name, image, imageThumb, check, password, mobile, profile;
    /**
     * Unboxed with !isVip on every profile tap, so it must not be null.
     */
    public  Boolean isVip;


    public ProfileAdapter(List<DateModel> items, Boolean isVip) {

        this.items = items;
        this.isVip = isVip;
    }

    @Override
    @NonNull
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hook_list_layout_advanced, parent, false);
        context = parent.getContext();
        // Obtained here rather than in the constructor, so onBindViewHolder depends on
        // onCreateViewHolder having run first, which RecyclerView guarantees.
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        // A LOW category shrinks Glide's memory cache and bitmap pool below their default size,
        // for every Glide request in this context, not just this list.
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);

        return new ProfileViewHolder(view);
    }




    @Override
    public void onViewRecycled(@NonNull ProfileViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);
        // Asks the runtime for a garbage collection each time a row is recycled.
        System.gc();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ProfileViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Detached rows stop receiving like-count and like-state snapshots; bind registers them
        // again if the row comes back.
        holder.removeListeners();
    }
    @Override
    public void onBindViewHolder(@NonNull final ProfileViewHolder holder,final int position) {

        // A holder flagged non-recyclable is not reused for other positions while the flag stays
        // false, so RecyclerView inflates new rows instead.
        holder.setIsRecyclable(false);

        final String user_id = items.get(position).getUser_id();
        // Requires a signed-in user; getCurrentUser() returning null would throw here.
        final String currentUid = firebaseAuth.getCurrentUser().getUid();

        holder.setName(items.get(position).getName(), items.get(position).getAge());
        holder.setPhoneNumber(items.get(position).getReg_phonenumber());
        holder.setSeek(items.get(position).getSeek());
        holder.setInterestsText(items.get(position).getInterests());
        holder.setAboutU(items.get(position).getAbout_u());
        items.get(position).getDistrict();
        String countryName = items.get(position).getCountry();

        // Profiles without a country fall back to "Zambia"
        if (countryName == null || countryName.isEmpty()) {
            countryName = "Zambia";
        }
        // The country, not the district, goes into the location text view, so a profile with no
        // country shows the fallback name.
        holder.setDistrictText(countryName);
        holder.setLastLogin(items.get(position).getLast_login());
        holder.loadImage(items.get(position).getImage_url(),items.get(position).getImage_thumb());
        // getTimestamp() must be non-null for every item, or binding throws.
        long milliseconds = items.get(position).getTimestamp().getTime();
        String dateString = DateFormat.format("dd/MM/yyyy", new Date(milliseconds)).toString();

        // Asynchronous: the current user's fields below become available only when this completes,
        // and each bind repeats the fetch and overwrites the same shared fields.
        firebaseFirestore.collection("Users").document(currentUid)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                           if (task.getResult().exists()) {
                                name = task.getResult().getString("name");
                                dob = task.getResult().getString("dob");
                                age = task.getResult().getString("age");
                                gender = task.getResult().getString("gender");
                                email = task.getResult().getString("email");
                                phoneNumber = task.getResult().getString("reg_phonenumber");
                                altNumber = task.getResult().getString("phonenumber");
                                district = task.getResult().getString("district");
                                location = task.getResult().getString("location");
                                color = task.getResult().getString("color");
                                seek = task.getResult().getString("seek");
                                aboutMe= task.getResult().getString("about_u");
                                interests= task.getResult().getString("interests");
                                image = task.getResult().getString("image_url");
                                imageThumb = task.getResult().getString("image_thumb");

                            }
                        } else {
                            String errorMessage = task.getException().getMessage();
                        }
                    }
                });

        // Both the button and the avatar run the same flow: read the item at the position captured
        // when the row was bound, then either show the upgrade dialog or open the profile page.
        holder.getViewMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DateModel item = items.get(position);
                String profile_id = item.getUser_id();
                String name = item.getName();
                String age = item.getAge();
                String location = item.getLocation();
                String district = item.getDistrict();
                // Stored in the adapter field and normalised to an empty string, unlike the card
                // text, which falls back to a country name.
                country = item.getCountry();

                Log.e("COUNTRY", country+"");
                if (country == null || country.isEmpty()){
                    country = "";
                }

                String seek = item.getSeek();
                String about_u = item.getAbout_u();
                String phonenumber = item.getPhonenumber();
                String reg_phonenumber = item.getReg_phonenumber();
                String interests = item.getInterests();
                String image_url= item.getImage_url();
                String image_thumb= item.getImage_thumb();

                if (!isVip) {

                    showVipDialog();

                } else {
                    Intent profileIntent = new Intent(context, ViewProfile.class);
                    profileIntent.putExtra("profile_id", profile_id);
                    profileIntent.putExtra("name", name);
                    profileIntent.putExtra("age", age);
                    profileIntent.putExtra("location", location);
                    profileIntent.putExtra("district", district);
                    profileIntent.putExtra("country", country);
                    profileIntent.putExtra("about_u", about_u);
                    profileIntent.putExtra("seek", seek);
                    // The extra keys are crossed: "phonenumber" carries the registered number and
                    // "altphonenumber" carries the item's phonenumber field.
                    profileIntent.putExtra("phonenumber", reg_phonenumber);
                    profileIntent.putExtra("altphonenumber", phonenumber);
                    profileIntent.putExtra("interests", interests);
                    profileIntent.putExtra("image_thumb", image_thumb);
                    profileIntent.putExtra("image_url", image_url);

                    context.startActivity(profileIntent);

                }
            }
        });
        // getHookImageView() is only non-null because loadImage above already looked the view up.
        holder.getHookImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DateModel item = items.get(position);
                String profile_id = item.getUser_id();
                String name = item.getName();
                String age = item.getAge();
                String location = item.getLocation();
                String district = item.getDistrict();
                country = item.getCountry();

                Log.e("COUNTRY", country+"");
                if (country == null || country.isEmpty()){
                    country = "";
                }

                String seek = item.getSeek();
                String about_u = item.getAbout_u();
                String phonenumber = item.getPhonenumber();
                String reg_phonenumber = item.getReg_phonenumber();
                String interests = item.getInterests();
                String image_url= item.getImage_url();
                String image_thumb= item.getImage_thumb();


                if (!isVip) {

                    showVipDialog();

                } else {
                    Intent profileIntent = new Intent(context, ViewProfile.class);
                    profileIntent.putExtra("profile_id", profile_id);
                    profileIntent.putExtra("name", name);
                    profileIntent.putExtra("age", age);
                    profileIntent.putExtra("location", location);
                    profileIntent.putExtra("district", district);
                    profileIntent.putExtra("country", country);
                    profileIntent.putExtra("about_u", about_u);
                    profileIntent.putExtra("seek", seek);
                    profileIntent.putExtra("phonenumber", reg_phonenumber);
                    profileIntent.putExtra("altphonenumber", phonenumber);
                    profileIntent.putExtra("interests", interests);
                    profileIntent.putExtra("image_thumb", image_thumb);
                    profileIntent.putExtra("image_url", image_url);

                    context.startActivity(profileIntent);

                }
            }
        });

        // Clears any registrations this holder still has before new ones are attached, so a rebind
        // never leaves two listeners updating the same row.
        holder.removeListeners();
    //Get Like Count
        holder.likeCountRegistration = firebaseFirestore.collection("Users/" + user_id + "/Likes").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                // Watches every like document for this profile; a null snapshot comes with an
                // error, and returning leaves the shown count unchanged. Otherwise the count is
                // the number of documents, so three likes show "3 Likes" and an empty collection
                // shows "0 Likes".
                if (documentSnapshots == null) {
                    return;
                }
                if (!documentSnapshots.isEmpty()) {

                   int count = documentSnapshots.size();

                    holder.setLikeCount(count);

                } else {

                    holder.setLikeCount(0);

                }


            }
        });
//Get Like
        holder.likeRegistration = firebaseFirestore.collection("Users/"+ user_id + "/Likes").document(currentUid).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {

                // Watches the single like document whose ID is the current user's UID, so it
                // reflects whether this user has liked this profile.
                if (documentSnapshot == null) {
                    return;
                }
                if (documentSnapshot.exists()) {

                    // The Boolean tag mirrors the icon and is what the click handler below reads
                    // to decide whether a like is already recorded.
                    holder.getUserLikeButton().setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.action_like_accent));

                    isLiked = true;
                    holder.getUserLikeButton().setTag(true);
                } else {

                    holder.getUserLikeButton().setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.action_like_gray));

                    isLiked = false;
                    holder.getUserLikeButton().setTag(false);

                } }
        });

        //Like Feature
        holder.getUserLikeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the first snapshot arrives the tag is null, which counts as not liked;
                // once the tag is true, taps do nothing, since this handler only adds likes.
                if(!Boolean.TRUE.equals(holder.getUserLikeButton().getTag())) {

                    firebaseFirestore.collection("Users/"+ user_id + "/Likes").document(currentUid)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                    // Re-reads the like document so an existing like is not
                                    // overwritten; a failed read writes nothing.
                                    if (task.isSuccessful() && !task.getResult().exists()) {

                                        // user_id_me is the liked profile, user_id_likes and
                                        // user_id are the liker, and the profile fields come from
                                        // the shared fields the current-user fetch filled.
                                        Map<String, Object> userMap = new HashMap<>();
                                        userMap.put("timestamp", FieldValue.serverTimestamp());
                                        userMap.put("last_login", FieldValue.serverTimestamp());
                                        userMap.put("user_id_me", user_id);
                                        userMap.put("user_id_likes", currentUid);
                                        userMap.put("user_id", currentUid);
                                        userMap.put("age", age);
                                        userMap.put("name", name);
                                        userMap.put("location", location);
                                        userMap.put("district", district);
                                        userMap.put("image_url", image);
                                        userMap.put("image_thumb", imageThumb);
                                        userMap.put("about_u", aboutMe);
                                        userMap.put("color", color);
                                        userMap.put("dob", dob);
                                        userMap.put("email", email);
                                        userMap.put("interests", interests);
                                        userMap.put("seek", seek);
                                        userMap.put("reg_phonenumber", phoneNumber);
                                        userMap.put("gender", gender);
                                        userMap.put("phonenumber", altNumber);
                                        userMap.put("status", "active");

                                        // Keyed by the liker's UID, so each user has at most one
                                        // like document per profile even if taps repeat; the
                                        // result is not awaited, and the like-state listener above
                                        // flips the icon and tag once the write is seen.
                                        firebaseFirestore.collection("Users/"+ user_id + "/Likes").document(currentUid).set(userMap);
                                    }
                                }
                            });
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds one card's views; most text views are looked up lazily inside their setters, so a
     * getter returns null until the matching setter has run.
     */
    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private Button view_morehere;
        private ImageView userLikeBtn;
        private TextView userLikeCount, aboutu_txt, district_txt, name_txt, interests_txt, lastlogin_txt, phonenumber_txt, seek_txt;
        private CircleImageView hookimageView;
        private CardView cardView;
        private ListenerRegistration likeCountRegistration, likeRegistration;

        /**
         * Safe to call repeatedly: each registration is removed once and then nulled.
         */
        private void removeListeners() {
            if (likeCountRegistration != null) {
                likeCountRegistration.remove();
                likeCountRegistration = null;
            }
            if (likeRegistration != null) {
                likeRegistration.remove();
                likeRegistration = null;
            }
        }

        /**
         * Only the like button, view-more button and card view are resolved up front.
         */
        public ProfileViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            userLikeBtn = mView.findViewById(R.id.user_like_btn);
            view_morehere = mView.findViewById(R.id.viewmorebtn);
            cardView = mView.findViewById(com.flutterwave.raveandroid.R.id.card_view);
    }

        public Button getViewMoreButton() {
            return view_morehere;
        }

        public CircleImageView getHookImageView() {
            return hookimageView;
        }

        public ImageView getUserLikeButton() {
            return userLikeBtn;
        }

        public void setAboutU(String aboutu) {

            aboutu_txt = mView.findViewById(R.id.txtaboutu);
            aboutu_txt.setText(aboutu);
        }

        public void setDistrictText(String district){
            district_txt = mView.findViewById(R.id.txtlocation);
            district_txt.setText(district);
        }

        public void setInterestsText(String interest){
            interests_txt = mView.findViewById(R.id.txtinterests);
            interests_txt.setText(interest);
        }



        /**
         * A null login leaves the text view with whatever it already holds.
         */
        public void setLastLogin(Date last_login) {

            lastlogin_txt = mView.findViewById(R.id.txtlastseen);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z");

            if(last_login!=null) {

                // Shows only the abbreviated weekday, day and month, dropping year and time,
                // prefixed with "Last Seen: ".
                String given_date = new SimpleDateFormat("EEE, dd MMM").format(last_login);
                lastlogin_txt.setText("Last Seen: " + given_date);
            }


            }

        public void setName(String usersName, String setAge) {

            name_txt = mView.findViewById(R.id.txtname);
            String display_name = usersName;
            // Joins name and age with a comma, so a missing age renders as the text "null".
            name_txt.setText(display_name+", "+setAge);
        }

        public void setPhoneNumber(String phonenumber){
            phonenumber_txt = mView.findViewById(R.id.txtphonenumber);
            phonenumber_txt.setText(phonenumber);
        }

        public void setSeek(String seek) {
            seek_txt = mView.findViewById(R.id.txtseek);
            String displayed_seek = seek;
            seek_txt.setText(displayed_seek);
        }
        /**
         * The full image loads with the thumbnail request shown in its place until it arrives; the
         * placeholder covers the wait for both.
         */
        public void loadImage(String downloadUri, String thumbUri) {

            hookimageView = mView.findViewById(R.id.profilepic);
            RequestOptions requestOptions = new RequestOptions();
            // RGB_565 uses two bytes per pixel instead of four, and skipping the memory cache
            // while caching everything on disk keeps decoded bitmaps out of RAM at the cost of
            // disk reads on rebind.
            requestOptions.format(DecodeFormat.PREFER_RGB_565)
                    .placeholder(R.drawable.user)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // applyDefaultRequestOptions changes defaults on the shared RequestManager for this
            // context, so later requests through it inherit these options.
            Glide.with(context).applyDefaultRequestOptions(requestOptions).load(downloadUri)
                    .thumbnail(Glide.with(context).load(thumbUri))
                    .into(hookimageView);
        }

        public void setLikeCount(int count) {
            userLikeCount = mView.findViewById(R.id.user_like_count);

            // The label does not switch to singular, so one like reads "1 Likes".
            userLikeCount.setText(count + " Likes");

        }

    }

    /**
     * Uses the adapter's context, so it needs onCreateViewHolder to have run; the dialog is
     * cancelable, and only the "Later" button dismisses it explicitly.
     */
    public void showVipDialog() {

        FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(context)
                .setBackgroundColor(com.dallatra.payments.R.color.colorAccent)
                .setImageResource(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ")
                .setBody("Heartline Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(com.dallatra.payments.R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View view, Dialog fancyAlertDialog) {

                        Intent intent = new Intent(context, WelcomeActivityVIP.class);
                        // The flag is passed as the string "false", not a boolean, so the
                        // receiving activity must read it as a string.
                        intent.putExtra("flutterwave_enabled", "false");
                        context.startActivity(intent);

                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(com.dallatra.payments.R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View view, Dialog fancyAlertDialog) {

                        fancyAlertDialog.dismiss();
                        Log.d("MANO", "Your missing goodies");
                    }

                });
        FancyAlertDialog.TextGravity gravity = FancyAlertDialog.TextGravity.CENTER;
        alert.setBodyGravity(gravity)
                .setTitleGravity(gravity)
                .setSubtitleGravity(gravity)
                .setCancelable(true)
                .build().show();

    }



}
