package org.braledex.services.context;

/** The context in which a request is handled; it holds nothing yet. */
public class Context {
}
