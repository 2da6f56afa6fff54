// Stand-in for com.orhanobut:logger (not served here): the members this project calls, handing each line
// to the adapters added, which pass it on to android.util.Log.
package com.orhanobut.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {
    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void clearLogAdapters() {
        adapters.clear();
    }

    public static void d(Object object) {
        // String.valueOf prints an array as its type and hash, unlike the library, whose d(Object)
        // prints the array's elements.
        log(Log.DEBUG, String.valueOf(object));
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        String text = null;
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, null)) {
                if (text == null) text = args.length == 0 ? message : String.format(message, args);
                adapter.log(priority, null, text);
            }
        }
    }
}
