/*
 * Maps a stream URL to its channel id; null means the URL is used.
 */
package com.cdnbye.sdk;

// Gives the P2P channel of a stream: peers of one channel share its segments
public interface ChannelIdCallback {
    String onChannelId(String videoSrc);
}
