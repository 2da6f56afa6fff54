// Stand-in for Android's WebRTC (org.webrtc), whose native library can't load here: the members this project
// calls. Its peer connections carry a data channel over a loopback TCP connection.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    /**
     * Empty here, whereas real WebRTC loads its native library in this call, which must come
     * before any factory is built.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }
}
