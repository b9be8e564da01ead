// Stand-in for firebase-appindexing (not served here): a user action on a page of the app.
package com.google.firebase.appindexing;

public interface Action {
}
