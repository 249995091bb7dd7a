/*
 * Builds every coloured toast through one private method, make, which inflates toast_layout, tints
 * its root, copies the message into its text view and shows or hides its icon. Each kind has one
 * core method that passes make its colour and icon drawable: error, success and warning with four
 * arguments, makeInfoToast for info and makeToast for normal. Every other name for a kind forwards
 * to that core method. A name without a withIcon argument passes false, so it shows no icon.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatra.bemydatezambia.R;

/**
 * Coloured toasts, one colour per kind (error, success, warning, info, normal), with the kind's
 * icon when withIcon is true. Each method returns the Toast; callers call show(). The screens
 * call each kind by several names, all listed here.
 */
public final class ToastHelper {

    /**
     * ARGB values with a full alpha byte (0xFF), so the tinted background is opaque; each colour
     * is used by exactly one kind.
     */
    private static final int ERROR = 0xFFD32F2F;
    private static final int SUCCESS = 0xFF388E3C;
    private static final int WARNING = 0xFFE65100;
    private static final int INFO = 0xFF1976D2;
    private static final int NORMAL = 0xFF353A3E;

    /**
     * Only static members; no instance is ever made.
     */
    private ToastHelper() {
    }

    /**
     * duration goes straight to Toast.makeText, so callers pass Toast.LENGTH_SHORT or LENGTH_LONG.
     * The layout is inflated with no parent, so its root's layout_ attributes are not applied.
     */
    private static Toast make(Context context, String message, int duration, int color, int icon, boolean withIcon) {
        // makeText keeps the message as the toast's text; the view shows it in the kind's colour.
        Toast toast = Toast.makeText(context, message, duration);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        // Tints the root's existing background with the kind's colour instead of replacing the
        // background.
        view.findViewById(R.id.toast_root).setBackgroundTintList(ColorStateList.valueOf(color));
        ((TextView) view.findViewById(R.id.toast_text)).setText(message);
        ImageView iconView = view.findViewById(R.id.toast_icon);
        iconView.setImageResource(icon);
        // GONE rather than INVISIBLE, so a toast without an icon leaves no empty space where the
        // icon would be.
        iconView.setVisibility(withIcon ? View.VISIBLE : View.GONE);
        toast.setView(view);
        return toast;
    }

    // error
    public static Toast error(Context c, String message, int duration) { return error(c, message, duration, false); }
    /**
     * The error kind's core method, with the cross icon; every other error name below ends here.
     */
    public static Toast error(Context c, String message, int duration, boolean withIcon) { return make(c, message, duration, ERROR, R.drawable.ic_clear_white_24dp, withIcon); }
    public static Toast errorWithIcon(Context c, String message, int duration, boolean withIcon) { return error(c, message, duration, withIcon); }
    public static Toast showError(Context c, String message, int duration, boolean withIcon) { return error(c, message, duration, withIcon); }
    public static Toast makeErrorToast(Context c, String message, int duration, boolean withIcon) { return error(c, message, duration, withIcon); }
    public static Toast makeErrorText(Context c, String message, int duration, boolean withIcon) { return error(c, message, duration, withIcon); }
    public static Toast makeErrorToastWithFlag(Context c, String message, int duration, boolean withIcon) { return error(c, message, duration, withIcon); }
    /**
     * These three take no flag and pass false, so they never show the icon.
     */
    public static Toast showErrorToast(Context c, String message, int duration) { return error(c, message, duration, false); }
    public static Toast showFailureToast(Context c, String message, int duration) { return error(c, message, duration, false); }
    public static Toast makeFailedToast(Context c, String message, int duration) { return error(c, message, duration, false); }

    // success
    public static Toast success(Context c, String message, int duration) { return success(c, message, duration, false); }
    /**
     * The success kind's core method, with the check-mark icon; all success names, confirmation
     * included, end here.
     */
    public static Toast success(Context c, String message, int duration, boolean withIcon) { return make(c, message, duration, SUCCESS, R.drawable.ic_check_white_24dp, withIcon); }
    public static Toast successWithIcon(Context c, String message, int duration, boolean withIcon) { return success(c, message, duration, withIcon); }
    public static Toast showSuccess(Context c, String message, int duration, boolean withIcon) { return success(c, message, duration, withIcon); }
    public static Toast showSuccessToast(Context c, String message, int duration) { return success(c, message, duration, false); }
    public static Toast makeSuccessToast(Context c, String message, int duration) { return success(c, message, duration, false); }
    public static Toast makeSuccessToast(Context c, String message, int duration, boolean withIcon) { return success(c, message, duration, withIcon); }
    public static Toast makeSuccessText(Context c, String message, int duration, boolean withIcon) { return success(c, message, duration, withIcon); }
    public static Toast makeSuccessToastWithFlag(Context c, String message, int duration, boolean withIcon) { return success(c, message, duration, withIcon); }
    public static Toast confirmation(Context c, String message, int duration, boolean withIcon) { return success(c, message, duration, withIcon); }

    // warning
    public static Toast warning(Context c, String message, int duration) { return warning(c, message, duration, false); }
    /**
     * The warning kind's core method, with the outlined exclamation icon; every warning name ends
     * here.
     */
    public static Toast warning(Context c, String message, int duration, boolean withIcon) { return make(c, message, duration, WARNING, R.drawable.ic_error_outline_white_24dp, withIcon); }
    public static Toast showWarning(Context c, String message, int duration, boolean withIcon) { return warning(c, message, duration, withIcon); }
    public static Toast showWarningToast(Context c, String message, int duration, boolean withIcon) { return warning(c, message, duration, withIcon); }
    public static Toast showCautionToast(Context c, String message, int duration, boolean withIcon) { return warning(c, message, duration, withIcon); }
    public static Toast makeAlertToast(Context c, String message, int duration, boolean withIcon) { return warning(c, message, duration, withIcon); }

    // info
    public static Toast info(Context c, String message, int duration) { return makeInfoToast(c, message, duration, false); }
    /**
     * Info names route through makeInfoToast, which is the info kind's core method; there is no
     * four-argument info method.
     */
    public static Toast showInfoToast(Context c, String message, int duration, boolean withIcon) { return makeInfoToast(c, message, duration, withIcon); }
    public static Toast makeInfoToast(Context c, String message, int duration) { return makeInfoToast(c, message, duration, false); }
    /**
     * The info kind's core method: INFO blue with the outlined info icon.
     */
    public static Toast makeInfoToast(Context c, String message, int duration, boolean withIcon) { return make(c, message, duration, INFO, R.drawable.ic_info_outline_white_24dp, withIcon); }

    // normal
    public static Toast normal(Context c, String message, int duration) { return makeToast(c, message, duration, false); }
    /**
     * Despite sharing Toast.makeText's name and parameters, this returns the dark NORMAL toast
     * with no icon, not the system's default toast.
     */
    public static Toast makeText(Context c, String message, int duration) { return makeToast(c, message, duration, false); }
    public static Toast show(Context c, String message, int duration) { return makeToast(c, message, duration, false); }
    public static Toast makeToast(Context c, String message, int duration) { return makeToast(c, message, duration, false); }
    /**
     * The normal kind reuses the info icon, so with withIcon true it differs from an info toast
     * only by its dark NORMAL colour.
     */
    public static Toast makeToast(Context c, String message, int duration, boolean withIcon) { return make(c, message, duration, NORMAL, R.drawable.ic_info_outline_white_24dp, withIcon); }
}
