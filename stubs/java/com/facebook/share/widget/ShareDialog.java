// Stand-in for the Facebook SDK's ShareDialog: the share is accepted at once for the signed-in
// test user (logged under tag "ShareDialog"); the app registers no share callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    public enum Mode {
        AUTOMATIC
    }

    private static final String TAG = "ShareDialog";
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content, Mode mode) {
        Log.i(TAG, "Shared from " + activity.getClass().getSimpleName() + " (" + mode + "): " + content.getMediaUris());
    }
}
