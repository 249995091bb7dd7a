/*
 * Replacement for Cloud Storage for Firebase's StorageReference (com.google.firebase.storage;
 * Firebase is not served by any registry): a path; uploads write the file, the download URL is the
 * file's Uri. Both finish later on the main looper, in the order they were asked for.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(joined);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(FirebaseTasks.later(() -> {
            File file = FirebaseStorage.file(path);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new UploadTask.TaskSnapshot();
        }));
    }

    public Task<Uri> getDownloadUrl() {
        return FirebaseTasks.later(() -> {
            File file = FirebaseStorage.file(path);
            if (!file.isFile()) {
                throw new FirebaseException("Object does not exist at location: " + path);
            }
            return Uri.fromFile(file);
        });
    }
}
