// Stand-in for Google Play services' GoogleSignInApi: keeps the signed-in test account in memory.
// The sign-in screen is stood in by the sign-in intent itself: it carries the test account, and
// returning it as the result data (RESULT_OK) signs that account in; no data means cancelled.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    static final String TEST_ACCOUNT_NAME = "test.user@gmail.com";
    static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount signedInAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT_NAME, TEST_ACCOUNT_NAME);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_NAME) == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        signedInAccount = new GoogleSignInAccount(new Account(data.getStringExtra(EXTRA_ACCOUNT_NAME), "com.google"));
        return new GoogleSignInResult(signedInAccount, new Status(Status.SUCCESS));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        if (signedInAccount == null) {
            return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null, new Status(Status.SIGN_IN_REQUIRED)));
        }
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(signedInAccount, new Status(Status.SUCCESS)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }
}
