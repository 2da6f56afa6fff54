/*
 * Installs a logger adapter. In debug mode it is a formatted Logcat adapter tagged CDNBYE, showing
 * thread info and five stack frames and filtered by logLevel; otherwise it is a SilentLogAdapter.
 */
package app.logging;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LoggerConfig {
    private boolean debug;
    private int logLevel;

    public LoggerConfig(boolean debug, int logLevel) {
        this.debug = debug;
        this.logLevel = logLevel;
    }

    public void installAdapters() {
        if (this.debug) {
            PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(5)
                    .methodOffset(5)
                    .logStrategy(new LogcatStrategy(logLevel))
                    .tag("CDNBYE")
                    .build();
            // Each call adds another adapter, so calling installAdapters twice duplicates output.
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
        } else {
            Logger.addLogAdapter(new SilentLogAdapter(this));
        }
    }
}
