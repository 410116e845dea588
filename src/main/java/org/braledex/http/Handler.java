package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Answers the HTTP requests that its host hands to it. */
public interface Handler {

    /**
     * Handles a request.
     *
     * @param context the context of the request
     * @param request the request
     * @return the promise of the response
     */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
