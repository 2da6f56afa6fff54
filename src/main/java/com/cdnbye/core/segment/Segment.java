/*
 * Holds one segment: level and sn are parsed from the id, and the buffer, content type and
 * completed flag are volatile so a loading thread can publish them to a thread that waits for
 * them.
 */
package com.cdnbye.core.segment;

// One media segment of a stream. Its id is "<level>-<sn>", the same on every peer of the channel.
public class Segment {
    private final String segId;
    private final long sn;
    private final int level;
    private String urlString;
    private float duration;
    private volatile byte[] buffer;
    private volatile String contentType;
    private volatile boolean completed;

    public Segment(String segId) {
        this.segId = segId;
        // The last dash splits the id: "2-105" gives level 2 and sn 105, while an id with no dash,
        // such as "105", gives sn 105 and level 0.
        int dash = segId.lastIndexOf('-');
        this.sn = Long.parseLong(segId.substring(dash + 1));
        this.level = dash > 0 ? Integer.parseInt(segId.substring(0, dash)) : 0;
    }

    public Segment(int level, long sn, String urlString, float duration) {
        // Builds the id as level-sn, so both constructors agree on its format.
        this(level + "-" + sn);
        this.urlString = urlString;
        this.duration = duration;
    }

    public static String getDefaultContentType() {
        return "video/mp2t";
    }

    public String getSegId() {
        return segId;
    }

    public long getSN() {
        return sn;
    }

    public int getLevel() {
        return level;
    }

    public String getUrlString() {
        return urlString;
    }

    public float getDuration() {
        return duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
