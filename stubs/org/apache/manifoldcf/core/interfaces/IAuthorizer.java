/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Answers whether the caller holds a numbered capability (1 view connections, 2 view jobs,
 * 3 view reports, 4 edit connections, 5 edit jobs, 6 run jobs).
 */
package org.apache.manifoldcf.core.interfaces;

@FunctionalInterface
public interface IAuthorizer {
    boolean checkAllowed(IThreadContext threadContext, int capability) throws ManifoldCFException;
}
