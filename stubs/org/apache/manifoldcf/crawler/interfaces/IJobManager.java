/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Loads stored jobs.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.ManifoldCFException;

public interface IJobManager {
    /** The stored job, or null when there is none. */
    IJobDescription load(Long id, boolean readOnly) throws ManifoldCFException;
}
