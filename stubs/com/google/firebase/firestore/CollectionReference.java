/*
 * Replacement for Cloud Firestore's CollectionReference (com.google.firebase.firestore; Firebase
 * is not served by any registry): a query over all documents of a collection of the in-memory store.
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        return new DocumentReference(FirebaseFirestore.path(collectionPath + "/" + documentPath, 0));
    }
}
