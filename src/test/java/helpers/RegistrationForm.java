package helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.NumberPicker;

import com.dallatra.bemydatezambia.GenderActivity;
import com.google.firebase.firestore.FieldValue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a member does on the registration forms (Register, RegisterFemale), and what they leave. */
public final class RegistrationForm {

    private RegistrationForm() {
    }

    /** The form GenderActivity opens when this gender ("Man" or "Woman") is tapped. */
    public static Activity form(String gender) {
        Activity genderScreen = Host.launch(GenderActivity.class);
        Ui.clickText(genderScreen.getWindow().getDecorView(), gender);
        return Host.follow();
    }

    /** Taps "Select photo"; the gallery answers with a small real PNG; the form gets the picker's result. */
    public static void pickPhoto(Activity form) {
        Ui.tap(form, "Select photo");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        Profiles.answerPicker(form, picked);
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

    /** Turns the three wheels of the form's date popup to the date, then taps its button. */
    public static void turnDateWheels(Dialog popup, int year, int month, int day, String button) {
        List<NumberPicker> wheels = Ui.all(popup.getWindow().getDecorView(), NumberPicker.class);
        wheels.get(0).setValue(year);
        wheels.get(1).setValue(month);
        wheels.get(2).setValue(day);
        Ui.clickText(popup.getWindow().getDecorView(), button);
        Host.idle();
    }

    /** The fee is paid: PaidUsers/{uid} as the payment screens write it after an approved payment. */
    public static void paid(String uid) {
        Map<String, Object> paid = new HashMap<>();
        paid.put("user_id", uid);
        paid.put("donated_timestamp", FieldValue.serverTimestamp());
        paid.put("status", "donated");
        Host.write("PaidUsers", uid, paid);
    }
}
