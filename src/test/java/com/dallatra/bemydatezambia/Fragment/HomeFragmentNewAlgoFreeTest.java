package com.dallatra.bemydatezambia.Fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import helpers.Dating;
import helpers.Host;
import helpers.Ui;
import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentNewAlgoFreeTest {

    private PaymentApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStandIns();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void vipSeesWomenNewestFirst() {
        Dating.signIn("me", "Man");
        Dating.lifetimeVip("me");
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 10; i++) Dating.user("w" + i, "Woman", "Woman" + i, now - i * Dating.DAY);
        MainActivity main = Host.launch(MainActivity.class);
        View home = main.homeFragmentFree.getView();
        System.out.println(Host.describe(main));
        System.out.println(Ui.texts(home));
    }
}
