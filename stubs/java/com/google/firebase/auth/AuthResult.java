// Stand-in for firebase-auth (not served here): the outcome of a sign-in, the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
