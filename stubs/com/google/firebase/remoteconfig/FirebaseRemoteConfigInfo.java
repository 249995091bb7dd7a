/*
 * Replacement for Firebase Remote Config's info, old API (com.google.firebase.remoteconfig;
 * Firebase is not served by any registry): the settings in force.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings settings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
