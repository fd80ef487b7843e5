// Stand-in for Google Play services' GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Keeps only the Account, while the real class also gives the email, id and display name.
 */
public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
