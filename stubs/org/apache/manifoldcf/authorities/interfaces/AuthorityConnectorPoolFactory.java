/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a pool of authority connectors.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;

public final class AuthorityConnectorPoolFactory {
    private AuthorityConnectorPoolFactory() {
    }

    public static IAuthorityConnectorPool make(final IThreadContext threadContext) {
        return new IAuthorityConnectorPool() {
        };
    }
}
