/*
 * Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException
 * (com.google.firebase.auth; Firebase is not served by any registry): a wrong verification code or
 * a malformed phone number.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
