// Stand-in for Android's WebRTC (org.webrtc): a peer connection whose data channel runs over loopback TCP.
// The offering side listens; its address travels in the candidate it gathers; the answering side connects.
package org.webrtc;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class PeerConnection {
    /**
     * Real WebRTC's IceConnectionState also has NEW, CHECKING, COMPLETED, DISCONNECTED and CLOSED,
     * but this stub reports only these two.
     */
    public enum IceConnectionState { CONNECTED, FAILED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onDataChannel(DataChannel dataChannel);

        void onIceConnectionChange(IceConnectionState state);
    }

    public static class IceServer {
    }

    // The ICE servers don't matter over loopback
    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private volatile ServerSocket listener;
    private volatile DataChannel channel;
    private volatile SessionDescription remote;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(label);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        async(() -> {
            try {
                listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\nm=application tcp\r\n"));
            } catch (IOException e) {
                sdpObserver.onCreateFailure(e.toString());
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        async(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\nm=application tcp\r\n"));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Success is reported at once on the caller's thread without checking the description,
        // whereas real WebRTC reports it later on its signaling thread.
        sdpObserver.onSetSuccess();
        if (sdp.type != SessionDescription.Type.OFFER || listener == null) return;
        async(() -> observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 1 "
                + listener.getInetAddress().getHostAddress() + " " + listener.getLocalPort() + " typ host")));
        async(() -> {
            try (ServerSocket server = listener) {
                connected(server.accept());
                channel.writeFrame(DataChannel.LABEL, channel.label().getBytes("UTF-8"));
                channel.open();
            } catch (IOException e) {
                failed();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Any description is taken without parsing, and success follows at once, unlike real
        // WebRTC, which rejects malformed SDP through onSetFailure.
        remote = sdp;
        sdpObserver.onSetSuccess();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        String[] parts = candidate.sdp.split(" ");
        if (parts.length < 6 || listener != null) return false;
        async(() -> {
            try {
                Socket socket = new Socket(parts[4], Integer.parseInt(parts[5]));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (in.readByte() != DataChannel.LABEL) throw new IOException("no data channel");
                byte[] label = new byte[in.readInt()];
                in.readFully(label);
                channel = new DataChannel(new String(label, "UTF-8"));
                connected(socket);
                observer.onDataChannel(channel);
                channel.open();
            } catch (IOException e) {
                failed();
            }
        });
        return true;
    }

    public void close() {
        closed = true;
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
        if (channel != null) channel.close();
    }

    private void connected(Socket socket) throws IOException {
        channel.attach(socket);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void failed() {
        if (!closed) observer.onIceConnectionChange(IceConnectionState.FAILED);
    }

    private static void async(Runnable task) {
        Thread thread = new Thread(task, "webrtc");
        thread.setDaemon(true);
        thread.start();
    }
}
