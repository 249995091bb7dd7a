/* Replacement for CardStackView's SwipeableMethod (see CardStackLayoutManager): by button, by drag, both or none. */
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual, Automatic, Manual, None;

    boolean automatic() {
        return this == AutomaticAndManual || this == Automatic;
    }

    boolean manual() {
        return this == AutomaticAndManual || this == Manual;
    }
}
