/*
 * Creates server sockets that are not yet bound, so the caller must bind one before accepting.
 */
package org.nanohttpd.protocols.http.sockets;

import java.net.ServerSocket;

public class DefaultServerSocketFactory {
	
    /**
     * Returns an unbound ServerSocket. Any constructor exception is rethrown unchecked.
     */
    public ServerSocket create() {
    	try {
			return new ServerSocket();
		} catch (Throwable e) {
			// sneakyThrow never returns. This throw only satisfies flow analysis.
			throw sneakyThrow(e);
		}
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so no throws clause is demanded.
        throw (T) thrown;
    }
}
