// Stand-in for the Facebook SDK's ShareContent: the base of what ShareDialog shows.
package com.facebook.share.model;

import android.net.Uri;

import java.util.List;

public abstract class ShareContent {
    /** The local media the content shares. */
    public abstract List<Uri> getMediaUris();
}
