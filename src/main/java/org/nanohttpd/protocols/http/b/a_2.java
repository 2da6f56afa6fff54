package org.nanohttpd.protocols.http.b;

import java.net.ServerSocket;

public class a_2 {
	
    /**
     * Returns an unbound ServerSocket. Any constructor exception is rethrown unchecked.
     */
    public Object a() {
    	Object object = null;
    	try {
			object = new ServerSocket();
		} catch (Throwable e) {
			// sneakyThrow never returns. This throw only satisfies flow analysis.
			throw sneakyThrow(e);
		}
    	
    	return object;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
