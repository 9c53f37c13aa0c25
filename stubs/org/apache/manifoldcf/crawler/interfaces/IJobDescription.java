/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored job: its repository connection and specification, its pipeline stages and its
 * notifications, each stage with its own specification.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.Specification;

public interface IJobDescription {
    String getConnectionName();
    Specification getSpecification();
    int countPipelineStages();
    String getPipelineStageConnectionName(int index);
    boolean getPipelineStageIsOutputConnection(int index);
    Specification getPipelineStageSpecification(int index);
    int countNotifications();
    String getNotificationConnectionName(int index);
    Specification getNotificationSpecification(int index);
}
