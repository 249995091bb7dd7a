/*
 * Replacement for Cloud Firestore's snapshot listener interface (com.google.firebase.firestore;
 * Firebase is not served by any registry).
 */
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
