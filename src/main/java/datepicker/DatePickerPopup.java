/*
 * The Builder collects texts, colours, text sizes, a year range and a starting date, and build
 * wraps them unchanged. Each call to show builds a fresh dialog. show parses the starting date and
 * makes three NumberPicker wheels, keeping the day wheel's maximum at the length of the chosen
 * month. On confirm it dismisses the dialog and passes the wheels' values and a zero-padded date
 * string to the listener; cancel only dismisses.
 */
package datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog with year, month and day wheels and cancel/confirm buttons. The month is shown and
 * reported as 1 to 12, as dates are written ("1993-11-11"); initialDate takes the same form.
 */
public class DatePickerPopup {

    /**
     * Called only from the confirm button, after the dialog has been dismissed.
     */
    public interface OnDatePickedListener {
        /** month is 1 to 12; dateDesc is the date as yyyy-MM-dd. */
        void onDatePicked(int year, int month, int day, String dateDesc);
    }

    public static class Builder {
        private final Activity activity;
        private final OnDatePickedListener listener;
        private String confirmText = "Confirm";
        private String cancelText = "Cancel";
        private int buttonTextSize = 16;
        private int viewTextSize = 25;
        /**
         * Parsed once, when the Builder is made; callers pass colours as ints in the same ARGB
         * form.
         */
        private int cancelColor = Color.parseColor("#999999");
        private int confirmColor = Color.parseColor("#303F9F");
        private int minYear = 1900;
        /**
         * Read from the clock when the Builder is created, so by default the wheel stops at the
         * current year.
         */
        private int maxYear = Calendar.getInstance().get(Calendar.YEAR);
        private String initialDate;

        public Builder(Activity activity, OnDatePickedListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder confirmText(String text) { confirmText = text; return this; }

        public Builder cancelText(String text) { cancelText = text; return this; }

        /** In sp. */
        public Builder buttonTextSize(int size) { buttonTextSize = size; return this; }

        /** The wheels' text size in sp (Android 10 and later). */
        public Builder viewTextSize(int size) { viewTextSize = size; return this; }

        public Builder cancelColor(int color) { cancelColor = color; return this; }

        public Builder confirmColor(int color) { confirmColor = color; return this; }

        public Builder minYear(int year) { minYear = year; return this; }

        public Builder maxYear(int year) { maxYear = year; return this; }

        /** "yyyy-M-d"; null or unreadable starts at today. */
        public Builder initialDate(String date) { initialDate = date; return this; }

        public DatePickerPopup build() {
            return new DatePickerPopup(this);
        }
    }

    private final Builder options;

    private DatePickerPopup(Builder options) {
        this.options = options;
    }

    public void show(Activity activity) {
        Calendar start = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to make the wheel and the listener use 1 to
        // 12.
        int year = start.get(Calendar.YEAR), month = start.get(Calendar.MONTH) + 1, day = start.get(Calendar.DAY_OF_MONTH);
        try {
            // A null initialDate throws NullPointerException here. Missing parts throw
            // ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException. All
            // three are RuntimeExceptions and are caught below. "1993-11-11" gives 1993, 11 and
            // 11.
            String[] parts = options.initialDate.trim().split("-");
            int y = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]), d = Integer.parseInt(parts[2]);
            // Only month and day are range-checked; the year is clamped below. A date that fails
            // the check leaves all three parts at today's values.
            if (m >= 1 && m <= 12 && d >= 1 && d <= 31) {
                year = y;
                month = m;
                day = d;
            }
        } catch (RuntimeException e) {
            // no initial date, or not in year-month-day form: start at today
        }

        // Clamps the starting year into the wheel's range: with 1900 to 2005 and a starting year
        // of 2010, the wheel starts at 2005.
        final NumberPicker yearPicker = wheel(activity, options.minYear, options.maxYear,
                Math.max(options.minYear, Math.min(options.maxYear, year)));
        final NumberPicker monthPicker = wheel(activity, 1, 12, month);
        final NumberPicker dayPicker = wheel(activity, 1, 31, day);
        // clear() drops the current time fields, and day 1 means set never rolls into the next
        // month; the month is turned back to 0-based. February gives 29 in 2024 and 28 in 2023,
        // and setMaxValue pulls a larger day down to the new maximum.
        NumberPicker.OnValueChangeListener fitDays = (picker, oldValue, newValue) -> {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
            dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        };
        yearPicker.setOnValueChangedListener(fitDays);
        monthPicker.setOnValueChangedListener(fitDays);
        // Runs once before showing, so a starting date such as 2023-02-30 passes the 31-day check
        // but starts at the 28th.
        fitDays.onValueChange(yearPicker, 0, 0);

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(yearPicker);
        wheels.addView(monthPicker);
        wheels.addView(dayPicker);

        final Dialog dialog = new Dialog(activity);
        Button cancel = button(activity, options.cancelText, options.cancelColor);
        cancel.setOnClickListener(v -> dialog.dismiss());
        Button confirm = button(activity, options.confirmText, options.confirmColor);
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            int y = yearPicker.getValue(), m = monthPicker.getValue(), d = dayPicker.getValue();
            // Locale.US keeps the digits ASCII on any device, and %02d pads month and day: year
            // 2024, month 3, day 7 gives "2024-03-07".
            options.listener.onDatePicked(y, m, d, String.format(Locale.US, "%d-%02d-%02d", y, m, d));
        });
        LinearLayout buttons = new LinearLayout(activity);
        // Zero width with weight 1 splits the row equally between the two buttons.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Added first, so the buttons sit above the wheels.
        content.addView(buttons);
        content.addView(wheels);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.show();
    }

    private NumberPicker wheel(Activity activity, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Scrolling stops at the ends instead of wrapping, so month 12 does not turn over to 1.
        picker.setWrapSelectorWheel(false);
        // NumberPicker.setTextSize exists from API 29 (Android 10). It takes pixels, so the sp
        // value is converted first; older devices keep the default size.
        if (Build.VERSION.SDK_INT >= 29) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.viewTextSize,
                    activity.getResources().getDisplayMetrics()));
        }
        return picker;
    }

    private Button button(Activity activity, String text, int color) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.buttonTextSize);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }
}
