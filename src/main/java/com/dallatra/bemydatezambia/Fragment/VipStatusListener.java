/*
 * Takes the first step in deciding whether the user is VIP. A document for the uid in VIPPaidUsers
 * makes the user VIP, hides both prompt views and loads likes. Without it, the user is set non-VIP
 * for now and VIPPaidSubscribers is read, with this listener handed to DaysLeftListener for the
 * final decision. A failed read shows an error toast.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

import app.resources.ToastHelper;

public class VipStatusListener implements OnCompleteListener<DocumentSnapshot> {
    public final LikesFragment likesFragment;
    public final String uid;

    public VipStatusListener(LikesFragment likesFragment, String uid) {
        this.likesFragment = likesFragment;
        this.uid = uid;
    }

    @Override
    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            DocumentSnapshot documentSnapshot = task.getResult();
            if (documentSnapshot.exists()) {
                likesFragment.setVip(true);

                // Both views are hidden until loadLikes shows its result text.
                likesFragment.getTvDates().setVisibility(View.GONE);
                likesFragment.getBtnLin().setVisibility(View.GONE);

                likesFragment.loadLikes(uid);
            } else {
                // Provisional: DaysLeftListener may set the user back to VIP once the second read
                // finishes.
                likesFragment.setVip(false);

                likesFragment.getFirebaseFirestore().collection("VIPPaidSubscribers").document(uid).get()
                        .addOnCompleteListener(new DaysLeftListener(this));
            }
        } else {
            String error = task.getException().getMessage();
            ToastHelper.error(likesFragment.getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
        }
    }
}
