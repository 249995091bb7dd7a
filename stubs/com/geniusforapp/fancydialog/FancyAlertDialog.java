/*
 * Stand-in for the FancyDialog library (com.geniusforapp.fancydialog), which no registry serves.
 * Only the members the app calls: a real Dialog with a
 * coloured header, an image, title, subtitle, body and two buttons.
 */
package com.geniusforapp.fancydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builder.build() assembles a plain Dialog with no title bar. The header view is added only when a
 * colour or image is set, since 0 counts as unset. Title, subtitle and body get text sizes 20, 16
 * and 14 and are skipped when null. Buttons are aligned to the end, negative before positive, and
 * each button exists only when its text is set. A click goes to the button's listener with the
 * dialog, or dismisses the dialog when no listener is set. That listener field is read at click
 * time, so a listener set after build still takes effect. show() builds only on its first use and
 * then shows the same dialog.
 */
public class FancyAlertDialog {

    public interface OnPositiveClicked {
        void onClick(View view, Dialog dialog);
    }

    public interface OnNegativeClicked {
        void onClick(View view, Dialog dialog);
    }

    public enum TextGravity {
        LEFT(Gravity.START), RIGHT(Gravity.END), CENTER(Gravity.CENTER_HORIZONTAL);

        final int gravity;

        TextGravity(int gravity) {
            this.gravity = gravity;
        }
    }

    public static class Builder {
        private final Context context;
        private int headerColor;
        private int imageRes;
        private String title;
        private String subtitle;
        private String body;
        private String positiveText;
        private int positiveColor;
        private OnPositiveClicked positiveListener;
        private String negativeText;
        private int negativeColor;
        private OnNegativeClicked negativeListener;
        private TextGravity bodyGravity = TextGravity.CENTER;
        private TextGravity titleGravity = TextGravity.CENTER;
        private TextGravity subtitleGravity = TextGravity.CENTER;
        private boolean cancelable = true;
        private Dialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        /** Header colour. */
        public Builder setBackgroundColor(int colorRes) { headerColor = colorRes; return this; }
        /** Header image. */
        public Builder setImageResource(int drawableRes) { imageRes = drawableRes; return this; }
        /** Title. */
        public Builder setTextTitle(String text) { title = text; return this; }
        /** Subtitle. */
        public Builder setTextSubTitle(String text) { subtitle = text; return this; }
        /** Body from a string resource. */
        public Builder setBody(int stringRes) { body = context.getString(stringRes); return this; }
        /** Body. */
        public Builder setBody(String text) { body = text; return this; }
        /** Positive button text. */
        public Builder setPositiveButtonText(String text) { positiveText = text; return this; }
        /** Positive button colour. */
        public Builder setPositiveColor(int colorRes) { positiveColor = colorRes; return this; }
        /** Positive button click. */
        public Builder setOnPositiveClicked(OnPositiveClicked listener) { positiveListener = listener; return this; }
        /** Negative button text. */
        public Builder setNegativeButtonText(String text) { negativeText = text; return this; }
        /** Negative button colour. */
        public Builder setNegativeColor(int colorRes) { negativeColor = colorRes; return this; }
        /** Negative button click. */
        public Builder setOnNegativeClicked(OnNegativeClicked listener) { negativeListener = listener; return this; }
        /** Body gravity. */
        public Builder setBodyGravity(TextGravity gravity) { bodyGravity = gravity; return this; }
        /** Title gravity. */
        public Builder setTitleGravity(TextGravity gravity) { titleGravity = gravity; return this; }
        /** Subtitle gravity. */
        public Builder setSubtitleGravity(TextGravity gravity) { subtitleGravity = gravity; return this; }
        /** Cancelable by back and outside touches. */
        public Builder setCancelable(boolean value) { cancelable = value; return this; }

        /** Builds the dialog. */
        public Builder build() {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            if (headerColor != 0 || imageRes != 0) {
                ImageView header = new ImageView(context);
                if (headerColor != 0) header.setBackgroundColor(context.getResources().getColor(headerColor));
                if (imageRes != 0) header.setImageResource(imageRes);
                root.addView(header);
            }
            addText(root, title, titleGravity, 20);
            addText(root, subtitle, subtitleGravity, 16);
            addText(root, body, bodyGravity, 14);
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            if (negativeText != null) {
                Button negative = addButton(buttons, negativeText, negativeColor);
                negative.setOnClickListener(v -> {
                    if (negativeListener != null) negativeListener.onClick(v, dialog);
                    else dialog.dismiss();
                });
            }
            if (positiveText != null) {
                Button positive = addButton(buttons, positiveText, positiveColor);
                positive.setOnClickListener(v -> {
                    if (positiveListener != null) positiveListener.onClick(v, dialog);
                    else dialog.dismiss();
                });
            }
            root.addView(buttons);
            dialog.setContentView(root);
            return this;
        }

        /** Shows the dialog, building it first when needed. */
        public Dialog show() {
            if (dialog == null) build();
            dialog.show();
            return dialog;
        }

        private void addText(LinearLayout root, String text, TextGravity gravity, int size) {
            if (text == null) return;
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(size);
            view.setTextColor(Color.BLACK);
            view.setGravity(gravity.gravity);
            root.addView(view);
        }

        private Button addButton(LinearLayout buttons, String text, int colorRes) {
            Button button = new Button(context);
            button.setText(text);
            if (colorRes != 0) button.setBackgroundColor(context.getResources().getColor(colorRes));
            buttons.addView(button);
            return button;
        }
    }
}
