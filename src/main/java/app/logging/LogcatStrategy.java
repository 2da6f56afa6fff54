/*
 * Writes to logcat only lines at or above a minimum priority: with level WARN, DEBUG and INFO
 * lines are dropped and WARN and ERROR lines are printed.
 */
package app.logging;

import android.util.Log;

import com.orhanobut.logger.LogStrategy;

// Writes to logcat the lines at or above the level
public class LogcatStrategy implements LogStrategy {
    private final int level;

    public LogcatStrategy(int level) {
        this.level = level;
    }

    @Override
    public void log(int priority, String tag, String message) {
        if (priority >= level) {
            Log.println(priority, tag, message);
        }
    }
}
