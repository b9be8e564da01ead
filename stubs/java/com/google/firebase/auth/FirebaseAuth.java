// Stand-in for firebase-auth's FirebaseAuth (not served here; sign-in is not rebuilt): keeps the user
// signed in on this device for as long as the process runs. signInWithCredential checks a phone
// credential against the code PhoneAuthProvider sent and signs that number in, or fails with
// FirebaseAuthInvalidCredentialsException; auth state listeners hear of each sign-in and sign-out.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String phoneNumber = credential instanceof PhoneAuthCredential
                ? PhoneAuthProvider.getInstance().check((PhoneAuthCredential) credential) : null;
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("the verification code is invalid"));
        }
        final FirebaseUser user = new FirebaseUser(phoneNumber);
        setCurrentUser(user);
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        List<AuthStateListener> toTell;
        synchronized (this) {
            currentUser = user;
            toTell = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : toTell) {
            listener.onAuthStateChanged(this);
        }
    }
}
