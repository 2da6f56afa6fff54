package com.cdnbye.core.tracking;

// The state of the stream being played, as the proxy found it in its playlist and segment responses
public class a_2 {
    private static volatile boolean live;
    private static volatile long lastSn;
    private static volatile String cacheDir;
    private static volatile boolean rangeSupported;

    // whether the stream is live (its playlist has no ENDLIST)
    public static boolean h() {
        return live;
    }

    // the last SN of a VOD playlist
    public static long c() {
        return lastSn;
    }

    // the cache folder
    public static String b() {
        return cacheDir;
    }

    // whether an HTTP Range request may continue a partial download (the origin accepts byte ranges)
    public static boolean g() {
        return rangeSupported;
    }

    public static void a(boolean isLive, long lastSnOfVod) {
        live = isLive;
        lastSn = lastSnOfVod;
    }

    public static void a(String folder) {
        cacheDir = folder;
    }

    public static void a(boolean acceptsRanges) {
        rangeSupported = acceptsRanges;
    }
}
