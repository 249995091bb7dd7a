/*
 * Replacement for Cloud Firestore's ListenerRegistration (com.google.firebase.firestore; Firebase
 * is not served by any registry): remove() stops a snapshot listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
