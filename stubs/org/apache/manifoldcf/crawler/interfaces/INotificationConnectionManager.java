/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads stored notification connections.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectionManager;

public interface INotificationConnectionManager extends IConnectionManager<INotificationConnection> {
}
