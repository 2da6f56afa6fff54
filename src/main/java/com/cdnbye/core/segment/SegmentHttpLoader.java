/*
 * Runs each segment GET on a shared pool of daemon threads and ends every attempt with a callback.
 */
package com.cdnbye.core.segment;

import com.cdnbye.core.tracking.StreamState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads a segment over HTTP
public class SegmentHttpLoader {
    /**
     * A cached pool creates threads as needed and reuses idle ones; as daemon threads they don't
     * keep the JVM running.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "segment-http");
        thread.setDaemon(true);
        return thread;
    });

    // GET of the segment's URL with the headers; the callback has the bytes, or the reason it failed
    public static void load(Segment segment, Map<String, String> headers, SegmentCallback callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(segment.getUrlString()).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (headers != null) headers.forEach(conn::setRequestProperty);
                int code = conn.getResponseCode();
                // Any 2xx code passes: 200 and 206 give 2, while 404 gives 4 and fails.
                if (code / 100 != 2) {
                    conn.disconnect();
                    callback.onFailure("HTTP " + code + " for " + segment.getUrlString());
                    return;
                }
                // Recorded for the whole process from each successful response; a missing
                // Accept-Ranges header counts as false.
                StreamState.setRangeSupported("bytes".equals(conn.getHeaderField("Accept-Ranges")));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    in.transferTo(out);
                }
                String type = conn.getContentType();
                callback.onResponse(out.toByteArray(), type != null ? type : Segment.getDefaultContentType());
            } catch (Exception e) {
                // Connection, read and parse errors, and an IOException thrown by onResponse, all
                // end in onFailure with the exception's text.
                callback.onFailure(String.valueOf(e));
            }
        });
    }
}
