package org.braledex.monitoring.dropwizard;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.braledex.monitoring.api.instrument.CountAtValue;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.HistogramSnapshot;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Timer;

/** The Dropwizard metrics that the meters of a {@link DropwizardMeterRegistry} are. */
public final class DropwizardTypes {

    /**
     * Holds only static members and nested types.
     */
    private DropwizardTypes() {
    }

    /**
     * Returns the Dropwizard registry that holds the meters of the given registry.
     *
     * @param meterRegistry a {@link DropwizardMeterRegistry}
     * @return its Dropwizard registry
     */
    public static MetricRegistry toMetricRegistry(final MeterRegistry meterRegistry) {
        // Only a DropwizardMeterRegistry may be passed; any other registry throws
        // ClassCastException.
        return ((DropwizardMeterRegistry) meterRegistry).getMetricRegistry();
    }

    /** A Dropwizard metric that is a {@link Meter}, with that meter's identity. */
    public interface DescribableMetric extends Metric, Meter {
    }

    /** A {@link Timer} that is a Dropwizard timer, which keeps the sum of its durations too. */
    static final class DescribableTimer extends com.codahale.metrics.Timer implements Timer, DescribableMetric {

        private final Id id;
        private final LongAdder totalNanos = new LongAdder();

        DescribableTimer(final Id id) {
            this.id = id;
        }

        @Override
        public Id getId() {
            return id;
        }

        @Override
        public void record(final long amount, final TimeUnit unit) {
            // The Dropwizard timer keeps the count and sampled durations but no sum, so the sum is
            // added here in nanoseconds.
            update(amount, unit);
            totalNanos.add(unit.toNanos(amount));
        }

        @Override
        public double totalTime(final TimeUnit unit) {
            // 2_500_000_000 ns over the 1_000_000_000 ns of one second gives 2.5.
            return totalNanos.sum() / (double) unit.toNanos(1);
        }
    }

    /** A {@link DistributionSummary} that is a Dropwizard histogram, which counts its amounts in buckets too. */
    static final class HistogramSummary extends Histogram implements DistributionSummary, DescribableMetric {

        private final Id id;
        private final long[] bounds;
        private final long[] cumulativeCounts;
        private long count;
        private long total;

        HistogramSummary(final Id id, final long[] bounds) {
            // The reservoir holds the decaying sample that Dropwizard quantiles come from; the
            // buckets below count every amount exactly.
            super(new ExponentiallyDecayingReservoir());
            this.id = id;
            // Copied so the caller's array can't change them later. Bounds are not sorted or
            // checked, and the snapshot answers them in the order given.
            this.bounds = bounds.clone();
            cumulativeCounts = new long[bounds.length];
        }

        @Override
        public Id getId() {
            return id;
        }

        /**
         * Synchronized so that count, total and bucket counts move together and a snapshot sees
         * them at one point.
         */
        @Override
        public synchronized void record(final long amount) {
            update(amount);
            count++;
            total += amount;
            // An amount adds one to every bucket whose bound it doesn't pass, which makes the
            // counts cumulative. Bounds 10, 100, 1000 with amounts 5, 50, 500, 5000 give 1, 2, 3;
            // an amount above every bound reaches only count and total.
            for (int i = 0; i < bounds.length; i++) {
                if (amount <= bounds[i]) {
                    cumulativeCounts[i]++;
                }
            }
        }

        @Override
        public synchronized long count() {
            return count;
        }

        @Override
        public synchronized HistogramSnapshot takeSnapshot(final boolean supportsAggregablePercentiles) {
            final CountAtValue[] buckets = new CountAtValue[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                buckets[i] = new CountAtValue(bounds[i], cumulativeCounts[i]);
            }
            return new HistogramSnapshot(count, total, buckets);
        }
    }

    /**
     * A {@link DistributionSummary} that is a Dropwizard meter: the meter's count is the sum of the amounts, and
     * {@link #count()} the number of amounts.
     */
    static final class MeterSummary extends com.codahale.metrics.Meter implements DistributionSummary,
            DescribableMetric {

        private final Id id;
        private long count;

        MeterSummary(final Id id) {
            this.id = id;
        }

        @Override
        public Id getId() {
            return id;
        }

        @Override
        public synchronized void record(final long amount) {
            // mark adds the amount to the meter's count, so getCount() is the sum of the amounts
            // and count the number of them: 100 and 200 give 300 and 2.
            mark(amount);
            count++;
        }

        @Override
        public synchronized long count() {
            return count;
        }

        @Override
        public synchronized HistogramSnapshot takeSnapshot(final boolean supportsAggregablePercentiles) {
            // No buckets; the total comes from the meter's count, which holds the sum.
            return new HistogramSnapshot(count, getCount(), new CountAtValue[0]);
        }
    }
}
