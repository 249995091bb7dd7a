/*
 * Replacement for Firebase's com.google.firebase.FirebaseTooManyRequestsException (Firebase is
 * not served by any registry): a request refused because too many were made.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
