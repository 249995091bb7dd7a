/*
 * Returns a new BirthDatePicker on each call; BirthDatePicker declares no members.
 */
package factory;

import android.app.Activity;

import dates.BirthDatePicker;

public final class BirthDatePickerFactory {

    private BirthDatePickerFactory() {
    }

    public static BirthDatePicker create(Activity activity) {
        return new BirthDatePicker();
    }
}
