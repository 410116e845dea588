package org.braledex.monitoring.api.instrument;

/**
 * A bucket of a {@link HistogramSnapshot}.
 *
 * @param value the upper bound of the bucket
 * @param count how many amounts were up to that bound
 */
public record CountAtValue(long value, long count) {
}
