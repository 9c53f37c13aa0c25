/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The checked error that every host call may throw.
 */
package org.apache.manifoldcf.core.interfaces;

public class ManifoldCFException extends Exception {
    public ManifoldCFException(final String message) {
        super(message);
    }

    public ManifoldCFException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
