/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a manager over the stored authority connections.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.crawler.system.Store;

public final class AuthorityConnectionManagerFactory {
    private AuthorityConnectionManagerFactory() {
    }

    public static IAuthorityConnectionManager make(final IThreadContext threadContext) {
        return name -> Store.loadConnection("authority", name);
    }
}
