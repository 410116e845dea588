package org.braledex.monitoring.dropwizard;

import com.codahale.metrics.MetricRegistry;

import java.util.List;
import java.util.stream.Collectors;

import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.Meter.Id;
import org.braledex.monitoring.api.instrument.Meter.Type;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Timer;

/**
 * A {@link MeterRegistry} whose meters are Dropwizard metrics, each kept in a {@link MetricRegistry} under a key
 * made of its name and tags. {@link DropwizardTypes#toMetricRegistry} answers that registry, where plain Dropwizard
 * metrics may be registered too.
 */
public final class DropwizardMeterRegistry implements MeterRegistry {

    /**
     * One Dropwizard registry per meter registry. The meters made here share it with any plain
     * metrics registered through toMetricRegistry, so their keys share one space.
     */
    private final MetricRegistry metricRegistry = new MetricRegistry();

    MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Override
    public Timer timer(final String name, final List<Tag> tags, final String description) {
        final Id id = new Id(name, tags, null, description, Type.TIMER);
        // Dropwizard answers the metric already under the key and calls the supplier only when
        // there is none. A second call with the same name and tags therefore answers the first
        // timer, with its first description. A plain timer under that key fails the cast.
        return (Timer) metricRegistry.timer(key(name, tags), () -> new DropwizardTypes.DescribableTimer(id));
    }

    /**
     * {@inheritDoc} A summary with buckets is a Dropwizard histogram; one without, a Dropwizard meter.
     */
    @Override
    public DistributionSummary summary(final String name, final List<Tag> tags, final String description,
            final String baseUnit, final long... bucketBounds) {
        final Id id = new Id(name, tags, baseUnit, description, Type.DISTRIBUTION_SUMMARY);
        final String key = key(name, tags);
        // With no bounds the summary is a meter. The same key can't later be asked for with
        // bounds, since Dropwizard refuses a histogram where a meter already is.
        if (bucketBounds.length == 0) {
            return (DistributionSummary) metricRegistry.meter(key, () -> new DropwizardTypes.MeterSummary(id));
        }
        return (DistributionSummary) metricRegistry.histogram(key,
                () -> new DropwizardTypes.HistogramSummary(id, bucketBounds));
    }

    private static String key(final String name, final List<Tag> tags) {
        // "req" with tags method=GET and uri=/a gives "req{method=GET,uri=/a}"; no tags give
        // "req{}". Tag order counts, so the same tags in another order make another meter.
        return tags.stream().map(tag -> tag.getKey() + "=" + tag.getValue())
                .collect(Collectors.joining(",", name + "{", "}"));
    }
}
