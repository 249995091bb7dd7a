/*
 * Part of the Firebase replacements in stubs/ (not a class of the real library): completes the
 * served play-services-tasks Tasks of the Firestore, Auth, Storage and Remote Config replacements
 * later on the main looper, never inline, as the real services answer asynchronously.
 */
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class FirebaseTasks {

    private FirebaseTasks() {
    }

    /** Runs the runnable later on the main looper. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A Task that runs the work later on the main looper and completes with its result or exception. */
    public static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            source.setResult(result);
        });
        return source.getTask();
    }

    /** A Task that succeeds later with the given result. */
    public static <T> Task<T> succeedLater(T result) {
        return later(() -> result);
    }

    /** A Task that fails later with the given exception. */
    public static <T> Task<T> failLater(Exception error) {
        return later(() -> {
            throw error;
        });
    }
}
