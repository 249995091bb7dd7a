/*
 * Replacement for Firebase Remote Config, old API (com.google.firebase.remoteconfig; Firebase is
 * not served by any registry): values come from the defaults and from what the console side
 * published (publish(), a test's call); fetch() takes the published values, at most once per cache
 * expiration, and activateFetched() makes them active.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> published = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private long lastFetchMillis;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** For tests: the console side publishes a value; apps see it after fetch and activateFetched. */
    public static void publish(String key, Object value) {
        synchronized (INSTANCE) {
            published.put(key, String.valueOf(value));
        }
    }

    /** For tests: forgets published, fetched and active values and the last fetch time. */
    public static void reset() {
        synchronized (INSTANCE) {
            published.clear();
            INSTANCE.fetched = null;
            INSTANCE.active = new HashMap<>();
            INSTANCE.lastFetchMillis = 0;
        }
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /** Fetches the published values unless the last fetch is younger than cacheExpirationSeconds. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return FirebaseTasks.later(() -> {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (lastFetchMillis == 0 || now - lastFetchMillis >= cacheExpirationSeconds * 1000L) {
                    fetched = new HashMap<>(published);
                    lastFetchMillis = now;
                }
            }
            return null;
        });
    }

    /** Makes the fetched values active; false when there were none not yet activated. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
