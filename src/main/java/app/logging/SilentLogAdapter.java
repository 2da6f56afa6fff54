/*
 * Log adapter that reports every priority and tag as not loggable and discards any message it is
 * given.
 */
package app.logging;

import com.orhanobut.logger.LogAdapter;

// Logs nothing: installed when logging is disabled
public class SilentLogAdapter implements LogAdapter {
    private final LoggerConfig config;

    public SilentLogAdapter(LoggerConfig config) {
        this.config = config;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return false;
    }

    @Override
    public void log(int priority, String tag, String message) {
    }
}
