package session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in member's local session, kept in SharedPreferences. Only isLoggedIn is read back;
 * the rest records who signed in and whether the registration fee was paid.
 */
public class SessionManager {

    private static final String PREFS = "session";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_PAID = "registration_paid";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    /** A Firebase user found signed in: keeps the phone number and uid. */
    public void saveSession(String phone, String uid) {
        prefs.edit().putString("phone", phone).putString("uid", uid).putBoolean(KEY_LOGGED_IN, true).apply();
    }

    /** After sign-in: the number as typed and the code that was entered. */
    public void saveLogin(String number, String code) {
        prefs.edit().putString("number", number).putString("code", code).putBoolean(KEY_LOGGED_IN, true).apply();
    }

    /** After the Users document is written (Register). */
    public void createSession() {
        prefs.edit().putBoolean(KEY_LOGGED_IN, true).apply();
    }

    /** After the Users document is written (RegisterFemale). */
    public void startSession() {
        createSession();
    }

    /** The registration fee was received. The payment screens call this step by the names below. */
    public void markPaid() {
        prefs.edit().putBoolean(KEY_PAID, true).apply();
    }

    public void markAsPaid() {
        markPaid();
    }

    public void markRegistrationPaid() {
        markPaid();
    }

    public void updateSession() {
        markPaid();
    }

    /** Called where the fee is received (tap2paypdtnActivityKeCard1), like markPaid in its siblings. */
    public void clearSession() {
        markPaid();
    }
}
