/*
 * Replacement for Cloud Storage for Firebase's UploadTask (com.google.firebase.storage; Firebase is
 * not served by any registry): the Task of one upload, its listeners run on the main looper.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards each listener and each state query to the wrapped upload Task, and complete listeners
 * receive this task. Unlike Firebase's UploadTask, its TaskSnapshot carries no byte counts,
 * metadata or reference, and the task has no pause, resume, cancel or progress listeners.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final Task<TaskSnapshot> upload;

    UploadTask(Task<TaskSnapshot> upload) {
        this.upload = upload;
    }

    /** The state of a finished upload. */
    public static class TaskSnapshot {
    }

    @Override
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        upload.addOnCompleteListener(task -> listener.onComplete(this));
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        upload.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        upload.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        upload.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        upload.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        upload.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        upload.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return upload.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return upload.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return upload.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return upload.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return upload.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return upload.isSuccessful();
    }
}
