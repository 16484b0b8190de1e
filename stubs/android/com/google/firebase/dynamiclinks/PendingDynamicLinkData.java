// Stand-in for com.google.firebase:firebase-dynamic-links (not served here): the deep link a
// dynamic link that opened the app carries (FirebaseDynamicLinks.getDynamicLink).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
