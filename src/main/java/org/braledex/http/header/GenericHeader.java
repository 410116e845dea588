package org.braledex.http.header;

import java.util.List;

import org.braledex.http.protocol.Header;

/** A header of any name, with the values given. */
public class GenericHeader implements Header {

    private final String name;
    private final List<String> values;

    /**
     * Creates a header.
     *
     * @param name the name
     * @param values the values, in the order they are sent
     */
    public GenericHeader(final String name, final List<String> values) {
        this.name = name;
        // The values are copied into an unmodifiable list, so later changes to the caller's list
        // don't reach the header; a null list or value throws NullPointerException.
        this.values = List.copyOf(values);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getValues() {
        return values;
    }
}
