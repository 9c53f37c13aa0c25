/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads stored repository connections.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectionManager;

public interface IRepositoryConnectionManager extends IConnectionManager<IRepositoryConnection> {
}
