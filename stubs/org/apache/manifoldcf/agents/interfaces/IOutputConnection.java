/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored output connection.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnection;

public interface IOutputConnection extends IConnection {
}
