/*
 * Turns the "days_left" field of the user's subscription document into the likes screen's VIP
 * state, reaching the fragment and uid only through the VipStatusListener that created it. A value
 * of zero or more, or of -10000 or less, makes the user VIP, hides the subscribe button and starts
 * loading likes. Any other value, or a missing document, leaves the user non-VIP with the
 * subscribe button shown. A failed read shows an error toast.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

import app.resources.ToastHelper;

public class DaysLeftListener implements OnCompleteListener<DocumentSnapshot> {
    /**
     * Gives access to the fragment whose views and VIP flag are updated, and to the uid that likes
     * are loaded for.
     */
    public final VipStatusListener statusListener;

    public DaysLeftListener(VipStatusListener vipStatusListener) {
        statusListener = vipStatusListener;
    }

    @Override
    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            DocumentSnapshot documentSnapshot = task.getResult();
            if (documentSnapshot.exists()) {
                // The field goes through its string form, so a stored number or a numeric string
                // both parse, e.g. 5 or "5" gives 5; if the field is absent, the string is "null"
                // and Integer.valueOf throws NumberFormatException.
                statusListener.likesFragment.setDaysLeft(Integer.valueOf(String.valueOf(documentSnapshot.getData().get("days_left"))));

                // Worked cases: 3 or 0 gives VIP, -1 gives non-VIP, -10000 or -20000 gives VIP.
                if ((statusListener.likesFragment.getDaysLeft() >= 0) || (statusListener.likesFragment.getDaysLeft() <= -10000)) {
                    statusListener.likesFragment.setVip(true);
                    statusListener.likesFragment.getTvDates().setText("");
                    statusListener.likesFragment.getTvDates().setVisibility(View.VISIBLE);
                    statusListener.likesFragment.getBtnLin().setVisibility(View.GONE);

                    // The likes query replaces this empty text once its first snapshot arrives.
                    statusListener.likesFragment.loadLikes(statusListener.uid);

                } else {
                    statusListener.likesFragment.setVip(false);
                    statusListener.likesFragment.getTvDates().setText("Click below to view dates interested in you and like you");
                    // The prompt text is set but hidden, so only the subscribe button is visible.
                    statusListener.likesFragment.getTvDates().setVisibility(View.GONE);
                    statusListener.likesFragment.getBtnLin().setVisibility(View.VISIBLE);
                }
            } else {
                statusListener.likesFragment.setVip(false);

                statusListener.likesFragment.getTvDates().setText("Click below to view dates interested in you and like you");
                statusListener.likesFragment.getTvDates().setVisibility(View.GONE);
                statusListener.likesFragment.getBtnLin().setVisibility(View.VISIBLE);
            }

        } else {
            // Nothing on screen changes on failure; the views keep whatever state
            // VipStatusListener left them in.
            String error = task.getException().getMessage();
            ToastHelper.error(statusListener.likesFragment.getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
        }
    }
}
