/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a manager over the stored transformation connections.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.crawler.system.Store;

public final class TransformationConnectionManagerFactory {
    private TransformationConnectionManagerFactory() {
    }

    public static ITransformationConnectionManager make(final IThreadContext threadContext) {
        return name -> Store.loadConnection("transformation", name);
    }
}
