/*
 * Builds an HTTP/1.1 response in memory and writes it to a stream. The head comes first: status
 * line, Content-Type, Content-Length taken from the body, Connection: close, any added headers and
 * a blank line. The body bytes follow, then a flush.
 */
package org.nanohttpd.protocols.http.response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// An HTTP response: status, content type, body and extra header lines
public class Response {
    private final int status;
    private final String mimeType;
    private final byte[] body;
    private final List<String> headers = new ArrayList<>();

    public Response(int status, String mimeType, byte[] body) {
        this.status = status;
        this.mimeType = mimeType;
        this.body = body;
    }

    public Response(int status, String text) {
        // Text bodies are UTF-8, so "Bad Request" gives 11 bytes and Content-Length 11.
        this(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    // Adds a Set-Cookie header
    public void addCookieHeader(String cookieHeader) {
        headers.add("Set-Cookie: " + cookieHeader);
    }

    public void send(OutputStream out) throws IOException {
        // The reason phrase is "OK" below 400 and "Error" from 400 up, whatever the exact code.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\n");
        head.append("Content-Type: ").append(mimeType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n");
        for (String header : headers) head.append(header).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
