/*
 * Unchecked, so setup failures propagate without throws clauses. The cause constructor keeps the
 * underlying error, such as a failed reflective construction.
 */
package com.elmetor.analytics.framework.exception;

/**
 * Analytics set-up failed: bad configuration, or a component that could not be built.
 */
public class InitializationException extends RuntimeException {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
