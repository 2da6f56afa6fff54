package org.nanohttpd.protocols.http.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;

public class c_2 implements Iterable<String> {
  private final HashMap<String, String> a = new HashMap<String, String>();
  private final ArrayList<Cookie> b = new ArrayList<Cookie>();

  // Reads the name=value pairs of the "cookie" request header
  public c_2(Map<String, String> header) {
    String raw = header.get("cookie");
    if (raw != null) {
      String[] split;
      // If a name repeats, the later pair overwrites the earlier one.
      for (String tk : split = raw.split(";")) {
        // A value containing "=" splits into more than two parts and is skipped. So is "name=":
        // trailing empty strings are dropped, leaving one part.
        String[] tkv = tk.trim().split("=");
        if (tkv.length == 2) {
          String value = tkv[1];
          this.a.put(tkv[0], value);
        }
      }
    }
  }

  public void a(Response response) {
    for (Cookie cookie : this.b) {
      response.a(cookie.getHTTPHeader());
    }
  }

  @Override
  public Iterator<String> iterator() {
    return this.a.keySet().iterator();
  }
}
