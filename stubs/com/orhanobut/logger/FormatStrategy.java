// Stand-in for com.orhanobut:logger (not served here): formats a line and hands it to a LogStrategy.
package com.orhanobut.logger;

public interface FormatStrategy {
    void log(int priority, String tag, String message);
}
