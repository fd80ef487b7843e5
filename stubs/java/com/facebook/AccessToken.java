// Stand-in for the Facebook SDK's AccessToken: the current token of the signed-in test user, kept in memory.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }
}
