/*
 * Handles one HTTP connection on its own thread. It reads the request line and headers, asks the
 * Server for a Response, adds any queued cookies and writes the response. The finally block always
 * closes the socket and tells the DefaultAsyncRunner that started it, so the runner's list of
 * running handlers drops it.
 */
package org.nanohttpd.protocols.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.nanohttpd.protocols.http.content.CookieHandler;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.threading.DefaultAsyncRunner;

// Serves the one request of a connection, then closes it
public class ClientHandler implements Runnable {
    public interface Server {
        Response serve(String uri, Map<String, String> headers);
    }

    private final Server server;
    private final Socket socket;
    private final DefaultAsyncRunner runner;

    public ClientHandler(Server server, Socket socket, DefaultAsyncRunner runner) {
        this.server = server;
        this.socket = socket;
        this.runner = runner;
    }

    @Override
    public void run() {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // String.valueOf turns a null line, from a stream that ended before any request, into
            // "null". That splits into one part and so gets a 400.
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                // Names are lower-cased, so CookieHandler's lookup of "cookie" matches any casing.
                // Lines without a colon, or starting with one, are skipped, and a repeated name
                // keeps its last value.
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            Response response = requestLine.length < 2 ? new Response(400, "Bad Request")
                    : server.serve(requestLine[1], headers);
            new CookieHandler(headers).unloadQueue(response);
            response.send(socket.getOutputStream());
        } catch (IOException ignored) {
            // the client went away
        } finally {
            close();
            runner.closed(this);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
