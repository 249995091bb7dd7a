/*
 * Replacement for Cloud Firestore's FieldValue (com.google.firebase.firestore; Firebase is not
 * served by any registry): serverTimestamp() is stored as the write's server time, a Timestamp.
 */
package com.google.firebase.firestore;

public final class FieldValue {

    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
