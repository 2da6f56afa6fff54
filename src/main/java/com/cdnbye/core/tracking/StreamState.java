/*
 * Static volatile fields shared between threads: P2pEngine writes the playlist values and the
 * cache folder, SegmentHttpLoader writes range support, and any thread may read them.
 */
package com.cdnbye.core.tracking;

// The state of the stream being played, as the proxy found it in its playlist and segment responses
public class StreamState {
    private static volatile boolean live;
    private static volatile long lastSn;
    private static volatile String cacheDir;
    private static volatile boolean rangeSupported;

    // whether the stream is live (its playlist has no ENDLIST)
    public static boolean isLive() {
        return live;
    }

    // the last SN of a VOD playlist
    public static long getLastSn() {
        return lastSn;
    }

    // the cache folder
    public static String getCacheDir() {
        return cacheDir;
    }

    // whether an HTTP Range request may continue a partial download (the origin accepts byte ranges)
    public static boolean isRangeSupported() {
        return rangeSupported;
    }

    /**
     * Called for each media playlist the proxy serves, with the last sn it rewrote; both values
     * are written for live streams too.
     */
    public static void setPlaylist(boolean isLive, long lastSnOfVod) {
        live = isLive;
        lastSn = lastSnOfVod;
    }

    public static void setCacheDir(String folder) {
        cacheDir = folder;
    }

    public static void setRangeSupported(boolean acceptsRanges) {
        rangeSupported = acceptsRanges;
    }
}
