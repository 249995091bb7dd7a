/*
 * Replacement for Cloud Firestore's exception (com.google.firebase.firestore; Firebase is not
 * served by any registry), e.g. the failure of an update of a missing document.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
