/*
 * Stand-in for Firebase Authentication's PhoneAuthCredential (com.google.firebase.auth; Firebase
 * is not served by any registry): a verification id with the code the user entered.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
