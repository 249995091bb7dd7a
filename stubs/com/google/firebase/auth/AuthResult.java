/*
 * Stand-in for Firebase Authentication's AuthResult (com.google.firebase.auth; Firebase is not
 * served by any registry): the user a sign-in signed in.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
