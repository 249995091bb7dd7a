/*
 * Replacement for Cloud Storage for Firebase (com.google.firebase.storage; Firebase is not served
 * by any registry): objects are files under the app's files folder (firebase-storage/<path>).
 */
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The file that holds the object at the given path. */
    static File file(String path) {
        return new File(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"), path);
    }
}
