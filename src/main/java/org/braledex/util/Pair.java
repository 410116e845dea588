package org.braledex.util;

/**
 * Two values held together.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public final class Pair<F, S> {

    private final F first;
    private final S second;

    /**
     * Pairs are made only through of; either value may be null and is held as given.
     */
    private Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair.
     *
     * @param first the first value
     * @param second the second value
     * @param <F> the type of the first value
     * @param <S> the type of the second value
     * @return the pair
     */
    public static <F, S> Pair<F, S> of(final F first, final S second) {
        return new Pair<>(first, second);
    }

    /**
     * Returns the first value.
     *
     * @return the first value
     */
    public F getFirst() {
        return first;
    }

    /**
     * Returns the second value.
     *
     * @return the second value
     */
    public S getSecond() {
        return second;
    }
}
