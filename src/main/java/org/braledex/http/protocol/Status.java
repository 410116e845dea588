package org.braledex.http.protocol;

/** The HTTP response statuses that are answered. */
public enum Status {
    /** 200: the request succeeded. */
    OK(200),
    /** 405: the method is not supported. */
    METHOD_NOT_ALLOWED(405),
    /** 406: no acceptable content type can be given. */
    NOT_ACCEPTABLE(406);

    private final int code;

    Status(final int code) {
        // The number sent on the status line, such as 405 for METHOD_NOT_ALLOWED.
        this.code = code;
    }

    /**
     * Returns the status code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }
}
