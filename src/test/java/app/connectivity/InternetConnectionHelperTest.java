package app.connectivity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import helpers.Ui;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionHelperTest {

    @Test
    public void noInternetDialogShowsOnlyWhenOffline() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        InternetConnectionHelper helper = new InternetConnectionHelper(activity);

        helper.showNoConnectionDialog();
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        helper.showNoConnectionDialog();
        assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No Internet"));
    }
}
