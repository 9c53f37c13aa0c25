/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a pool of repository connectors.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;

public final class RepositoryConnectorPoolFactory {
    private RepositoryConnectorPoolFactory() {
    }

    public static IRepositoryConnectorPool make(final IThreadContext threadContext) {
        return new IRepositoryConnectorPool() {
        };
    }
}
