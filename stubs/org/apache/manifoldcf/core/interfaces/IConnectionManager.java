/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads a stored connection of one kind by name; null when there is none.
 */
package org.apache.manifoldcf.core.interfaces;

public interface IConnectionManager<C extends IConnection> {
    C load(String name) throws ManifoldCFException;
}
