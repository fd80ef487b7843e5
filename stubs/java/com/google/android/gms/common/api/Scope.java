// Stand-in for Google Play services' Scope (Google sign-in, play-services-auth surface).
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
