/*
 * Stand-in for the OneSignal push SDK, which no registry serves (the 3.x/4.x API the app calls).
 * Sends no push: it records the tags and the external user id, in static fields tests may read.
 */
package com.onesignal;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OneSignal {

    /** The tags sent so far, by key (a later value replaces an earlier one). */
    public static final Map<String, String> tags = new ConcurrentHashMap<>();
    /** The last external user id set. */
    public static volatile String externalUserId;

    public interface OSExternalUserIdUpdateCompletionHandler {
        void onComplete(JSONObject results);
    }

    public static void sendTags(JSONObject keyValues) {
        for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tags.put(key, String.valueOf(keyValues.opt(key)));
        }
    }

    public static void setExternalUserId(String externalId, OSExternalUserIdUpdateCompletionHandler handler) {
        externalUserId = externalId;
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject results = new JSONObject();
            try {
                results.put("push", new JSONObject().put("success", true));
            } catch (JSONException ignored) {
            }
            if (handler != null) handler.onComplete(results);
        });
    }
}
