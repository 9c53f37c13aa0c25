/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The configuration hooks of repository connector classes.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.ConnectorFactory;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;

public final class RepositoryConnectorFactory extends ConnectorFactory {
    private RepositoryConnectorFactory() {
    }

    public static String[] getRelationshipTypes(final IThreadContext tc, final String className)
            throws ManifoldCFException {
        return ((IRepositoryConnector) connector(className)).getRelationshipTypes();
    }
}
