package helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a person sees in a view tree and does on a screen: the texts shown, typing, tapping, picking. */
public final class Ui {

    private Ui() {
    }

    /** The texts of the shown TextViews (buttons included) under root. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** Clicks the shown view whose text is this one. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("No view shows \"" + text + "\" in " + texts(root));
        view.performClick();
    }

    /** Taps the view showing this text on the screen, and lets its work run. */
    public static void tap(Activity screen, String text) {
        clickText(screen.getWindow().getDecorView(), text);
        Host.idle();
    }

    /** Taps the field (Robolectric's activity keeps its own focus record) and types. */
    public static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field);
        field.setText(text);
    }

    /** The text the screen's view shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the (searchable) spinner's list and taps the item. */
    public static void choose(View spinner, String item) {
        spinner.performClick();
        tapItem(all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0), item);
    }

    /** Taps the list's item showing this text. */
    public static void tapItem(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    /** The views of this type under root, in order. */
    public static <T> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i), type));
        }
        return out;
    }

    /** The texts of the dialogs showing now. */
    public static List<String> dialogs() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** Clicks the view showing this text in the showing dialogs. */
    public static void clickInDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                clickText(dialog.getWindow().getDecorView(), text);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No dialog shows " + text + " in " + dialogs());
    }

    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
