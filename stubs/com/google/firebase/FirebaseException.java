/*
 * Replacement for Firebase's base exception (com.google.firebase.FirebaseException; Firebase is
 * not served by any registry).
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
