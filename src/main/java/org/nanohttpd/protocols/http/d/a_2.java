package org.nanohttpd.protocols.http.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.nanohttpd.protocols.http.ClientHandler;

public class a_2 {

    protected long a;
	/**
	 * Synchronized, because handlers are added and removed from different threads.
	 */
	private final List<ClientHandler> b = Collections.synchronizedList(new ArrayList<ClientHandler>());
    
    public void a() {
        // Iterates over a copy, so handlers removed while closing don't disturb the loop.
        for (ClientHandler clientHandler : new ArrayList<ClientHandler>(this.b)) {
            clientHandler.close();
        }
    }

    public void b(ClientHandler clientHandler) {
    	Thread thread;
		++this.a;
        this.b.add(clientHandler);
        thread = new Thread(clientHandler);
        // Daemon threads do not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.setName("NanoHttpd Request Processor (#" + this.a + ")");
        thread.start();
    }
    
        
    public void a(ClientHandler clientHandler) {
        this.b.remove(clientHandler);
    }
    
}
