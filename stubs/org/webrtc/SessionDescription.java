// Stand-in for Android's WebRTC (org.webrtc): an offer or answer.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        /**
         * Real WebRTC also has PRANSWER and ROLLBACK.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.ROOT));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
