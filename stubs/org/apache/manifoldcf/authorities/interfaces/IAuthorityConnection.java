/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored authority connection.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnection;

public interface IAuthorityConnection extends IConnection {
}
