/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Hands out a connector for a connection: a new instance of its class, or null when that class is
 * not registered for the connection's kind in connectors.xml. Connectors hold no resources, so
 * release has nothing to give back.
 */
package org.apache.manifoldcf.core.interfaces;

import org.apache.manifoldcf.crawler.system.Store;

public interface IConnectorPool<C extends IConnection, K extends IConnector> {
    @SuppressWarnings("unchecked")
    default K grab(final C connection) throws ManifoldCFException {
        return (K) Store.instantiate(connection);
    }

    default void release(final C connection, final K connector) throws ManifoldCFException {
    }
}
