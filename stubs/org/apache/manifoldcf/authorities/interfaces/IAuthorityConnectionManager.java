/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads stored authority connections.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnectionManager;

public interface IAuthorityConnectionManager extends IConnectionManager<IAuthorityConnection> {
}
