package org.braledex.http.protocol;

import java.nio.charset.StandardCharsets;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** An HTTP response: its status, its headers and its entity. */
public final class Response {

    private final Status status;
    private final Headers headers = new Headers();
    /**
     * Null means no entity.
     */
    private byte[] entity;

    /**
     * Creates a response with no headers and no entity.
     *
     * @param status the status
     */
    public Response(final Status status) {
        this.status = status;
    }

    /**
     * Returns a promise that already holds the given response.
     *
     * @param response the response
     * @return the promise
     */
    public static Promise<Response, NeverThrowsException> newResponsePromise(final Response response) {
        // The promise holds the response already, so get() answers it at once.
        return new Promise<>(response);
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Returns the headers.
     *
     * @return the headers
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Puts headers, each in place of any header of the same name.
     *
     * @param headers the headers
     * @return this response
     */
    public Response putHeaders(final Header... headers) {
        // Headers are put in the order given, so of two with the same name the later one wins.
        for (final Header header : headers) {
            this.headers.put(header);
        }
        return this;
    }

    /**
     * Returns the entity.
     *
     * @return the bytes of the entity, or null when there is none
     */
    public byte[] getEntity() {
        // The array itself is answered, not a copy.
        return entity;
    }

    /**
     * Sets the entity.
     *
     * @param entity a byte array, sent as it is, or any other object, sent as its text in UTF-8
     * @return this response
     */
    public Response setEntity(final Object entity) {
        // A byte array is kept as that same array. Anything else becomes its toString() in UTF-8,
        // and a null entity throws NullPointerException.
        this.entity = entity instanceof byte[] ? (byte[]) entity
                : entity.toString().getBytes(StandardCharsets.UTF_8);
        return this;
    }
}
