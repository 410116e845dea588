package org.braledex.monitoring.api.instrument;

import java.util.concurrent.TimeUnit;

/** A meter of durations. */
public interface Timer extends Meter {

    /**
     * Records a duration.
     *
     * @param amount the duration, in the unit given
     * @param unit the unit of the duration
     */
    void record(long amount, TimeUnit unit);

    /**
     * Returns the sum of the durations recorded.
     *
     * @param unit the unit of the answer
     * @return the sum in that unit, fractions kept
     */
    double totalTime(TimeUnit unit);
}
