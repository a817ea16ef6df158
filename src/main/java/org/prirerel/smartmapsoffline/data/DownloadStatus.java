/*
 * Lists download states, each pairing a numeric code with a status string resource and a substatus
 * resource. The two-argument constructor fills the substatus with status_substatus_empty, which
 * getFullStatusString uses to decide whether to show a substatus at all. fromCode maps a stored
 * code back to a constant, and toString gives the code as text, so the two convert in both
 * directions.
 */
package org.prirerel.smartmapsoffline.data;

import android.content.res.Resources;

import org.prirerel.smartmapsoffline.R;

public enum DownloadStatus {
    PENDING(100, R.string.status_pending), // in queue
    WAITING(101, R.string.status_waiting), // wait server response
    RUNNING(102, R.string.status_running), // download started
    SUCCESS(200, R.string.status_success),
    /**
     * Its code 150 lies between RUNNING and SUCCESS even though it is declared after SUCCESS, so
     * ordinal order and code order differ here.
     */
    UNZIPPING(150, R.string.status_unzipping), // unzip in progress
    CANCELLED (301, R.string.status_cancelled),
    FAILURE_UNKNOWN (300, R.string.status_failure, R.string.status_failure_unknown),
    FAILURE_DISK_SPACE (302, R.string.status_failure, R.string.status_failure_disk_space),
    FAILURE_DISK_WRITE_ERROR (303, R.string.status_failure, R.string.status_failure_disk_write_error),
    FAILURE_SERVER_ERROR (304, R.string.status_failure, R.string.status_failure_server_error),
    FAILURE_SERVER_RETRY_COUNT_REACHED (305, R.string.status_failure, R.string.status_failure_server_retry_count_reached),
    FAILURE_SERVER_FILE_FORBIDDEN(306, R.string.status_failure, R.string.status_failure_server_file_forbidden),
    FAILURE_SERVER_FILE_NOT_FOUND(307, R.string.status_failure, R.string.status_failure_server_file_not_found),
    FAILURE_SERVER_FILE_GONE(308, R.string.status_failure, R.string.status_failure_server_file_gone);

    public final int code;
    public final int statusRes;
    public final int substatusRes;

    DownloadStatus(int code, int statusRes) {
        this(code, statusRes, R.string.status_substatus_empty);
    }

    DownloadStatus(int code, int statusRes, int substatusRes) {
        this.code = code;
        this.statusRes = statusRes;
        this.substatusRes = substatusRes;
    }

    /**
     * Compares against each constant's code in turn; the codes are unique, so the order of checks
     * does not change the result. A code matching none, such as 0 or 999, falls back to PENDING
     * rather than failing.
     */
    public static DownloadStatus fromCode(int code) {
        if (code == PENDING.code)
            return PENDING;
        if (code == WAITING.code)
            return WAITING;
        if (code == RUNNING.code)
            return RUNNING;
        if (code == SUCCESS.code)
            return SUCCESS;
        if (code == UNZIPPING.code)
            return UNZIPPING;
        if (code == CANCELLED.code)
            return CANCELLED;
        if (code == FAILURE_UNKNOWN.code)
            return FAILURE_UNKNOWN;
        if (code == FAILURE_DISK_SPACE.code)
            return FAILURE_DISK_SPACE;
        if (code == FAILURE_DISK_WRITE_ERROR.code)
            return FAILURE_DISK_WRITE_ERROR;
        if (code == FAILURE_SERVER_ERROR.code)
            return FAILURE_SERVER_ERROR;
        if (code == FAILURE_SERVER_FILE_FORBIDDEN.code)
            return FAILURE_SERVER_FILE_FORBIDDEN;
        if (code == FAILURE_SERVER_FILE_GONE.code)
           return FAILURE_SERVER_FILE_GONE;
        if (code == FAILURE_SERVER_FILE_NOT_FOUND.code)
            return FAILURE_SERVER_FILE_NOT_FOUND;
        if (code == FAILURE_SERVER_RETRY_COUNT_REACHED.code)
            return FAILURE_SERVER_RETRY_COUNT_REACHED;
        else
            return PENDING;
    }

    public String getStatusString(Resources res) {
        return res.getString(statusRes);
    }

    public String getSubstatusString(Resources res) {
        return res.getString(substatusRes);
    }

    public String getFullStatusString(Resources res) {
        // Only failure constants carry a real substatus, so FAILURE_DISK_SPACE gives the failure
        // text followed by the disk-space text in parentheses, while SUCCESS gives just its status
        // text.
        if (substatusRes != R.string.status_substatus_empty)
            return res.getString(statusRes) + " (" + res.getString(substatusRes) + ")";
        else
            return res.getString(statusRes);
    }

    /**
     * Returns the code, not the name, so SUCCESS prints as 200 when concatenated or logged.
     */
    @Override public String toString() {
        return Integer.toString(code);
    }

}
