/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A mapping connector.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnector;

public interface IMappingConnector extends IConnector {}
