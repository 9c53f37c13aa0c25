/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A transformation connector.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnector;

public interface ITransformationConnector extends IConnector {}
