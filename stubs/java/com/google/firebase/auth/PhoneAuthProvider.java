// Stand-in for firebase-auth's PhoneAuthProvider (not served here; no SMS service): verifyPhoneNumber
// makes a 6-digit code for the number and "sends" it by writing it to the log (tag PhoneAuthProvider),
// then reports onCodeSent with a new verification id, and onCodeAutoRetrievalTimeOut once the timeout
// has passed, on the main looper. A number that is not "+" and 6 to 15 digits gets
// onVerificationFailed(FirebaseAuthInvalidCredentialsException). getCredential pairs an id with the
// code typed; FirebaseAuth.signInWithCredential checks it against the code sent.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    /** Code and phone number sent under each verification id. */
    private final Map<String, String[]> sent = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onVerificationCompleted(PhoneAuthCredential credential) {
        }

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    /** Lets a later verifyPhoneNumber send a new code to the same number. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{6,15}")) {
            mainHandler.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("invalid phone number: " + phoneNumber)));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[]{code, phoneNumber});
        }
        Log.i(TAG, "verification code for " + phoneNumber + ": " + code);
        mainHandler.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        mainHandler.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), unit.toMillis(timeout));
    }

    /** The phone number the credential's code was sent to, or null when the code does not match. */
    String check(PhoneAuthCredential credential) {
        synchronized (sent) {
            String[] entry = sent.get(credential.verificationId);
            if (entry == null || !entry[0].equals(credential.smsCode)) {
                return null;
            }
            sent.remove(credential.verificationId);
            return entry[1];
        }
    }
}
