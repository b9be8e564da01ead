// Stand-in for firebase-appindexing (not served here): builds the "view" action of a named page.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action() {
            @Override
            public String toString() {
                return "ViewAction " + name + " " + url;
            }
        };
    }
}
