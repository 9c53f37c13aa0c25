/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored transformation connection.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnection;

public interface ITransformationConnection extends IConnection {
}
