package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: a status code, 0 or less meaning success. No status
 * of the stand-in carries a resolution.
 */
public final class Status implements Result {

    private static final int INTERRUPTED = 14;

    private static final int CANCELED = 16;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public boolean hasResolution() {
        return false;
    }

    public boolean isCanceled() {
        return statusCode == CANCELED;
    }

    public boolean isInterrupted() {
        return statusCode == INTERRUPTED;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
