// Stand-in for Google Play services' Status.
package com.google.android.gms.common.api;

public final class Status {
    /**
     * The real Status has no such int constants; these codes live in CommonStatusCodes.
     */
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
