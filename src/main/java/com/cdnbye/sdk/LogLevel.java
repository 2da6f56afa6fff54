/*
 * Named levels that carry android.util.Log priorities, from VERBOSE lowest to ERROR highest, for
 * threshold comparisons.
 */
package com.cdnbye.sdk;

import android.util.Log;

public enum LogLevel {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
