/*
 * Stand-in for Google Analytics v3 for Android (Logger), written for this project: messages at
 * or above the set level go to the Android log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {

    public enum LogLevel { INFO, WARNING }

    private LogLevel level = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    void info(String message) {
        if (level.compareTo(LogLevel.INFO) <= 0) {
            Log.i("GAV3", message);
        }
    }
}
