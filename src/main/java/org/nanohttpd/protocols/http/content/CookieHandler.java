/*
 * Parses request cookies into a map whose names iteration walks. unloadQueue writes each queued
 * Cookie to a Response as a Set-Cookie header.
 */
package org.nanohttpd.protocols.http.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;

public class CookieHandler implements Iterable<String> {
  private final HashMap<String, String> cookies = new HashMap<String, String>();
  private final ArrayList<Cookie> queue = new ArrayList<Cookie>();

  // Reads the name=value pairs of the "cookie" request header
  public CookieHandler(Map<String, String> header) {
    // The key must be lower case, which holds because ClientHandler stores header names that way.
    String raw = header.get("cookie");
    if (raw != null) {
      // If a name repeats, the later pair overwrites the earlier one.
      for (String tk : raw.split(";")) {
        // A value containing "=" splits into more than two parts and is skipped. So is "name=":
        // trailing empty strings are dropped, leaving one part.
        String[] tkv = tk.trim().split("=");
        if (tkv.length == 2) {
          this.cookies.put(tkv[0], tkv[1]);
        }
      }
    }
  }

  public void unloadQueue(Response response) {
    // Each queued cookie becomes one Set-Cookie line, in queue order.
    for (Cookie cookie : this.queue) {
      response.addCookieHeader(cookie.getHTTPHeader());
    }
  }

  @Override
  public Iterator<String> iterator() {
    return this.cookies.keySet().iterator();
  }
}
