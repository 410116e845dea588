/*
 * Fills a DropwizardMeterRegistry and scrapes it in the Prometheus text format, then checks the
 * lines that come out. Meters are made in two ways: through the MeterRegistry API, and as plain
 * Dropwizard metrics put straight into the MetricRegistry behind it, so both kinds meet in one
 * scrape. Each scrape goes through PrometheusHandlerTest.scrape with a chosen prefix and format
 * flag. JUnit makes a new instance for each test, so every test starts from empty registries.
 */
package org.braledex.monitoring.http;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.braledex.monitoring.http.PrometheusHandlerTest.scrape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import java.util.List;

import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.monitoring.dropwizard.DropwizardTypes;
import org.junit.jupiter.api.Test;

class DropwizardExportsTest {

    private final MeterRegistry registry = new DropwizardMeterRegistry();
    /**
     * The same store that registry writes to, so counters, gauges and other metrics registered
     * here show up beside the API meters.
     */
    private final MetricRegistry metrics = DropwizardTypes.toMetricRegistry(registry);

    /**
     * Checks only that each expected line is a whole line of the body; the order and any extra
     * lines are not checked.
     */
    private static void assertLines(final String body, final String... lines) {
        final List<String> have = List.of(body.split("\n"));
        for (final String line : lines) {
            assertTrue(have.contains(line), line + " in\n" + body);
        }
    }

    /**
     * Three bounds make the registry build a HistogramSummary; with none it would build a
     * MeterSummary instead.
     */
    private DistributionSummary histogramSummary(final String name, final String baseUnit) {
        return registry.summary(name, List.of(), null, baseUnit, 10, 100, 1000);
    }

    @Test
    void namesAreLowerCasedStrippedSanitizedAndPrefixed() {
        metrics.counter("jvm.memory-used").inc();
        metrics.counter("1st").inc();
        // Expected: the "&{kind}" part and the doubled dot go, the base unit is added as "_bytes",
        // a name that already ends in "_bytes" gets no second suffix, and "x_" becomes "x_bytes".
        // Without a prefix "1st" gets a leading underscore; with "app" it becomes "app_1st".
        histogramSummary("Payload.&{kind}.Size", "bytes").record(1);
        histogramSummary("latency_bytes", "bytes").record(1);
        histogramSummary("x_", "bytes").record(1);
        assertLines(scrape(registry, "", false), "# TYPE jvm_memory_used counter", "# TYPE _1st counter",
                "# TYPE payload_size_bytes histogram", "# TYPE latency_bytes histogram", "# TYPE x_bytes histogram");
        assertLines(scrape(registry, "app", false), "# TYPE app_jvm_memory_used counter", "# TYPE app_1st counter",
                "# TYPE app_payload_size_bytes histogram");
    }

    @Test
    void tagsBecomeLabelsAndTheDescriptionHelp() {
        // The dot in the tag key becomes an underscore in the label name, and 5 ms is exported in
        // seconds as 0.005.
        registry.timer("req", List.of(Tag.of("http.method", "GET"), Tag.of("uri", "/a")), "Requests served")
                .record(5, MILLISECONDS);
        // An empty description gives the same default help text as a plain counter that has no
        // description.
        registry.summary("size", List.of(), "", "bytes").record(1);
        metrics.counter("plain").inc();
        assertLines(scrape(registry, "", false), "# HELP req_seconds Requests served",
                "req_count{http_method=\"GET\",uri=\"/a\",} 1.0",
                "req_seconds{http_method=\"GET\",uri=\"/a\",quantile=\"0.5\",} 0.005",
                "# HELP size_bytes Automatically generated", "# HELP plain Automatically generated");
    }

    @Test
    void histogramSummaryHasCumulativeBuckets() {
        final DistributionSummary summary = histogramSummary("size", "bytes");
        // 5 falls within all three bounds, 50 within 100 and 1000, 500 within 1000 only, and 5000
        // within none, giving buckets 1, 2, 3 and +Inf 4; the sum is 5 + 50 + 500 + 5000 = 5555.
        for (final long amount : new long[] {5, 50, 500, 5000}) {
            summary.record(amount);
        }
        assertLines(scrape(registry, "", false), "# TYPE size_bytes histogram", "size_bytes_bucket{le=\"10\",} 1.0",
                "size_bytes_bucket{le=\"100\",} 2.0", "size_bytes_bucket{le=\"1000\",} 3.0",
                "size_bytes_bucket{le=\"+Inf\",} 4.0", "size_bytes_count 4.0", "size_bytes_sum 5555.0");
    }

    @Test
    void meterSummaryHasItsSumAndAUnitLessCount() {
        // No bounds, so a MeterSummary: the sum 300 carries the unit, named "_total" in the legacy
        // format and "_sum" in the compliant one, while the count of 2 amounts carries no unit.
        final DistributionSummary summary = registry.summary("size", List.of(), null, "bytes");
        summary.record(100);
        summary.record(200);
        assertLines(scrape(registry, "", false), "size_bytes_total 300.0", "size_count 2.0");
        assertLines(scrape(registry, "", true), "size_bytes_sum 300.0", "size_count 2.0");
    }

    @Test
    void timerSumHasTheSuffixAndPlaceOfEachFormat() {
        // 2500 ms is 2.5 seconds. The legacy format puts the count before the "_seconds_total"
        // line, the compliant one puts "_sum" before "_count", and a plain Dropwizard timer gets
        // no "_total" line.
        registry.timer("req", List.of(), null).record(2500, MILLISECONDS);
        metrics.timer("plain.timer").update(2500, MILLISECONDS);
        metrics.histogram("plain.histogram").update(7);
        metrics.meter("plain.meter").mark(3);
        final String legacy = scrape(registry, "", false);
        assertLines(legacy, "req_seconds{quantile=\"0.999\",} 2.5", "plain_timer{quantile=\"0.5\",} 2.5",
                "plain_timer_count 1.0", "plain_histogram{quantile=\"0.5\",} 7.0", "plain_meter_total 3.0");
        assertTrue(legacy.indexOf("\nreq_count 1.0\n") < legacy.indexOf("\nreq_seconds_total 2.5\n"));
        assertFalse(legacy.contains("plain_timer_total"));
        final String compliant = scrape(registry, "", true);
        assertTrue(compliant.indexOf("\nreq_seconds_sum 2.5\n") < compliant.indexOf("\nreq_seconds_count 1.0\n"));
    }

    @Test
    void metricsOfOneFamilyNameAreMerged() {
        // Both names become "a_b", so both samples are expected under a single TYPE line.
        metrics.counter("a.b").inc();
        metrics.counter("a-b").inc(2);
        final String body = scrape(registry, "", false);
        assertLines(body, "a_b 1.0", "a_b 2.0");
        assertEquals(body.indexOf("# TYPE a_b "), body.lastIndexOf("# TYPE a_b "));
    }

    @Test
    void gaugesOfOtherValuesAreSkipped() {
        // Only the Integer and Boolean gauges are exported, true as 1.0; the String gauge and the
        // one that gives null are left out.
        metrics.register("number", (Gauge<Integer>) () -> 3);
        metrics.register("bool", (Gauge<Boolean>) () -> true);
        metrics.register("text", (Gauge<String>) () -> "x");
        metrics.register("none", (Gauge<Object>) () -> null);
        final String body = scrape(registry, "", false);
        assertLines(body, "number 3.0", "bool 1.0");
        assertFalse(body.contains("text") || body.contains("none"), body);
    }
}
