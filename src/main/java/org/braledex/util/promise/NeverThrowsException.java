package org.braledex.util.promise;

/** The exception type of a promise that never fails: no instance of it can be made. */
public final class NeverThrowsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor is private and never called, so no instance exists and a promise of
     * this type can't fail.
     */
    private NeverThrowsException() {
    }
}
