/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A authority connector.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnector;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;

public interface IAuthorityConnector extends IConnector {
    /** The access tokens this connection gives the user. */
    java.util.List<String> getAccessTokens(String userName) throws ManifoldCFException;
}
