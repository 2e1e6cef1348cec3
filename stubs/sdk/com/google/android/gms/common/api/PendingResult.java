/* Stand-in for Google Play services (stubs/): a call whose result is handed to a callback. */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** The calls here end at once, so the callback gets the result at once. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
