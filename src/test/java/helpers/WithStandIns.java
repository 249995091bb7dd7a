package helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentapi.PaymentApiServer;

/** Base of the tests that run the app: fresh stand-ins for each test, the payment API server stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIns {

    protected PaymentApiServer server;

    @Before
    public void startStandIns() throws Exception {
        server = Host.startStandIns();
    }

    @After
    public void stopStandIns() {
        server.stop();
    }
}
