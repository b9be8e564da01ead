// Stand-in for firebase-dynamic-links' FirebaseDynamicLinks (the link service can't be had here): as
// the library, it needs the default FirebaseApp to have started; createDynamicLink gives a builder
// of the long link (see DynamicLink).
package com.google.firebase.dynamiclinks;

import com.google.firebase.FirebaseApp;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static synchronized FirebaseDynamicLinks getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
