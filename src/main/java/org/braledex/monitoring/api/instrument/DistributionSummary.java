package org.braledex.monitoring.api.instrument;

/** A meter of amounts, such as sizes, in its base unit. */
public interface DistributionSummary extends Meter {

    /**
     * Records an amount.
     *
     * @param amount the amount, in the base unit
     */
    void record(long amount);

    /**
     * Returns how many amounts were recorded.
     *
     * @return the number of amounts
     */
    long count();

    /**
     * Takes a snapshot of the amounts recorded, its buckets, count and total taken together.
     *
     * @param supportsAggregablePercentiles whether percentiles that can be aggregated are wanted; a snapshot
     *            holds no percentiles, so this changes nothing
     * @return the snapshot
     */
    HistogramSnapshot takeSnapshot(boolean supportsAggregablePercentiles);
}
