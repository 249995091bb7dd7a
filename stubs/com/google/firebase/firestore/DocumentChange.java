/*
 * Replacement for Cloud Firestore's DocumentChange (com.google.firebase.firestore; Firebase is not
 * served by any registry): one document added to, modified in or removed from a query's result.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentChange {

    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** The changes from one result to the next (all ADDED when there was none before). */
    static List<DocumentChange> between(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        Map<String, QueryDocumentSnapshot> now = new HashMap<>();
        if (before != null) {
            for (QueryDocumentSnapshot document : before) {
                old.put(document.path, document);
            }
        }
        for (QueryDocumentSnapshot document : after) {
            now.put(document.path, document);
        }
        List<DocumentChange> changes = new ArrayList<>();
        if (before != null) {
            for (QueryDocumentSnapshot document : before) {
                if (!now.containsKey(document.path)) {
                    changes.add(new DocumentChange(Type.REMOVED, document));
                }
            }
        }
        for (QueryDocumentSnapshot document : after) {
            QueryDocumentSnapshot previous = old.get(document.path);
            if (previous == null) {
                changes.add(new DocumentChange(Type.ADDED, document));
            } else if (!previous.data.equals(document.data)) {
                changes.add(new DocumentChange(Type.MODIFIED, document));
            }
        }
        return changes;
    }
}
