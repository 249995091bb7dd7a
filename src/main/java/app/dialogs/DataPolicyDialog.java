/*
 * Shows a consent dialog that lists the profile data other users can see, and turns the user's
 * answer into either a callback or an app exit. The Accept button is enabled only while the
 * consent checkbox is checked, and clicking it dismisses the dialog and calls the listener.
 * Decline opens a second confirmation: Exit finishes the activity's affinity and stops the
 * process, while Go Back closes only that confirmation. show() must run first, since it creates
 * the Dialog that the click handlers later dismiss.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.dallatra.bemydatezambia.R;

public class DataPolicyDialog {

    public interface AcceptListener {
        void onAccept();
    }

    /**
     * Null until show() runs; each call to show() builds a new Dialog and replaces this reference.
     */
    private Dialog dialog;
    private Activity activity;
    private AcceptListener listener;

    public DataPolicyDialog(Activity activity, AcceptListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView, so these two
        // calls cannot swap places.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_collection);
        // With both flags false, neither the back key nor an outside touch closes the dialog, so
        // only Accept or the exit path leaves it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView txtTitle = dialog.findViewById(R.id.dialog_title);
        TextView txtMessage = dialog.findViewById(R.id.dialog_message);
        CheckBox checkboxConsent = dialog.findViewById(R.id.consent_checkbox);
        Button btnAccept = dialog.findViewById(R.id.accept_button);
        Button btnDecline = dialog.findViewById(R.id.decline_button);

        txtTitle.setText("Data Usage Policy");
        txtMessage.setText("BeMyDate collects and displays your registration profile information to help other users find and contact you:\n\n" +
                "• Your name and age\n" +
                "• Your profile photo\n" +
                "• Your Whatsapp registered contact number\n" +
                "• Your biodata or About you\n\n" +
                "The above profile information will be visible to other BeMyDate users to enable them to find you " +
                "and directly contact through WhatsApp if they are interested in you.\n\n");

        // Accept starts disabled with the matching grey background; only the checkbox listener
        // below enables it.
        btnAccept.setEnabled(false);
        btnAccept.setBackgroundResource(R.drawable.bkcorners_cti_disabled);

        checkboxConsent.setOnCheckedChangeListener((buttonView, isChecked) -> updateAcceptButton(btnAccept, buttonView, isChecked));
        btnAccept.setOnClickListener(view -> onAcceptClicked(checkboxConsent, view));
        btnDecline.setOnClickListener(view -> onDeclineClicked(view));

        dialog.show();
    }

    /**
     * Sets the enabled flag and the background together so the button's look always matches
     * whether it can be pressed; for example, isChecked true gives enabled plus the green
     * background.
     */
    public static void updateAcceptButton(Button btnAccept, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            btnAccept.setEnabled(true);
            btnAccept.setBackgroundResource(R.drawable.bkcorners_green);
        } else {
            btnAccept.setEnabled(false);
            btnAccept.setBackgroundResource(R.drawable.bkcorners_cti_disabled);
        }
    }

    private void onAcceptClicked(CheckBox checkboxConsent, View view) {
        // Checks the checkbox again at click time, so accepting stays tied to the current consent
        // state.
        if (!checkboxConsent.isChecked()) {
            return;
        }

        // The dialog is dismissed before the callback runs; a null listener would throw
        // NullPointerException here, after the dialog has already closed.
        dialog.dismiss();
        listener.onAccept();
    }

    private void onDeclineClicked(View view) {
        // Show exit confirmation
        showExitDialog();
    }

    /**
     * Builds a new confirmation each time it is called; it is not cancelable, so one of its two
     * buttons must be pressed.
     */
    public final void showExitDialog() {
        new FancyAlertDialog.Builder(activity)
                .setBackgroundColor(com.dallatra.payments.R.color.colorAccent)
                .setTextTitle("Exit App ?")
                .setTextSubTitle("You must accept the data collection policy to use BeMyDate. Do you want to exit the app ? ")
                .setPositiveButtonText("Exit")
                .setNegativeButtonText("Go Back")
                .setPositiveColor(com.dallatra.payments.R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void onClick(View v, Dialog d) {
                        // finishAffinity closes this activity and those below it with the same
                        // affinity, and System.exit(0) then ends the whole process.
                        getActivity(DataPolicyDialog.this).finishAffinity();
                        System.exit(0);
                    }
                })
                .setNegativeColor(R.color.green_light)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void onClick(View v, Dialog d) {
                        // Closes only the confirmation; the consent dialog underneath stays open
                        // because it cannot be cancelled.
                        d.dismiss();
                    }
                })
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Static accessor through which the anonymous Exit handler reaches the stored activity.
     */
    public static Activity getActivity(DataPolicyDialog dialog) {
        return dialog.activity;
    }
}
