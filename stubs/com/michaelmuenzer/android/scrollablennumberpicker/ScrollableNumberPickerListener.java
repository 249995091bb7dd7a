/* Replacement for the scrollable number picker's listener (see ScrollableNumberPicker). */
package com.michaelmuenzer.android.scrollablennumberpicker;

public interface ScrollableNumberPickerListener {
    void onNumberPicked(int value);
}
