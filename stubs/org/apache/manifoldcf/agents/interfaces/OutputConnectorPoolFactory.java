/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a pool of output connectors.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;

public final class OutputConnectorPoolFactory {
    private OutputConnectorPoolFactory() {
    }

    public static IOutputConnectorPool make(final IThreadContext threadContext) {
        return new IOutputConnectorPool() {
        };
    }
}
