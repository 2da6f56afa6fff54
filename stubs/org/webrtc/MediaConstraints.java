// Stand-in for Android's WebRTC (org.webrtc): constraints of an offer or answer; none are used here.
package org.webrtc;

public class MediaConstraints {
}
