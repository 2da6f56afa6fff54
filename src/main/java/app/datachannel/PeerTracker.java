package app.datachannel;

// The tracker a DataChannelPeer reports to
public interface PeerTracker {
}
