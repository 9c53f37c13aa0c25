/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a manager over the stored repository connections.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.crawler.system.Store;

public final class RepositoryConnectionManagerFactory {
    private RepositoryConnectionManagerFactory() {
    }

    public static IRepositoryConnectionManager make(final IThreadContext threadContext) {
        return name -> Store.loadConnection("repository", name);
    }
}
