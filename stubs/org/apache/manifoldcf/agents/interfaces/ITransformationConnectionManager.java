/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads stored transformation connections.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectionManager;

public interface ITransformationConnectionManager extends IConnectionManager<ITransformationConnection> {
}
