/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Hands out a new thread context on each call.
 */
package org.apache.manifoldcf.core.interfaces;

public final class ThreadContextFactory {
    private ThreadContextFactory() {
    }

    public static IThreadContext make() {
        return new IThreadContext() {
        };
    }
}
