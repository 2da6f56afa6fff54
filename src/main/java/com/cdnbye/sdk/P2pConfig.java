/*
 * Read-only getters over a Builder: build() keeps a reference to the builder itself rather than a
 * copy, so setters called on it later still change the config.
 */
package com.cdnbye.sdk;

import org.webrtc.PeerConnection;

import java.util.concurrent.TimeUnit;

public class P2pConfig {
    private final Builder builder;

    private P2pConfig(Builder builder) {
        this.builder = builder;
    }

    public boolean isLogEnabled() {
        return builder.logEnabled;
    }

    public LogLevel getLogLevel() {
        return builder.logLevel;
    }

    /**
     * Base tracker address; TrackerClient posts its announce here with /channel appended.
     */
    public String getAnnounce() {
        return builder.announce;
    }

    public String getWsSignalerAddr() {
        return builder.wsSignalerAddr;
    }

    /**
     * In milliseconds; P2pEngine waits this long for a segment's bytes before it answers 504.
     */
    public int getDownloadTimeout() {
        return builder.downloadTimeout;
    }

    /**
     * In milliseconds; the default is 6000.
     */
    public int getDcDownloadTimeout() {
        return builder.dcDownloadTimeout;
    }

    /**
     * The port asked for; P2pEngine falls back to a port chosen by the system when this one is
     * taken.
     */
    public int getLocalPort() {
        return builder.localPort;
    }

    // in bytes
    public long getDiskCacheLimit() {
        return builder.diskCacheLimit;
    }

    /**
     * In bytes; the default is 60 MiB, that is 62914560.
     */
    public long getMemoryCacheLimit() {
        return builder.memoryCacheLimit;
    }

    public boolean isP2pEnabled() {
        return builder.p2pEnabled;
    }

    /**
     * Sent as the tag field of the tracker announce.
     */
    public String getTag() {
        return builder.tag;
    }

    /**
     * Null means SimpleChannel uses an RTCConfiguration with an empty ICE server list.
     */
    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return builder.webRTCConfig;
    }

    /**
     * Caps the peers TrackerClient keeps, counting both those it initiates and those it answers; 0
     * admits none.
     */
    public int getMaxPeerConnections() {
        return builder.maxPeerConnections;
    }

    public ChannelIdCallback getChannelId() {
        return builder.channelId;
    }

    public static class Builder {
        /**
         * Defaults: logging off at WARN, 10000 ms segment timeout, 6000 ms peer timeout, port
         * 52019, disk limit 0, 60 MiB of memory, P2P on, at most 10 peers.
         */
        private boolean logEnabled;
        private LogLevel logLevel = LogLevel.WARN;
        private String announce;
        private String wsSignalerAddr;
        private int downloadTimeout = 10000;
        private int dcDownloadTimeout = 6000;
        private int localPort = 52019;
        private long diskCacheLimit;
        private long memoryCacheLimit = 60L * 1024 * 1024;
        private boolean p2pEnabled = true;
        private String tag;
        private PeerConnection.RTCConfiguration webRTCConfig;
        private int maxPeerConnections = 10;
        private ChannelIdCallback channelId;

        public Builder logEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder logLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder announce(String announce) {
            this.announce = announce;
            return this;
        }

        public Builder wsSignalerAddr(String wsSignalerAddr) {
            this.wsSignalerAddr = wsSignalerAddr;
            return this;
        }

        public Builder downloadTimeout(int timeout, TimeUnit unit) {
            // Stored as milliseconds cast to int: 15 SECONDS gives 15000.
            this.downloadTimeout = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder dcDownloadTimeout(int timeout, TimeUnit unit) {
            this.dcDownloadTimeout = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder localPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        public Builder diskCacheLimit(long bytes) {
            this.diskCacheLimit = bytes;
            return this;
        }

        public Builder memoryCacheLimit(long bytes) {
            this.memoryCacheLimit = bytes;
            return this;
        }

        public Builder p2pEnabled(boolean p2pEnabled) {
            this.p2pEnabled = p2pEnabled;
            return this;
        }

        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder webRTCConfig(PeerConnection.RTCConfiguration webRTCConfig) {
            this.webRTCConfig = webRTCConfig;
            return this;
        }

        public Builder maxPeerConnections(int maxPeerConnections) {
            this.maxPeerConnections = maxPeerConnections;
            return this;
        }

        public Builder channelId(ChannelIdCallback channelId) {
            this.channelId = channelId;
            return this;
        }

        public P2pConfig build() {
            return new P2pConfig(this);
        }
    }
}
