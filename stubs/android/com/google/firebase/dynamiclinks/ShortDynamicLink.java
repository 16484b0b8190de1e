// Stand-in for com.google.firebase:firebase-dynamic-links (not served here): the result of
// DynamicLink.Builder.buildShortDynamicLink (the long link, as nothing shortens it here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
