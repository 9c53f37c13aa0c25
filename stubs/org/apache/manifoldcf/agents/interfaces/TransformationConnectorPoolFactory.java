/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a pool of transformation connectors.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;

public final class TransformationConnectorPoolFactory {
    private TransformationConnectorPoolFactory() {
    }

    public static ITransformationConnectorPool make(final IThreadContext threadContext) {
        return new ITransformationConnectorPool() {
        };
    }
}
