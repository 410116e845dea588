package org.braledex.monitoring.api.instrument;

import java.util.List;

/** Makes meters, and keeps them so that they can be exported. */
public interface MeterRegistry {

    /**
     * Returns the timer of the given name and tags, made when there is none yet.
     *
     * @param name the name
     * @param tags the tags
     * @param description the description, or null for none
     * @return the timer
     */
    Timer timer(String name, List<Tag> tags, String description);

    /**
     * Returns the distribution summary of the given name and tags, made when there is none yet.
     *
     * @param name the name
     * @param tags the tags
     * @param description the description, or null for none
     * @param baseUnit the base unit of the amounts, or null for none
     * @param bucketBounds the rising upper bounds of the buckets to count the amounts in, or none for no buckets
     * @return the distribution summary
     */
    DistributionSummary summary(String name, List<Tag> tags, String description, String baseUnit,
            long... bucketBounds);
}
