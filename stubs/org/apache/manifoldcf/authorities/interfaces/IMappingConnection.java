/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored mapping connection.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnection;

public interface IMappingConnection extends IConnection {
}
