/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a pool of mapping connectors.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;

public final class MappingConnectorPoolFactory {
    private MappingConnectorPoolFactory() {
    }

    public static IMappingConnectorPool make(final IThreadContext threadContext) {
        return new IMappingConnectorPool() {
        };
    }
}
