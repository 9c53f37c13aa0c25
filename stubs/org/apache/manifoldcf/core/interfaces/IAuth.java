/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Checks API logins and the capabilities of a user.
 */
package org.apache.manifoldcf.core.interfaces;

public interface IAuth {
    boolean verifyAPILogin(String userId, String password) throws ManifoldCFException;

    boolean checkCapability(String userId, int capability) throws ManifoldCFException;
}
