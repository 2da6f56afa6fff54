/*
 * Holds one name and value and renders them as the name=value text of a Set-Cookie header.
 */
package org.nanohttpd.protocols.http.content;

// A cookie that a response sets
public class Cookie {
    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getHTTPHeader() {
        return name + "=" + value;
    }
}
