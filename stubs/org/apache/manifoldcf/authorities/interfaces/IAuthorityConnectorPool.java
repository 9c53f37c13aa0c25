/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Hands out authority connectors.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectorPool;

public interface IAuthorityConnectorPool extends IConnectorPool<IAuthorityConnection, IAuthorityConnector> {
}
