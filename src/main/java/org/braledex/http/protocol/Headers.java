package org.braledex.http.protocol;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** The headers of a request or a response, looked up by name without regard to case. */
public final class Headers implements Iterable<Header> {

    /**
     * Names compare without regard to case, so "Accept" and "accept" are one key; iteration runs
     * in that case-blind name order, not the order of putting.
     */
    private final Map<String, Header> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Returns the header of the given name.
     *
     * @param name the name, in any case
     * @return the header, or null when there is none
     */
    public Header get(final String name) {
        return headers.get(name);
    }

    /**
     * Puts a header, in place of any header of the same name.
     *
     * @param header the header
     */
    public void put(final Header header) {
        // A header whose name differs only in case replaces the one before.
        headers.put(header.getName(), header);
    }

    @Override
    public Iterator<Header> iterator() {
        return headers.values().iterator();
    }
}
