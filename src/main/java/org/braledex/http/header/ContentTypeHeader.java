package org.braledex.http.header;

import java.util.List;

/** The Content-Type header. */
public final class ContentTypeHeader extends GenericHeader {

    private static final String NAME = "Content-Type";

    /**
     * Creates a Content-Type header from its parts.
     *
     * @param type the media type, such as "text/plain"
     * @param charset the charset, or null for none
     * @param boundary the multipart boundary, or null for none
     */
    public ContentTypeHeader(final String type, final String charset, final String boundary) {
        // Parameters follow the type in a fixed order, charset before boundary: ("text/plain",
        // "utf-8", null) gives "text/plain; charset=utf-8".
        this(type + (charset == null ? "" : "; charset=" + charset)
                + (boundary == null ? "" : "; boundary=" + boundary));
    }

    private ContentTypeHeader(final String value) {
        // The whole value is one entry, so getValues() always answers a list of one string.
        super(NAME, List.of(value));
    }

    /**
     * Creates a Content-Type header that sends the given value as it is.
     *
     * @param value the whole value, parameters included
     * @return the header
     */
    public static ContentTypeHeader valueOf(final String value) {
        return new ContentTypeHeader(value);
    }
}
