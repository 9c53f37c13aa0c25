/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Hands out notification connectors.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectorPool;

public interface INotificationConnectorPool extends IConnectorPool<INotificationConnection, INotificationConnector> {
}
