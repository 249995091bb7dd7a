/*
 * Robolectric test of showNoConnectionDialog. While the host is online the helper must show no
 * dialog at all. After Host.offline() it must show one whose views include the text "No Internet".
 */
package app.connectivity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import helpers.Host;
import helpers.Ui;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionHelperTest {

    @Test
    public void noInternetDialogShowsOnlyWhenOffline() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        InternetConnectionHelper helper = new InternetConnectionHelper(activity);

        helper.showNoConnectionDialog();
        assertNull(ShadowDialog.getLatestDialog());

        Host.offline();
        helper.showNoConnectionDialog();
        assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No Internet"));
    }
}
