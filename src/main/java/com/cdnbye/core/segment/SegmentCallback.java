/*
 * Receives a loaded segment's bytes and content type, or the text of a failure.
 */
package com.cdnbye.core.segment;

import java.io.IOException;

// Told how a segment's download ended
public interface SegmentCallback {
    void onResponse(byte[] data, String contentType) throws IOException;

    void onFailure(String segId);
}
