/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored notification connection.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnection;

public interface INotificationConnection extends IConnection {
}
