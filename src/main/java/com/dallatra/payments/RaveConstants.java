package com.dallatra.payments;

/** Request code of the Flutterwave card payment screen (RaveUiManager starts it with this one). */
public final class RaveConstants {

    public static final int RAVE_REQUEST_CODE = 4100;

    private RaveConstants() {
    }
}
