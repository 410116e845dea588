package org.braledex.monitoring.http;

import com.codahale.metrics.MetricRegistry;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.dropwizard.DropwizardTypes;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A Prometheus scrape endpoint: a {@link Handler} that will expose the active metrics in
 * the JVM through a HTTP request.  Supports 'GET' and 'POST' to read the metrics, 'HEAD' to test
 * for the presence of metrics.
 */
public final class PrometheusHandler implements Handler {

    /**
     * Allowed HTTP methods.
     */
    public static final List<String> SUPPORTED_HTTP_METHODS = Arrays.asList("HEAD",
            "GET", "POST");

    /**
     * The quoted content type must match the one sent on successful responses.
     */
    @VisibleForTesting
    static final String NOT_ACCEPTABLE_MESSAGE =
            "The requested resource is capable of generating only content of type "
                    + "'text/plain; version=0.0.4; charset=utf-8'. None of the Accept headers sent in the request are "
                    + "matching this content type.";

    private final String metricPrefix;
    private final Supplier<MeterRegistry> meterRegistrySupplier;
    /**
     * Read on each scrape, so the output format can change without rebuilding the handler.
     */
    private final BooleanSupplier compliantOutputFormat;

    /**
     * Creates a new Prometheus scrape handler for the given meterRegistry.
     *
     * @param metricPrefix the metric prefix, not-null
     * @param meterRegistrySupplier the meter registry supplier, not-null
     * @return the prometheus handler
     */
    public static PrometheusHandler prometheusHandler(String metricPrefix,
            Supplier<MeterRegistry> meterRegistrySupplier) {
        // Defaults to the non-compliant output format.
        return new PrometheusHandler(metricPrefix, meterRegistrySupplier, () -> false);
    }

    /**
     * Creates a new Prometheus scrape handler for the given meterRegistry with the format either in the Prometheus
     * data exposition format.
     *
     * @param metricPrefix the metric prefix, not-null
     * @param meterRegistrySupplier the meter registry supplier, not-null
     * @param compliantOutputFormat whether the output format should be compliant with the
     *                              Prometheus data exposition format.
     * @return the prometheus handler
     */
    public static PrometheusHandler prometheusHandler(String metricPrefix,
            Supplier<MeterRegistry> meterRegistrySupplier, BooleanSupplier compliantOutputFormat) {
        return new PrometheusHandler(metricPrefix, meterRegistrySupplier, compliantOutputFormat);
    }

    /**
     * Creates a new Prometheus scrape handler for the given meterRegistry.
     *
     * @param metricPrefix the metric prefix, not-null
     * @param meterRegistrySupplier the meter registry supplier, not-null
     * @param compliantOutputFormat a boolean supplier returning whether the output format should be compliant (true)
     *                              or not (false) with the Prometheus data exposition format.
     */
    private PrometheusHandler(String metricPrefix, Supplier<MeterRegistry> meterRegistrySupplier,
            BooleanSupplier compliantOutputFormat) {
        this.metricPrefix = Objects.requireNonNull(metricPrefix);
        this.meterRegistrySupplier = Objects.requireNonNull(meterRegistrySupplier);
        this.compliantOutputFormat = Objects.requireNonNull(compliantOutputFormat);
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        String method = request.getMethod();
        // The method match is case-sensitive, so "get" is answered with 405.
        if (!SUPPORTED_HTTP_METHODS.contains(method)) {
            return Response.newResponsePromise(new Response(Status.METHOD_NOT_ALLOWED)
                    .putHeaders(new GenericHeader("Allow", SUPPORTED_HTTP_METHODS)));
        }
        if (!acceptableFormat(request.getHeaders())) {
            return Response.newResponsePromise(new Response(Status.NOT_ACCEPTABLE)
                    .putHeaders(new ContentTypeHeader("text/plain", "UTF-8", null))
                    .setEntity(NOT_ACCEPTABLE_MESSAGE));
        }
        Response response = new Response(Status.OK)
                .putHeaders(ContentTypeHeader.valueOf("text/plain; version=0.0.4; charset=utf-8"));
        // HEAD gets the same status and headers as GET but skips gathering metrics.
        if (!"HEAD".equals(method)) {
            response.setEntity(outputMetrics());
        }
        return Response.newResponsePromise(response);
    }

    /**
     * Verify if the Accept HTTP header can be handled. Handles the following Accept HTTP Header:
     * <ul>
     *     <li>*∕*</li>
     *     <li>text/* </li>
     *     <li>∗∕plain</li>
     *     <li>text/plain </li>
     *     <li>text/plain; version=0.0.4 </li>
     * </ul>
     *
     * @param headers The HTTP headers
     * @return true if one of the accept HTTP headers match a supported format
     */
    private boolean acceptableFormat(Headers headers) {
        Header acceptHeader = headers.get("Accept");
        // A request without an Accept header is treated as accepting the only format served.
        return acceptHeader == null
                || acceptHeader.getValues().stream().anyMatch(this::acceptableAcceptHeaderValue);
    }

    private boolean acceptableAcceptHeaderValue(String value) {
        if (value.contains("*/*")) {
            return true;
        }
        String lcValue = value.toLowerCase(Locale.ROOT);
        return lcValue.contains("text/*")
                || lcValue.contains("*/plain")
                || (lcValue.contains("text/plain")
                    && (!lcValue.contains("version") || lcValue.contains("version=0.0.4")));
    }

    /**
     * Write the registered metrics in the Prometheus data format to a byte array.
     *
     * @return the byte array with the exported metrics in the Prometheus data format.
     */
    private byte[] outputMetrics() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (final Writer writer = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {
            // A fresh collector registry on every scrape keeps collectors from piling up across
            // requests. It also means the current meter registry, prefix and format flag are read
            // each time.
            CollectorRegistry registry = new CollectorRegistry(true);
            MetricRegistry metricRegistry = DropwizardTypes.toMetricRegistry(meterRegistrySupplier.get());
            registry.register(new DropwizardExports(metricPrefix, metricRegistry,
                    compliantOutputFormat.getAsBoolean()));
            // Writes text format 0.0.4, which must stay in line with the Content-Type set on the
            // OK response.
            TextFormat.write004(writer, registry.metricFamilySamples());
        } catch (IOException ex) {
            // Ignored: whatever was written so far is returned
        }
        // The bytes are read only after try-with-resources has closed the writer, which flushes
        // its buffered characters into the stream. Reading them inside the block could return
        // truncated output.
        return bos.toByteArray();
    }
}
