/*
 * Replacement for Cloud Firestore's DocumentReference (com.google.firebase.firestore; Firebase is
 * not served by any registry): reads, writes and watches one document of the in-memory store.
 */
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseTasks.succeedLater(new DocumentSnapshot(path, FirebaseFirestore.read(path)));
    }

    /** Replaces the whole document with the given map's fields. */
    public Task<Void> set(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map.");
        }
        FirebaseFirestore.write(path, FirebaseFirestore.encode((Map<?, ?>) data, FirebaseFirestore.serverTime()));
        return FirebaseTasks.succeedLater(null);
    }

    /** Changes the given fields of an existing document; fails when the document is missing. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.class) {
            Map<String, Object> current = FirebaseFirestore.read(path);
            if (current == null) {
                return FirebaseTasks.failLater(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + path));
            }
            Map<String, Object> fields = new LinkedHashMap<>(current);
            fields.putAll(FirebaseFirestore.encode(data, FirebaseFirestore.serverTime()));
            FirebaseFirestore.write(path, fields);
        }
        return FirebaseTasks.succeedLater(null);
    }

    /** First the current document, then each change of it. */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.watch(new FirebaseFirestore.Watch() {
            private boolean delivered;
            private Map<String, Object> last;

            @Override
            void refresh() {
                Map<String, Object> now = FirebaseFirestore.read(path);
                if (delivered && Objects.equals(last, now)) {
                    return;
                }
                delivered = true;
                last = now;
                final DocumentSnapshot snapshot = new DocumentSnapshot(path, now);
                deliver(() -> listener.onEvent(snapshot, null));
            }
        });
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.scoped(activity, addSnapshotListener(listener));
    }
}
