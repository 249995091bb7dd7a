/*
 * Checks whether the device has an active network and, when it has none, shows a dialog that
 * cannot be cancelled. The dialog's button either closes it, if a connection has appeared by then,
 * or opens the system Settings screen. Both showNoConnectionDialog and the button's click handler
 * go through isConnected. Every step uses the Context given to the constructor, so that context
 * must stay usable for as long as the dialog is on screen.
 */
package app.connectivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.dallatra.payments.R;

public class InternetConnectionHelper {

    /**
     * Public and not final, so callers can replace it. The click handler reads this field when the
     * button is tapped, not when the dialog is built, so a context swapped in meanwhile is the one
     * that starts Settings.
     */
    public Context context;

    /**
     * Create the helper for the specific context
     * @param context to be used
     */
    public InternetConnectionHelper(Context context) {

        this.context = context;
    }

    /**
     * Check if there is Internet and show a dialog that opens the Settings
     * in case there is no connection
     */
    public void showNoConnectionDialog(){
        // When a network is present nothing is built or shown. Each call made while offline builds
        // and shows a fresh dialog.
        if (!isConnected()) {
            FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(context)
                    .setBackgroundColor(R.color.colorAccent)
                    .setImageResource(com.dallatra.bemydatezambia.R.drawable.internetconnection)
                    .setTextTitle("No Internet")
                    .setTextSubTitle("App can't fetch Updates ... ")
                    .setBody(com.dallatra.bemydatezambia.R.string.noconnection)
                    .setPositiveButtonText("Connect")
                    .setPositiveColor(R.color.colorPrimaryDark)
                    .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                        @Override
                        public void onClick(View v, Dialog dialog) {
                            // The connection is checked again at tap time. If the user turned on
                            // Wi-Fi in Settings and came back, tapping Connect closes the dialog;
                            // otherwise Settings opens again and the dialog stays.
                            if (InternetConnectionHelper.this.isConnected())
                                dialog.dismiss();
                            else {
                                Context appContext = context;
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                // Without this flag, startActivity from a Context that is not an
                                // Activity, such as an application context, throws
                                // AndroidRuntimeException.
                                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                appContext.startActivity(intent);
                            }
                        }
                    });

            // setCancelable(false) means back or an outside tap will not close the dialog. Only a
            // tap on the positive button while connected dismisses it.
            alert.setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setCancelable(false)
                    .build().show();
        }
    }

    /**
     * Check for Internet connection
     * @return if there is Internet or not
     */
    public final boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline. isConnectedOrConnecting also counts a network that is still coming up, so the
        // dialog is skipped during that window.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
