package helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** What a member does on the registration forms (Register, RegisterFemale), and what they leave. */
public final class RegistrationForm {

    private RegistrationForm() {
    }

    public static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    public static void tap(Activity form, String text) {
        Ui.clickText(form.getWindow().getDecorView(), text);
        Host.idle();
    }

    /** Taps "Select photo"; the gallery answers with a small real PNG; the form gets the picker's result. */
    public static void pickPhoto(Activity form) {
        tap(form, "Select photo");
        Intent pickerRequest = Host.nextStarted();
        Activity picker = Host.launch(pickerRequest);
        Intent galleryRequest = Host.nextStarted();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(picker).receiveResult(galleryRequest, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(form).receiveResult(pickerRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.follow();
    }

    /** Taps the date of birth field and sets the date dialog (month from 0, as the dialog's). */
    public static void pickBirthDate(Activity form, int year, int month, int day) {
        form.findViewById(com.dallatra.bemydatezambia.R.id.dob).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Opens the searchable spinner and taps the item. */
    public static void choose(Activity form, int spinnerId, String item) {
        form.findViewById(spinnerId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = listIn(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The fee is paid: PaidUsers/{uid} as the payment screens write it after an approved payment. */
    public static void paid(String uid) {
        Map<String, Object> paid = new HashMap<>();
        paid.put("user_id", uid);
        paid.put("donated_timestamp", FieldValue.serverTimestamp());
        paid.put("status", "donated");
        FirebaseFirestore.getInstance().collection("PaidUsers").document(uid).set(paid);
        Host.idle();
    }

    /** The stored document's fields, or null when there is none. */
    public static Map<String, Object> document(String collection, String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        Host.idle();
        return read.getResult().exists() ? read.getResult().getData() : null;
    }
}
