/*
 * Wraps one WebRTC peer connection with a single data channel and connects it to a PeerChannel.
 * The initiator creates the channel and an offer in the constructor; the other side waits for
 * onDataChannel and answers the remote offer in handleSignal. Every local description and ICE
 * candidate goes out as JSON through sendToTracker, and the remote ones come back through
 * handleSignal. Open, close and failure are reported by channel id, and incoming frames are split
 * by their binary flag.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// One WebRTC data channel to a peer: text carries the protocol's JSON, binary the pieces of a segment
public class SimpleChannel implements PeerConnection.Observer, DataChannel.Observer, SdpObserver {
    private final String channelId;
    private final boolean initiator;
    private final PeerChannel peer;
    private final PeerConnection connection;
    /**
     * Volatile because onDataChannel replaces it on a WebRTC callback thread while senders read
     * it; on the answering side it stays null until that callback.
     */
    private volatile DataChannel channel;

    public SimpleChannel(String channelId, boolean initiator, P2pConfig config, PeerChannel peer) {
        this.channelId = channelId;
        this.initiator = initiator;
        this.peer = peer;
        // When no RTCConfiguration is configured, one with an empty ICE server list is used.
        PeerConnection.RTCConfiguration rtcConfig = config.getWebRTCConfig() != null ? config.getWebRTCConfig()
                : new PeerConnection.RTCConfiguration(new ArrayList<>());
        connection = PeerConnectionHolder.peekInstance().getFactory().createPeerConnection(rtcConfig, this);
        if (initiator) {
            channel = connection.createDataChannel(channelId, new DataChannel.Init());
            channel.registerObserver(this);
            connection.createOffer(this, new MediaConstraints());
        }
    }

    public boolean isOpen() {
        // Read once into a local so the null check and state() see the same channel.
        DataChannel current = channel;
        return current != null && current.state() == DataChannel.State.OPEN;
    }

    public boolean sendJson(JSONObject json) {
        // Sent as a text frame (binary false), so the remote onMessage routes it to handleEvent
        // rather than onPiece.
        return channel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.toJSONString().getBytes(StandardCharsets.UTF_8)), false));
    }

    public boolean sendBinary(ByteBuffer data) {
        return channel.send(new DataChannel.Buffer(data, true));
    }

    public void close() {
        if (channel != null) channel.close();
        connection.close();
    }

    // A signal of the remote peer: its offer or answer, or a candidate
    public void handleSignal(JSONObject signal) {
        // The type is either "candidate" or an SDP type such as "offer" or "answer"; the candidate
        // object uses the same keys that onIceCandidate writes.
        String type = signal.getString("type");
        if ("candidate".equals(type)) {
            JSONObject candidate = signal.getJSONObject("candidate");
            connection.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                    candidate.getIntValue("sdpMLineIndex"), candidate.getString("candidate")));
        } else {
            connection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), signal.getString("sdp")));
            // Only the answering side replies, right after it stores the remote offer; the
            // initiator only stores the answer.
            if (!initiator) connection.createAnswer(this, new MediaConstraints());
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        json.put("candidate", candidate.sdp);
        json.put("sdpMid", candidate.sdpMid);
        json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        JSONObject signal = new JSONObject();
        signal.put("type", "candidate");
        signal.put("candidate", json);
        peer.sendToTracker(signal);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        channel = dataChannel;
        dataChannel.registerObserver(this);
        // The channel may already be open when it arrives, so its state is checked now instead of
        // waiting for a change event.
        onStateChange();
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // Only FAILED is reported; other ICE states, such as disconnected or closed, are ignored
        // here.
        if (state == PeerConnection.IceConnectionState.FAILED) peer.onSimpleChannelFailed(channelId);
    }

    @Override
    public void onStateChange() {
        DataChannel.State state = channel.state();
        if (state == DataChannel.State.OPEN) {
            peer.onSimpleChannelOpen(channelId);
        } else if (state == DataChannel.State.CLOSED) {
            peer.onSimpleChannelClosed(channelId);
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // The data is copied into a new array, so the peer gets bytes of its own, apart from the
        // callback's buffer.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (buffer.binary) {
            peer.onPiece(ByteBuffer.wrap(bytes));
        } else {
            peer.handleEvent(JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        JSONObject signal = new JSONObject();
        signal.put("type", sdp.type.canonicalForm());
        signal.put("sdp", sdp.description);
        // The description is signalled before it is applied locally; a failure to apply it reaches
        // onSetFailure.
        peer.sendToTracker(signal);
        connection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        peer.onSimpleChannelFailed(channelId);
    }

    @Override
    public void onSetFailure(String error) {
        peer.onSimpleChannelFailed(channelId);
    }
}
