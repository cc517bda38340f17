package com.xk72.proxy.websocket;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One negotiated WebSocket extension: its name and parameters (a parameter without a value maps
 * to null).
 */
public class WebSocketExtension {

    private final String name;
    /**
     * Insertion order is kept, so parameters list in the order the header gave them, as toString
     * shows.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public WebSocketExtension(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
