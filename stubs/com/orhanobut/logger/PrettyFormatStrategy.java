// Stand-in for com.orhanobut:logger (not served here): adds the thread's name and the calling methods to a line.
package com.orhanobut.logger;

public class PrettyFormatStrategy implements FormatStrategy {
    private final Builder builder;

    private PrettyFormatStrategy(Builder builder) {
        this.builder = builder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        // No borders and no chunking of long messages, unlike the library's bordered, chunked
        // output.
        StringBuilder text = new StringBuilder();
        if (builder.showThreadInfo) text.append("Thread: ").append(Thread.currentThread().getName()).append('\n');
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int first = 0;
        while (first < trace.length && !trace[first].getClassName().equals(Logger.class.getName())) first++;
        while (first < trace.length && trace[first].getClassName().startsWith("com.orhanobut.logger")) first++;
        first += builder.methodOffset;
        for (int i = first; i < Math.min(trace.length, first + builder.methodCount); i++) {
            text.append(trace[i]).append('\n');
        }
        builder.logStrategy.log(priority, onceOnlyTag != null ? onceOnlyTag : builder.tag, text.append(message).toString());
    }

    public static class Builder {
        /**
         * Defaults here are all false, 0 or null; the library's are thread info on, two methods
         * and the tag PRETTY_LOGGER.
         */
        boolean showThreadInfo;
        int methodCount;
        int methodOffset;
        LogStrategy logStrategy;
        String tag;

        public Builder showThreadInfo(boolean showThreadInfo) {
            this.showThreadInfo = showThreadInfo;
            return this;
        }

        public Builder methodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Builder methodOffset(int methodOffset) {
            this.methodOffset = methodOffset;
            return this;
        }

        public Builder logStrategy(LogStrategy logStrategy) {
            this.logStrategy = logStrategy;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
