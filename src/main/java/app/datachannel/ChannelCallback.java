package app.datachannel;

// The scheduler a DataChannelPeer hands segment events to
public interface ChannelCallback {
}
