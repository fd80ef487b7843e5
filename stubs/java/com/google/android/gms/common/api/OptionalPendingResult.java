// Stand-in for Google Play services' OptionalPendingResult.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    /**
     * Fixed true here; the real one can be false while the result is pending.
     */
    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
