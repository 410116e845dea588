/*
 * Converts the metrics held in a Dropwizard MetricRegistry into Prometheus metric families each
 * time the collector is scraped. collect() walks gauges, counters, histograms, timers and meters
 * in that order, and each from* method turns one registry entry into a single family, or into none
 * for an unusable gauge. Families that end up with the same sanitized name are merged into one,
 * keeping the type and help of the first. Names come from the metric's Id when it is a
 * DescribableMetric, otherwise from the registry key, and are then sanitized and prefixed.
 * compliantFormat picks the sum suffix and the order of the sum and count samples of Timers.
 */
package org.braledex.monitoring.http;

import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;

import io.prometheus.client.Collector;
import io.prometheus.client.Collector.MetricFamilySamples.Sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.braledex.monitoring.api.instrument.CountAtValue;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.HistogramSnapshot;
import org.braledex.monitoring.api.instrument.Meter.Id;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.monitoring.dropwizard.DropwizardTypes.DescribableMetric;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Allows to export Dropwizard {@link MetricRegistry} to Prometheus scrape server. */
class DropwizardExports extends Collector implements Collector.Describable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DropwizardExports.class.getName());
    /**
     * Label of the final cumulative bucket, whose value is the snapshot's total count.
     */
    private static final Tag LESSER_OR_EQUAL_TO_INFINITY = Tag.of("le", "+Inf");

    private final String metricPrefix;
    private final MetricRegistry registry;
    private final boolean compliantFormat;
    /**
     * Suffix for the Timer total-time sample and for the meter count sample, so it affects both
     * kinds of metric.
     */
    private final String sumSuffix;

    /**
     * Creates a new DropwizardExports collector to export the provided registry.
     *
     * @param metricPrefix
     *            Prefix for the metric names
     * @param registry
     *            Dropwizard metric registry used to collect the metrics
     * @param compliantFormat
     *            Whether to use the Prometheus compliant naming and sample ordering
     */
    DropwizardExports(final String metricPrefix, final MetricRegistry registry, final boolean compliantFormat) {
        this.metricPrefix = metricPrefix;
        this.registry = registry;
        this.compliantFormat = compliantFormat;
        // "_sum" in compliant mode and "_total" otherwise.
        sumSuffix = compliantFormat ? "_sum" : "_total";
    }

    /**
     * From counter list.
     *
     * @param dropwizardName the dropwizard name
     * @param counter        the counter
     * @return the list
     */
    List<MetricFamilySamples> fromCounter(final String dropwizardName, final Counter counter) {
        final String name = getSanitizedMetricName(dropwizardName, counter);
        // A counter yields one unlabelled-by-bucket sample whose value is its long count widened
        // to double.
        final Sample sample = sample(name, getTags(counter), null, counter.getCount());
        return newMetricFamilySamples(name, Type.COUNTER, counter, List.of(sample));
    }

    private List<MetricFamilySamples> newMetricFamilySamples(final String dimensionlessName, final Type type,
            final Metric metric, final List<Sample> samples) {
        // Wraps the single family in an immutable list so every from* method returns the shape
        // that mergeSamplesIfNeeded iterates.
        return List.of(new MetricFamilySamples(dimensionlessName, type, computeHelpMessage(metric), samples));
    }

    private static String computeHelpMessage(final Metric metric) {
        if (metric instanceof DescribableMetric) {
            final String description = ((DescribableMetric) metric).getId().getDescription();
            if (description != null && !description.isEmpty()) {
                return description;
            }
        }
        // Used for plain Dropwizard metrics and for describable ones whose description is null or
        // empty.
        return "Automatically generated";
    }

    /**
     * From gauge list.
     *
     * @param dropwizardName the dropwizard name
     * @param gauge          the gauge
     * @return the list
     */
    List<MetricFamilySamples> fromGauge(final String dropwizardName, final Gauge<?> gauge) {
        final String name = getSanitizedMetricName(dropwizardName, gauge);
        final Object obj = gauge.getValue();

        final double value;
        if (obj instanceof Number) {
            value = ((Number) obj).doubleValue();
        } else if (obj instanceof Boolean) {
            // Booleans map to 1 for true and 0 for false, so they can be plotted like numeric
            // gauges.
            value = ((Boolean) obj) ? 1 : 0;
        } else {
            // Gauges whose value is neither a Number nor a Boolean, null included, are skipped rather
            // than failing the scrape.
            LOGGER.debug("Invalid type for Gauge {}: {}", name, obj == null ? null : obj.getClass().getName());
            return Collections.emptyList();
        }

        final Sample sample = sample(name, getTags(gauge), null, value);
        return newMetricFamilySamples(name, Type.GAUGE, gauge, List.of(sample));
    }

    /**
     * From snapshot and count list.
     *
     * @param dropwizardName the dropwizard name
     * @param metric          the metric
     * @param factor         the factor
     * @return the list
     */
    List<MetricFamilySamples> fromSnapshotAndCount(final String dropwizardName, final Metric metric,
            final Snapshot snapshot, final long count, final double factor) {
        final String name = getSanitizedMetricName(dropwizardName, metric);
        final Iterable<Tag> tags = getTags(metric);

        // Quantiles are scaled by factor; timers pass one billionth, so a median of 2,500,000 ns
        // becomes 0.0025 seconds.
        final Sample p50 = sample(name, tags, Tag.of("quantile", "0.5"), snapshot.getMedian() * factor);
        final Sample p75 = sample(name, tags, Tag.of("quantile", "0.75"), snapshot.get75thPercentile() * factor);
        final Sample p95 = sample(name, tags, Tag.of("quantile", "0.95"), snapshot.get95thPercentile() * factor);
        final Sample p98 = sample(name, tags, Tag.of("quantile", "0.98"), snapshot.get98thPercentile() * factor);
        final Sample p99 = sample(name, tags, Tag.of("quantile", "0.99"), snapshot.get99thPercentile() * factor);
        final Sample p999 = sample(name, tags, Tag.of("quantile", "0.999"), snapshot.get999thPercentile() * factor);

        // In non-compliant mode the count sample drops the base unit: an Id named "http.requests"
        // on a timer gives "http_requests_seconds" quantiles but "http_requests_count", whereas
        // compliant mode gives "http_requests_seconds_count".
        final String baseName = compliantFormat ? name : getSanitizedMetricName(dropwizardName, metric, false);

        final Sample countSample = sample(baseName + "_count", tags, null, count);

        final List<Sample> samples;
        // Only metrics implementing this project's Timer interface carry a total, read here in
        // seconds; plain Dropwizard timers get quantiles and count only.
        if (metric instanceof Timer) {
            final Sample sumSample = sample(name + sumSuffix, tags, null, ((Timer) metric).totalTime(SECONDS));
            if (compliantFormat) {
                // Compliant order places the sum before the count.
                samples = List.of(p50, p75, p95, p98, p99, p999, sumSample, countSample);
            } else {
                // Non-compliant order places the count before the sum.
                samples = List.of(p50, p75, p95, p98, p99, p999, countSample, sumSample);
            }
        } else {
            samples = List.of(p50, p75, p95, p98, p99, p999, countSample);
        }

        return newMetricFamilySamples(name, Type.SUMMARY, metric, samples);
    }

    /**
     * From histogram list.
     *
     * @param dropwizardName the dropwizard name
     * @param histogram      the histogram
     * @return the list
     */
    List<MetricFamilySamples> fromHistogram(final String dropwizardName, final Histogram histogram) {
        // Plain Dropwizard histograms have no buckets, so they are exported as a summary with
        // unscaled quantiles.
        if (!(histogram instanceof DistributionSummary)) {
            return fromSnapshotAndCount(dropwizardName, histogram, histogram.getSnapshot(), histogram.getCount(), 1.0);
        }
        final HistogramSnapshot snapshot = ((DistributionSummary) histogram).takeSnapshot(false);
        final String name = getSanitizedMetricName(dropwizardName, histogram);
        final Iterable<Tag> tags = getTags(histogram);

        final CountAtValue[] buckets = snapshot.histogramCounts();

        final String bucketMetricName = name + "_bucket";
        // Capacity covers one sample per bucket plus the +Inf bucket, the count and the sum.
        final List<Sample> samples = new ArrayList<>(buckets.length + 3);

        for (final CountAtValue bucket : buckets) {
            // Bucket bounds are longs, so the le label always holds an integer string such as
            // "250".
            samples.add(sample(bucketMetricName, tags, lesserOrEqualToTag(bucket.value()), bucket.count()));
        }
        // The +Inf bucket, _count and _sum all come from the same snapshot; the sum suffix here is
        // always "_sum", whatever compliantFormat says.
        samples.add(sample(bucketMetricName, tags, LESSER_OR_EQUAL_TO_INFINITY, snapshot.count()));
        samples.add(sample(name + "_count", tags, null, snapshot.count()));
        samples.add(sample(name + "_sum", tags, null, snapshot.total()));

        return newMetricFamilySamples(name, Type.HISTOGRAM, histogram, samples);
    }

    private static Tag lesserOrEqualToTag(final long value) {
        return Tag.of("le", Long.toString(value));
    }

    List<MetricFamilySamples> fromTimer(final String dropwizardName, final com.codahale.metrics.Timer timer) {
        // The factor is 1 / 1,000,000,000, converting the snapshot's nanosecond values to seconds.
        return fromSnapshotAndCount(dropwizardName, timer, timer.getSnapshot(), timer.getCount(),
                1.0D / NANOSECONDS.convert(1, SECONDS));
    }

    List<MetricFamilySamples> fromMeter(final String dropwizardName, final com.codahale.metrics.Meter meter) {
        final String name = getSanitizedMetricName(dropwizardName, meter);
        final Iterable<Tag> tags = getTags(meter);

        // A meter's count is exported under the sum suffix, not as a rate.
        final Sample sumSample = sample(name + sumSuffix, tags, null, meter.getCount());

        final List<Sample> samples;
        // A DistributionSummary meter adds its own count under the name without the base unit.
        if (meter instanceof DistributionSummary) {
            final DistributionSummary summary = (DistributionSummary) meter;
            final String unitLessName = getSanitizedMetricName(dropwizardName, meter, false);
            samples = List.of(sumSample, sample(unitLessName + "_count", tags, null, summary.count()));
        } else {
            samples = List.of(sumSample);
        }
        return newMetricFamilySamples(name, Type.SUMMARY, meter, samples);
    }

    private String getSanitizedMetricName(final String dropwizardName, final Metric metric) {
        return getSanitizedMetricName(dropwizardName, metric, true);
    }

    private String getSanitizedMetricName(final String dropwizardName, final Metric metric,
            final boolean appendBaseUnit) {
        final String name = sanitizeMetricName(getMetricName(dropwizardName, metric, appendBaseUnit));
        // An empty prefix leaves the name unchanged; otherwise a single underscore joins them,
        // e.g. prefix "app" with "requests" gives "app_requests", and with "_5xx" gives "app_5xx"
        // with no doubled underscore.
        if (metricPrefix.isEmpty()) {
            return name;
        } else if (name.charAt(0) == '_') {
            return metricPrefix + name;
        } else {
            return metricPrefix + "_" + name;
        }
    }

    private String getMetricName(final String dropwizardName, final Metric metric, final boolean appendBaseUnit) {
        // Only describable metrics use their Id name; all others keep the registry key as given.
        if (metric instanceof DescribableMetric) {
            return resolveName((DescribableMetric) metric, appendBaseUnit);
        }
        return dropwizardName;
    }

    private String resolveName(final DescribableMetric metric, final boolean appendBaseUnit) {
        final Id id = metric.getId();
        // The name is lowercased before the unit check so that the contains test is
        // case-insensitive.
        String name = id.getName().toLowerCase(Locale.ROOT);
        if (appendBaseUnit) {
            name = appendBaseUnitToName(name, id);
        }
        // Strips &{tagValue} placeholders from the name, which Prometheus does not support.
        return name.replaceAll("&\\{([^}]*)}", "").replaceAll("\\.\\.+", "\\.").toLowerCase(Locale.ROOT);
    }

    private static String appendBaseUnitToName(String name, final Id id) {
        final String baseUnit;
        // Timers always get "seconds", whatever base unit their Id declares, matching the seconds
        // conversion applied to their values.
        if (id.getType() == org.braledex.monitoring.api.instrument.Meter.Type.TIMER) {
            baseUnit = "seconds";
        } else {
            baseUnit = id.getBaseUnit();
        }
        // The unit is appended only if the name doesn't already contain it anywhere: "cache.size"
        // with unit "bytes" becomes "cache.size_bytes", while "bytes.read" is left as is.
        if (baseUnit != null && !name.contains(baseUnit.toLowerCase(Locale.ROOT))) {
            name = (name.endsWith("_") ? name : name + "_") + baseUnit;
        }
        return name;
    }

    /**
     * Metric names may contain colons; the label pattern below rejects them.
     */
    private static final Pattern METRIC_NAME_RE = Pattern.compile("[^a-zA-Z0-9:_]");
    private static final Pattern LABEL_NAME_RE = Pattern.compile("[^a-zA-Z0-9_]");

    /** Sanitizes a metric name by using the regex in {@link #METRIC_NAME_RE}. */
    public static String sanitizeMetricName(final String metricName) {
        // Each disallowed character, such as '.', '-' or a space, becomes one '_', so
        // "http.server-requests" becomes "http_server_requests".
        String name = METRIC_NAME_RE.matcher(metricName).replaceAll("_");
        // A metric name must not start with a digit, so prefix such names with "_"
        if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
            // The guard on isEmpty keeps an empty name from failing at charAt.
            name = "_" + name;
        }
        return name;
    }

    private static String sanitizeLabelName(final String labelName) {
        return LABEL_NAME_RE.matcher(labelName).replaceAll("_");
    }

    /**
     * Non-describable metrics carry no labels, so their samples only differ by the extra tag.
     */
    private static Iterable<Tag> getTags(final Metric metric) {
        return metric instanceof DescribableMetric ? ((DescribableMetric) metric).getId().getTags()
                : Collections.<Tag> emptyList();
    }

    private Sample sample(final String name, final Iterable<Tag> tags, final Tag extraTag, final double value) {
        final List<String> labelNames = new ArrayList<>(1);
        final List<String> values = new ArrayList<>(1);
        // Labels follow the Id tags in iteration order and then the extra tag; a null extra tag is
        // filtered out, and only the label names are sanitized, never the values.
        Stream.concat(StreamSupport.stream(tags.spliterator(), false), Stream.of(extraTag)).filter(Objects::nonNull)
                .forEach(t -> addLabel(labelNames, values, t));
        return new Sample(name, labelNames, values, value);
    }

    private void addLabel(final List<String> labelNames, final List<String> values, final Tag tag) {
        labelNames.add(sanitizeLabelName(tag.getKey()));
        values.add(tag.getValue());
    }

    @Override
    public List<MetricFamilySamples> collect() {
        // Dimensionless name to list of samples/metadata map
        final Map<String, Pair<MetricFamilySamples, List<Sample>>> dimensionlessMetricNamesToSamples =
                new LinkedHashMap<>();
        // A LinkedHashMap keeps families in first-seen order, so gauges come out before counters,
        // histograms, timers and meters.
        for (final Map.Entry<String, Gauge> entry : registry.getGauges().entrySet()) {
            mergeSamplesIfNeeded(dimensionlessMetricNamesToSamples, fromGauge(entry.getKey(), entry.getValue()));
        }

        for (final Map.Entry<String, Counter> entry : registry.getCounters().entrySet()) {
            mergeSamplesIfNeeded(dimensionlessMetricNamesToSamples, fromCounter(entry.getKey(), entry.getValue()));
        }

        for (final Map.Entry<String, Histogram> entry : registry.getHistograms().entrySet()) {
            mergeSamplesIfNeeded(dimensionlessMetricNamesToSamples, fromHistogram(entry.getKey(), entry.getValue()));
        }

        for (final Map.Entry<String, com.codahale.metrics.Timer> entry : registry.getTimers().entrySet()) {
            mergeSamplesIfNeeded(dimensionlessMetricNamesToSamples, fromTimer(entry.getKey(), entry.getValue()));
        }

        for (final Map.Entry<String, com.codahale.metrics.Meter> entry : registry.getMeters().entrySet()) {
            mergeSamplesIfNeeded(dimensionlessMetricNamesToSamples, fromMeter(entry.getKey(), entry.getValue()));
        }

        return dimensionlessMetricNamesToSamples.values().stream()
                .map(this::rebuildMetricFamilySamplesFromTemplate)
                .collect(Collectors.toList());
    }

    private void mergeSamplesIfNeeded(
            final Map<String, Pair<MetricFamilySamples, List<Sample>>> dimensionlessMetricNameToSamples,
            final List<MetricFamilySamples> metricFamilySamples) {
        for (final MetricFamilySamples mfSamples : metricFamilySamples) {
            // Entries are keyed by family name, so two registry entries that sanitize to the same
            // name share one family.
            dimensionlessMetricNameToSamples.compute(mfSamples.name,
                    (k, v) -> mergeSamplesWhenDimensionlessMetricNameIsSame(mfSamples, v));
        }
    }

    private Pair<MetricFamilySamples, List<Sample>> mergeSamplesWhenDimensionlessMetricNameIsSame(
            final MetricFamilySamples mfSamplesTemplate, final Pair<MetricFamilySamples, List<Sample>> oldValue) {
        // The first family seen for a name is the template whose type and help are kept; its
        // samples are copied into an ArrayList because the from* methods return immutable lists
        // that later addAll calls would fail on.
        if (oldValue == null) {
            return Pair.of(mfSamplesTemplate, new ArrayList<>(mfSamplesTemplate.samples));
        }
        // Later families contribute only their samples; a differing type or help is dropped.
        oldValue.getSecond().addAll(mfSamplesTemplate.samples);
        return oldValue;
    }

    private MetricFamilySamples rebuildMetricFamilySamplesFromTemplate(
            final Pair<MetricFamilySamples, List<Sample>> pair) {
        final MetricFamilySamples mfSamplesTemplate = pair.getFirst();
        // Each merged family is rebuilt with an immutable copy of the accumulated samples.
        return new MetricFamilySamples(mfSamplesTemplate.name, mfSamplesTemplate.type, mfSamplesTemplate.help,
                List.copyOf(pair.getSecond()));
    }

    @Override
    public List<MetricFamilySamples> describe() {
        // Returning no descriptions means registration cannot know the names in advance, so they
        // surface only through collect().
        return Collections.emptyList();
    }
}
