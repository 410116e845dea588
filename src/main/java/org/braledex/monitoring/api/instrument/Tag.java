package org.braledex.monitoring.api.instrument;

/** A key and a value that tell one meter of a name from another. */
public final class Tag {

    private final String key;
    private final String value;

    /**
     * Tags are made only through of.
     */
    private Tag(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Creates a tag.
     *
     * @param key the key
     * @param value the value
     * @return the tag
     */
    public static Tag of(final String key, final String value) {
        // Each call makes a new tag; neither key nor value is checked, so a null one is kept as it
        // is.
        return new Tag(key, value);
    }

    /**
     * Returns the key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }
}
