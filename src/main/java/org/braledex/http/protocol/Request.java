package org.braledex.http.protocol;

/** An HTTP request: its method and its headers. */
public final class Request {

    private final Headers headers = new Headers();
    /**
     * Null until setMethod is called; it keeps the case it was sent in.
     */
    private String method;

    /**
     * Returns the method of the request.
     *
     * @return the method, as sent
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the method of the request.
     *
     * @param method the method, as sent
     * @return this request
     */
    public Request setMethod(final String method) {
        this.method = method;
        return this;
    }

    /**
     * Returns the headers of the request, which may be changed.
     *
     * @return the headers
     */
    public Headers getHeaders() {
        // The live headers are answered, so puts through them change this request.
        return headers;
    }
}
