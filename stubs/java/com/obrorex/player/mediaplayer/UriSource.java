// Stand-in for UriSource of the media player library the app imports (no registry serves it): a media source named by a Uri.
package com.obrorex.player.mediaplayer;

import android.content.Context;
import android.net.Uri;

public class UriSource {
    private final Context context;
    private final Uri uri;

    public UriSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    Context getContext() {
        return context;
    }

    Uri getUri() {
        return uri;
    }
}
