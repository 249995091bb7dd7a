/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth; Firebase is not served by any
 * registry), a sign-in service: one signed-in user per process. Phone sign-in accepts only the code
 * PhoneAuthProvider "sent"; one account (uid) per phone number. A custom token's account has the
 * token as its uid, and as its phone number when the token is one (+ and digits), as the server
 * that issues the tokens sets it up. Results arrive later on the main looper.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, String> uidByPhone = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests: signs the given user in at once, as a finished sign-in would. */
    public static synchronized FirebaseUser signInForTest(String uid, String phoneNumber) {
        currentUser = new FirebaseUser(uid, phoneNumber);
        return currentUser;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return FirebaseTasks.later(() -> {
            String phoneNumber = PhoneAuthProvider.verifiedPhone(credential);
            synchronized (FirebaseAuth.class) {
                String uid = uidByPhone.get(phoneNumber);
                if (uid == null) {
                    uid = newUid();
                    uidByPhone.put(phoneNumber, uid);
                }
                return signedIn(new FirebaseUser(uid, phoneNumber));
            }
        });
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return FirebaseTasks.later(() -> {
            if (token == null || token.isEmpty()) {
                throw new IllegalArgumentException("Custom token must not be empty.");
            }
            return signedIn(new FirebaseUser(token, token.matches("\\+[1-9][0-9]{6,14}") ? token : null));
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Removes the account (a later phone sign-in of its number gets a new uid) and signs it out. */
    static synchronized void delete(FirebaseUser user) {
        uidByPhone.values().remove(user.getUid());
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) {
            currentUser = null;
        }
    }

    private static synchronized AuthResult signedIn(FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }

    private static String newUid() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(letters.charAt(random.nextInt(letters.length())));
        }
        return uid.toString();
    }
}
