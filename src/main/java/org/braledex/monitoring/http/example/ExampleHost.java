package org.braledex.monitoring.http.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.monitoring.http.PrometheusHandler;
import org.braledex.services.context.Context;

/**
 * An example host: serves a {@link PrometheusHandler} at /metrics on localhost with the JDK's HTTP server, and
 * records each request it serves in the meter registry that the handler exports.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    /**
     * Starts the host, which serves until the process is stopped.
     *
     * @param args the port, the metric prefix, and "true" for the compliant output format
     * @throws IOException when the port can't be bound
     */
    public static void main(final String[] args) throws IOException {
        final MeterRegistry meterRegistry = new DropwizardMeterRegistry();
        // Args are read by position: port, prefix, compliant flag. Fewer than three throw
        // ArrayIndexOutOfBoundsException, and anything but "true", in any case, reads as false.
        final boolean compliant = Boolean.parseBoolean(args[2]);
        // The handler reads registry and flag through suppliers; these always answer the same
        // ones.
        final PrometheusHandler handler = PrometheusHandler.prometheusHandler(args[1], () -> meterRegistry,
                () -> compliant);
        // A backlog of 0 leaves the JDK to choose its default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/metrics", exchange -> serve(exchange, handler, meterRegistry));
        server.start();
    }

    private static void serve(final HttpExchange exchange, final PrometheusHandler handler,
            final MeterRegistry meterRegistry) throws IOException {
        final long start = System.nanoTime();
        final Request request = new Request().setMethod(exchange.getRequestMethod());
        // The JDK keeps each header name with all its values; each becomes one GenericHeader.
        for (final Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.getHeaders().put(new GenericHeader(header.getKey(), header.getValue()));
        }
        // get() doesn't wait, since the promise already holds the response.
        final Response response = handler.handle(new Context(), request).get();
        for (final Header header : response.getHeaders()) {
            // Several values of one header go out as one comma-joined value; set replaces anything
            // already under that name.
            exchange.getResponseHeaders().set(header.getName(), String.join(", ", header.getValues()));
        }
        // A HEAD answer has no entity and is sent as an empty body.
        final byte[] body = response.getEntity() == null ? new byte[0] : response.getEntity();
        // -1 tells the JDK server that no body follows; 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(response.getStatus().getCode(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        // Timed after close, so the duration takes in sending the body. This request's own timing
        // and size show only from the next scrape, as the answer is already written.
        meterRegistry.timer("http.server.requests", List.of(Tag.of("method", request.getMethod())),
                "HTTP requests served").record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
        // Bounds of 1_000, 10_000 and 100_000 bytes make this a histogram summary; an empty body
        // of 0 counts in every bucket.
        meterRegistry.summary("http.server.response.size", List.of(), "Size of the response bodies", "bytes",
                1_000, 10_000, 100_000).record(body.length);
    }
}
