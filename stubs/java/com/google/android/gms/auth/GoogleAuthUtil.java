// Stand-in for Google Play services' GoogleAuthUtil (sign-in service): issues the OAuth token of a signed-in
// account as "standin:<account name>", which the stand-in Google servers take as that account's credential.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        return "standin:" + accountName;
    }

    /** The stand-in's tokens do not expire, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }
}
