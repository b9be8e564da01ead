// Stand-in for firebase-auth (not served here): the credential type signInWithCredential takes.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
