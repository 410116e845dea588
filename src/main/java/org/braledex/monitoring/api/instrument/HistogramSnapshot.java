package org.braledex.monitoring.api.instrument;

/**
 * The amounts of a {@link DistributionSummary} at one point in time.
 *
 * @param count how many amounts were recorded
 * @param total the sum of the amounts
 * @param histogramCounts the buckets, by rising bound; each counts the amounts up to its bound, so the counts are
 *            cumulative
 */
public record HistogramSnapshot(long count, long total, CountAtValue[] histogramCounts) {
}
