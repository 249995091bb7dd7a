/*
 * Replacement for the ScrollableNumberPicker library, which no registry serves: a view (usable
 * from layout XML) holding a number between a "-" and a "+" button, each a step of one; the
 * listener hears each new number.
 */
package com.michaelmuenzer.android.scrollablennumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScrollableNumberPicker extends LinearLayout {

    private final TextView valueView;
    private int value;
    private ScrollableNumberPickerListener listener;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        addView(stepButton(context, "-", -1));
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(stepButton(context, "+", 1));
        valueView.setText(String.valueOf(value));
    }

    private Button stepButton(Context context, String text, int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            value += step;
            valueView.setText(String.valueOf(value));
            if (listener != null) listener.onNumberPicked(value);
        });
        return button;
    }

    public void setListener(ScrollableNumberPickerListener listener) {
        this.listener = listener;
    }
}
