package org.nanohttpd.protocols.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.nanohttpd.protocols.http.a.c_2;
import org.nanohttpd.protocols.http.response.Response;

// Serves the one request of a connection, then closes it
public class ClientHandler implements Runnable {
    public interface Server {
        Response serve(String uri, Map<String, String> headers);
    }

    private final Server server;
    private final Socket socket;
    private final org.nanohttpd.protocols.http.d.a_2 runner;

    public ClientHandler(Server server, Socket socket, org.nanohttpd.protocols.http.d.a_2 runner) {
        this.server = server;
        this.socket = socket;
        this.runner = runner;
    }

    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            Response response = requestLine.length < 2 ? new Response(400, "Bad Request")
                    : server.serve(requestLine[1], headers);
            new c_2(headers).a(response);
            response.send(socket.getOutputStream());
        } catch (IOException ignored) {
            // the client went away
        } finally {
            close();
            runner.a(this);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
