// Stand-in for Play services' PendingResult (play-services-basement): a result that is already
// known and is handed to the callback at once.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }

    public R await() {
        return result;
    }
}
