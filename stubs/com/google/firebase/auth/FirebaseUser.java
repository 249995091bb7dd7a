/*
 * Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase.auth; Firebase is not
 * served by any registry): a signed-in account's uid and phone number.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTasks;

public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<Void> delete() {
        return FirebaseTasks.later(() -> {
            FirebaseAuth.delete(this);
            return null;
        });
    }
}
