/*
 * Starts each ClientHandler on a new daemon thread and keeps it in a list until the handler
 * reports it has closed. closeAll can then close the sockets still open.
 */
package org.nanohttpd.protocols.http.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.nanohttpd.protocols.http.ClientHandler;

public class DefaultAsyncRunner {

    /**
     * Counts every exec call and is never reset. It only numbers thread names, so the third
     * request runs on "#3".
     */
    protected long requestCount;
	/**
	 * Synchronized, because handlers are added and removed from different threads.
	 */
	private final List<ClientHandler> running = Collections.synchronizedList(new ArrayList<ClientHandler>());
    
    public void closeAll() {
        // Iterates over a copy, so handlers removed while closing don't disturb the loop.
        for (ClientHandler clientHandler : new ArrayList<ClientHandler>(this.running)) {
            // Closing the socket ends the handler's run, whose finally block then calls closed to
            // drop it from the list.
            clientHandler.close();
        }
    }

    public void exec(ClientHandler clientHandler) {
		++this.requestCount;
        this.running.add(clientHandler);
        Thread thread = new Thread(clientHandler);
        // Daemon threads do not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
        thread.start();
    }
    
        
    public void closed(ClientHandler clientHandler) {
        this.running.remove(clientHandler);
    }
    
}
