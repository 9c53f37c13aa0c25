/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The agents daemon: runAgents takes one crawl step of the in-memory store every interval
 * (properties.xml org.apache.manifoldcf.agents.interval, milliseconds, default 1000) until the
 * shutdown signal is asserted.
 */
package org.apache.manifoldcf.agents.system;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.apache.manifoldcf.crawler.system.ManifoldCF;

public class AgentsDaemon {
    private static volatile boolean shutdownSignal;

    private final String processID;

    public AgentsDaemon(final String processID) {
        this.processID = processID;
    }

    public static void clearAgentsShutdownSignal(final IThreadContext threadContext) {
        shutdownSignal = false;
    }

    public static void assertAgentsShutdownSignal(final IThreadContext threadContext) {
        shutdownSignal = true;
    }

    public void runAgents(final IThreadContext threadContext) throws ManifoldCFException {
        String setting = ManifoldCF.getProperty("org.apache.manifoldcf.agents.interval");
        long interval = setting != null ? Long.parseLong(setting.trim()) : 1000L;
        while (!shutdownSignal) {
            ManifoldCF.crawlStep();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ManifoldCFException("Agents of process " + processID + " interrupted", e);
            }
        }
    }

    /** The daemon holds nothing that outlives runAgents. */
    public void stopAgents(final IThreadContext threadContext) {
    }
}
