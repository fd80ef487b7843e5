// Stand-in for the Facebook SDK's FacebookSdk (sign-in/share service): reads the app id from the manifest; no network.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static String applicationId;

    public static synchronized void sdkInitialize(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            applicationId = ai.metaData == null ? null : ai.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        if (applicationId == null) {
            throw new FacebookException("A valid Facebook app id must be set in the AndroidManifest.xml");
        }
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
