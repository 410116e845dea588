package org.braledex.monitoring.api.instrument;

import java.util.List;

/** A meter: something measured under a name and tags. */
public interface Meter {

    /**
     * Returns the identity of the meter.
     *
     * @return the identity
     */
    Id getId();

    /** The kinds of meter. */
    enum Type {
        /** A {@link Timer}. */
        TIMER,
        /** A {@link DistributionSummary}. */
        DISTRIBUTION_SUMMARY
    }

    /** The identity of a meter: its name, tags, base unit, description and kind. */
    final class Id {

        private final String name;
        private final List<Tag> tags;
        private final String baseUnit;
        private final String description;
        private final Type type;

        /**
         * Creates an identity.
         *
         * @param name the name
         * @param tags the tags
         * @param baseUnit the base unit, or null for none
         * @param description the description, or null for none
         * @param type the kind of meter
         */
        public Id(final String name, final List<Tag> tags, final String baseUnit, final String description,
                final Type type) {
            this.name = name;
            // Tags are copied into an unmodifiable list in the order given; a null list or tag
            // throws NullPointerException.
            this.tags = List.copyOf(tags);
            // The base unit and the description may be null; the name and kind are not checked
            // either.
            this.baseUnit = baseUnit;
            this.description = description;
            this.type = type;
        }

        /**
         * Returns the name.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the tags.
         *
         * @return the tags, in the order they were given
         */
        public Iterable<Tag> getTags() {
            // The unmodifiable list is answered as an Iterable, so callers can't add or remove
            // tags.
            return tags;
        }

        /**
         * Returns the base unit.
         *
         * @return the base unit, or null for none
         */
        public String getBaseUnit() {
            return baseUnit;
        }

        /**
         * Returns the description.
         *
         * @return the description, or null for none
         */
        public String getDescription() {
            return description;
        }

        /**
         * Returns the kind of meter.
         *
         * @return the kind
         */
        public Type getType() {
            return type;
        }
    }
}
