/*
 * Replacement for Cloud Firestore (com.google.firebase.firestore; Firebase is not served by any
 * registry): one in-memory document store per process. Writes apply at once; Task results and
 * snapshot-listener events arrive later on the main looper. The server's configuration documents
 * that the app only reads are seeded from firestore-seed.json (next to this file) at start and on
 * reset().
 */
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTasks;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    /** Document path -> fields. A stored map is never changed: each write puts a new one. */
    private static final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private static final List<Watch> watches = new ArrayList<>();
    private static long lastServerMicros;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    static {
        loadSeed();
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** For tests: drops every document and listener and loads the seed data again. */
    public static synchronized void reset() {
        for (Watch watch : watches) {
            watch.removed = true;
        }
        watches.clear();
        documents.clear();
        loadSeed();
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path(collectionPath, 1));
    }

    public Task<Void> enableNetwork() {
        return FirebaseTasks.succeedLater(null);
    }

    /** The store is the server's data; there is no local cache to clear. */
    public Task<Void> clearPersistence() {
        return FirebaseTasks.succeedLater(null);
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    /** Checks a slash-separated path: no empty segment, odd (collection) or even (document) length. */
    static String path(String path, int parity) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String trimmed = path.replaceAll("^/+|/+$", "");
        if (trimmed.isEmpty() || trimmed.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + path + ").");
        }
        if (trimmed.split("/").length % 2 != parity) {
            throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document")
                    + " reference. Path " + path + " has the wrong number of segments.");
        }
        return trimmed;
    }

    static synchronized Map<String, Object> read(String documentPath) {
        return documents.get(documentPath);
    }

    /** The documents directly inside a collection, by path. */
    static synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(collectionPath + "/") && key.indexOf('/', collectionPath.length() + 1) < 0) {
                found.put(key, entry.getValue());
            }
        }
        return found;
    }

    /** Stores (or with null removes) a document and lets every listener see the change. */
    static synchronized void write(String documentPath, Map<String, Object> fields) {
        if (fields == null) {
            documents.remove(documentPath);
        } else {
            documents.put(documentPath, fields);
        }
        for (Watch watch : new ArrayList<>(watches)) {
            watch.refresh();
        }
    }

    static synchronized ListenerRegistration watch(Watch watch) {
        watches.add(watch);
        watch.refresh();
        return watch;
    }

    /** Removes the listener when the activity is destroyed. */
    static ListenerRegistration scoped(final Activity activity, final ListenerRegistration registration) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    registration.remove();
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        return registration;
    }

    /** The time the server gives one write; strictly increasing, in microseconds. */
    static synchronized Timestamp serverTime() {
        lastServerMicros = Math.max(System.currentTimeMillis() * 1000L, lastServerMicros + 1);
        return new Timestamp(lastServerMicros / 1000000L, (int) (lastServerMicros % 1000000L) * 1000);
    }

    /** Converts written data to stored values: whole numbers to Long, dates to Timestamp. */
    static Map<String, Object> encode(Map<?, ?> map, Timestamp serverTime) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            fields.put(String.valueOf(entry.getKey()), encodeValue(entry.getValue(), serverTime));
        }
        return fields;
    }

    static Object encodeValue(Object value, Timestamp serverTime) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp
                || value instanceof DocumentReference) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value == FieldValue.SERVER_TIMESTAMP) {
            return serverTime;
        }
        if (value instanceof Map) {
            return encode((Map<?, ?>) value, serverTime);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(encodeValue(item, serverTime));
            }
            return list;
        }
        throw new IllegalArgumentException("Invalid data. Unsupported type: " + value.getClass().getName());
    }

    private static void loadSeed() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("firestore-seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("documents");
            Timestamp time = serverTime();
            for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String documentPath = keys.next();
                documents.put(path(documentPath, 0), encode((Map<?, ?>) fromJson(seed.get(documentPath)), time));
            }
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("Firestore seed data firestore-seed.json unreadable", e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** A snapshot listener: refresh() works out what changed and delivers it later on the main looper. */
    abstract static class Watch implements ListenerRegistration {
        volatile boolean removed;

        abstract void refresh();

        void deliver(final Runnable event) {
            FirebaseTasks.post(() -> {
                if (!removed) {
                    event.run();
                }
            });
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.class) {
                removed = true;
                watches.remove(this);
            }
        }
    }
}
