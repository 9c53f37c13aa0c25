/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads stored mapping connections.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectionManager;

public interface IMappingConnectionManager extends IConnectionManager<IMappingConnection> {
}
