/*
 * Keeps header fields as name-value pairs in insertion order and allows repeated names. Lookup,
 * replacement and removal match names ignoring case, while the index accessors read pairs by
 * position.
 */
package com.xk72.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of named header fields, in their order; names compare without case.
 */
public class Fields {

    private final List<String[]> fields = new ArrayList<>();

    public void addField(String name, String value) {
        fields.add(new String[]{name, value});
    }

    /**
     * Removes every field of that name, whatever its case, then appends one, so the field moves to
     * the end of the list.
     */
    public void setField(String name, String value) {
        removeField(name);
        addField(name, value);
    }

    public void removeField(String name) {
        fields.removeIf(f -> f[0].equalsIgnoreCase(name));
    }

    /**
     * The first match wins; the result is null when no field has the name.
     */
    public String getField(String name) {
        for (String[] f : fields) {
            if (f[0].equalsIgnoreCase(name)) {
                return f[1];
            }
        }
        return null;
    }

    public String[] getFieldValues(String name) {
        List<String> values = new ArrayList<>();
        for (String[] f : fields) {
            if (f[0].equalsIgnoreCase(name)) {
                values.add(f[1]);
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * The field's value as a number, or -1 when it is missing or not a number.
     */
    public long getLongField(String name) {
        // getField returns null for a missing name, so the NullPointerException, like a
        // NumberFormatException, lands in the catch and gives -1; a stored value of "-1" also
        // gives -1.
        try {
            return Long.parseLong(getField(name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public String getHost() {
        return getField("Host");
    }

    public int size() {
        return fields.size();
    }

    public String getName(int i) {
        return fields.get(i)[0];
    }

    public String getValue(int i) {
        return fields.get(i)[1];
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }
}
