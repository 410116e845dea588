package org.braledex.http.protocol;

import java.util.List;

/** An HTTP header: a name and its values. */
public interface Header {

    /**
     * Returns the name of the header.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the values of the header, in the order they are sent.
     *
     * @return the values
     */
    List<String> getValues();
}
