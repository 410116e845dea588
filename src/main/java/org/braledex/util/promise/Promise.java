package org.braledex.util.promise;

/**
 * The result of an operation. This promise is made with its value, so it never waits.
 *
 * @param <V> the type of the value
 * @param <E> the type of the exception the operation may fail with
 */
public final class Promise<V, E extends Exception> {

    private final V value;

    /**
     * Creates a promise that already holds its value.
     *
     * @param value the value
     */
    public Promise(final V value) {
        // The value is held as given, null included; get() answers it at once and never throws.
        this.value = value;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public V get() {
        return value;
    }
}
