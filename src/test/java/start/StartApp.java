package start;

import android.app.Activity;
import android.content.Intent;

import com.dallatra.bemydatezambia.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import helpers.Host;
import paymentapi.PaymentApiServer;

/**
 * Starts the app as its host does: the stand-ins of stubs/ running, the launcher activity started
 * from the launcher, then each activity the app asks for. Prints where the app landed.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PaymentApiServer server = Host.startStandIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity landed = Host.launch(launcher);
        Activity next = Host.follow();
        if (next != null) landed = next;
        System.out.println(Host.describe(landed));
        server.stop();
    }
}
