/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored repository connection.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnection;

public interface IRepositoryConnection extends IConnection {
}
