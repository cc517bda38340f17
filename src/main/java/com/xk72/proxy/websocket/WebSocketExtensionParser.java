/*
 * Turns Sec-WebSocket-Extensions header values into extension objects, in the order they appear.
 * Each value is split at unquoted commas into elements, and each element is split at unquoted
 * semicolons into a name followed by parameters. Elements with an empty name are skipped.
 * Parameter names and values are trimmed; a parameter without an equals sign maps to null, and a
 * value wrapped in double quotes loses them. The splitter flips a quoted flag at every double
 * quote, so commas and semicolons inside quotes stay part of the value.
 */
package com.xk72.proxy.websocket;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Sec-WebSocket-Extensions values: extensions separated by commas, each a name followed by
 * parameters separated by semicolons, a value plain or quoted.
 */
public class WebSocketExtensionParser {

    /**
     * A null array yields an empty array.
     */
    public static WebSocketExtension[] parse(String[] values) {
        List<WebSocketExtension> extensions = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                for (String element : split(value, ',')) {
                    List<String> parts = split(element, ';');
                    // split always returns at least one part, so get(0) exists even for an empty
                    // element, such as the one after a trailing comma, and such elements are
                    // dropped here.
                    if (parts.get(0).trim().isEmpty()) {
                        continue;
                    }
                    WebSocketExtension extension = new WebSocketExtension(parts.get(0).trim());
                    for (String part : parts.subList(1, parts.size())) {
                        int eq = part.indexOf('=');
                        String name = (eq == -1 ? part : part.substring(0, eq)).trim();
                        String parameter = eq == -1 ? null : part.substring(eq + 1).trim();
                        // Example: q="1,2;3" reaches this loop as a single part because split
                        // ignored the quoted separators, and it is stored as 1,2;3. The length
                        // check keeps a lone quote from counting as both ends.
                        if (parameter != null && parameter.length() > 1 && parameter.startsWith("\"") && parameter.endsWith("\"")) {
                            parameter = parameter.substring(1, parameter.length() - 1);
                        }
                        // A part with no name is ignored. A repeated name keeps its last value but
                        // stays in its first position, since the map is insertion-ordered.
                        if (!name.isEmpty()) {
                            extension.getParameters().put(name, parameter);
                        }
                    }
                    extensions.add(extension);
                }
            }
        }
        return extensions.toArray(new WebSocketExtension[0]);
    }

    /**
     * Splits at the separator where it is not quoted.
     */
    private static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so input without separators gives one
        // part and a trailing separator gives an empty last part.
        parts.add(s.substring(start));
        return parts;
    }
}
