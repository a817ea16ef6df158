package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult. The stand-in's calls finish at once, so the
 * result is already there and a callback gets it as soon as it is set.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
