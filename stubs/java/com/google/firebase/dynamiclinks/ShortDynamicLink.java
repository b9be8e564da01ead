// Stand-in for firebase-dynamic-links' ShortDynamicLink: the link DynamicLink.Builder hands back, and
// its preview (the same link with d=1).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
