/*
 * Calls PrometheusHandler through Handler.handle with requests built by hand, then checks the
 * status, the headers and the body of each response. The static helpers handle, body and scrape
 * are shared with DropwizardExportsTest. The handler field uses the prefix "app" and the factory
 * without a format flag; scrape and the switching test pass their own flag supplier.
 */
package org.braledex.monitoring.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.services.context.Context;
import org.junit.jupiter.api.Test;

class PrometheusHandlerTest {

    /**
     * The Content-Type a successful scrape must carry, compared with the header's list of values.
     */
    private static final List<String> CONTENT_TYPE = List.of("text/plain; version=0.0.4; charset=utf-8");

    private final MeterRegistry registry = new DropwizardMeterRegistry();
    private final PrometheusHandler handler = PrometheusHandler.prometheusHandler("app", () -> registry);

    static Response handle(final PrometheusHandler handler, final String method, final String accept) {
        final Request request = new Request().setMethod(method);
        // A null accept sends no Accept header at all.
        if (accept != null) {
            request.getHeaders().put(new GenericHeader("Accept", List.of(accept)));
        }
        return handler.handle(new Context(), request).get();
    }

    static String body(final Response response) {
        // Only for responses that have an entity; a HEAD response has none.
        return new String(response.getEntity(), UTF_8);
    }

    static String scrape(final MeterRegistry registry, final String prefix, final boolean compliant) {
        // Builds a new handler on each call, whose flag supplier always returns the given value,
        // and sends a GET with no Accept header.
        return body(handle(PrometheusHandler.prometheusHandler(prefix, () -> registry, () -> compliant), "GET", null));
    }

    @Test
    void getAndPostAnswerTheMetrics() {
        registry.timer("req", List.of(), null).record(5, MILLISECONDS);
        for (final String method : List.of("GET", "POST")) {
            final Response response = handle(handler, method, null);
            assertEquals(Status.OK, response.getStatus());
            // The lower-case name still finds the header, because Headers compares names without
            // regard to case.
            assertEquals(CONTENT_TYPE, response.getHeaders().get("content-type").getValues());
            assertTrue(body(response).contains("\napp_req_count 1.0\n"), method);
        }
    }

    @Test
    void headAnswersTheHeadersAlone() {
        final Response response = handle(handler, "HEAD", null);
        assertEquals(Status.OK, response.getStatus());
        assertEquals(CONTENT_TYPE, response.getHeaders().get("Content-Type").getValues());
        assertNull(response.getEntity());
    }

    @Test
    void otherMethodsAreNotAllowed() {
        // "get" is rejected, so the method must match in exact case; the Allow header lists HEAD,
        // GET and POST in that order.
        for (final String method : List.of("PUT", "get")) {
            final Response response = handle(handler, method, null);
            assertEquals(Status.METHOD_NOT_ALLOWED, response.getStatus(), method);
            assertEquals(List.of("HEAD", "GET", "POST"), response.getHeaders().get("Allow").getValues());
        }
    }

    @Test
    void acceptHeaderMustAllowTheTextFormat() {
        // Wildcards, a media type in any case and version 0.0.4 are all accepted.
        for (final String accept : List.of("*/*", "text/*", "*/plain", "text/plain", "Text/Plain; version=0.0.4")) {
            assertEquals(Status.OK, handle(handler, "GET", accept).getStatus(), accept);
        }
        // A different version or type gets 406, with a plain-text message and its own
        // Content-Type.
        for (final String accept : List.of("text/plain; version=0.0.5", "application/json")) {
            final Response response = handle(handler, "GET", accept);
            assertEquals(Status.NOT_ACCEPTABLE, response.getStatus(), accept);
            assertEquals(List.of("text/plain; charset=UTF-8"), response.getHeaders().get("Content-Type").getValues());
            assertEquals(PrometheusHandler.NOT_ACCEPTABLE_MESSAGE, body(response));
        }
    }

    @Test
    void compliantFlagIsReadOnEachScrape() {
        registry.timer("req", List.of(), null).record(5, MILLISECONDS);
        final AtomicBoolean compliant = new AtomicBoolean();
        // The flag is read on each scrape, so one handler gives "_seconds_total" while it is false
        // and "_seconds_sum" once it is set.
        final PrometheusHandler switching = PrometheusHandler.prometheusHandler("", () -> registry, compliant::get);
        assertTrue(body(handle(switching, "GET", null)).contains("\nreq_seconds_total 0.005\n"));
        compliant.set(true);
        assertTrue(body(handle(switching, "GET", null)).contains("\nreq_seconds_sum 0.005\n"));
    }
}
