/*
 * Stand-in for Firebase Authentication's phone verification (com.google.firebase.auth; Firebase is
 * not served by any registry): verifyPhoneNumber "sends" a random 6-digit code (logged like an SMS,
 * and readable by tests through lastSentCode()) and reports onCodeSent later on the main looper;
 * a credential signs in only with that code.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> sent = new HashMap<>();
    private static String lastSentCode;

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /** For tests: the code of the last "SMS" sent, or null. */
    public static synchronized String lastSentCode() {
        return lastSentCode;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            FirebaseTasks.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect: " + phoneNumber)));
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        synchronized (PhoneAuthProvider.class) {
            sent.put(verificationId, new String[]{phoneNumber, code});
            lastSentCode = code;
        }
        Log.i("SMS", "To " + phoneNumber + ": " + code + " is your verification code.");
        FirebaseTasks.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null || verificationId.isEmpty() || code == null || code.isEmpty()) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without a verification id and a code.");
        }
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The phone number the credential proves, or the failure a wrong code gets. */
    static synchronized String verifiedPhone(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        String[] record = sent.get(credential.verificationId);
        if (record == null) {
            throw new FirebaseAuthInvalidCredentialsException("The verification ID used to create the phone auth credential is invalid.");
        }
        if (!record[1].equals(credential.smsCode)) {
            throw new FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.");
        }
        return record[0];
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
