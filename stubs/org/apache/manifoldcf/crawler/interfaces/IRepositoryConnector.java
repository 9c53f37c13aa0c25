/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A repository connector.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnector;

public interface IRepositoryConnector extends IConnector {
    /** The kinds of link between documents that the connector finds. */
    String[] getRelationshipTypes();
}
