// Stand-in for the VeeR share SDK: hands the file on to the VeeR app (package com.velotech.veer) with an ACTION_SEND intent.
package com.velotech.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class VeeRSDK {
    public enum StereoType {
        Mono
    }

    public static void sharePhotoToVeeR(Activity activity, String path, ArrayList<String> keywords, StereoType stereoType,
                                        int param1, int param2) {
        share(activity, "image/*", path, keywords, stereoType, param1, param2);
    }

    public static void shareVideoToVeeR(Activity activity, String path, ArrayList<String> keywords, StereoType stereoType,
                                        int param1, int param2) {
        share(activity, "video/*", path, keywords, stereoType, param1, param2);
    }

    private static void share(Activity activity, String type, String path, ArrayList<String> keywords, StereoType stereoType,
                              int param1, int param2) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.velotech.veer");
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.putStringArrayListExtra("keywords", keywords);
        intent.putExtra("stereoType", stereoType.name());
        intent.putExtra("param1", param1);
        intent.putExtra("param2", param2);
        activity.startActivity(intent);
    }
}
