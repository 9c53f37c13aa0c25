/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Hands out transformation connectors.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectorPool;

public interface ITransformationConnectorPool extends IConnectorPool<ITransformationConnection, ITransformationConnector> {
}
