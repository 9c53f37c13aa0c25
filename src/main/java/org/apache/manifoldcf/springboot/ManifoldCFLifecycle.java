/*
 * Boots an embedded ManifoldCF environment when the Spring context starts and shuts it down when
 * the context stops. start() prepares the home directory and config files, then runs the
 * ManifoldCF setup calls on one thread context. It then launches the agents daemon on its own
 * thread. stop() signals that daemon, waits for it and cleans up the environment.
 * ManifoldCFHealthIndicator reads the running flag through isRunning() and the daemon thread
 * through isDaemonAlive().
 */
package org.apache.manifoldcf.springboot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.manifoldcf.agents.system.AgentsDaemon;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ThreadContextFactory;
import org.apache.manifoldcf.crawler.system.ManifoldCF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class ManifoldCFLifecycle implements SmartLifecycle {
    private static final Logger LOG = LoggerFactory.getLogger(ManifoldCFLifecycle.class);

    private final boolean bootstrapEnabled;
    private final File homeDir;
    /**
     * Guards start() and stop() so each body runs once per transition; it is set before the
     * bootstrap work and reset if that work fails.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private AgentsDaemon agentsDaemon;
    private Thread agentsDaemonThread;

    public ManifoldCFLifecycle(
            @Value("${manifoldcf.bootstrap.enabled:true}") final boolean bootstrapEnabled,
            @Value("${manifoldcf.home:.}") final String homePath) {
        this.bootstrapEnabled = bootstrapEnabled;
        // The default "." resolves against the process working directory.
        this.homeDir = new File(homePath);
    }

    @Override
    public void start() {
        if (!bootstrapEnabled || !running.compareAndSet(false, true)) {
            return;
        }

        boolean initialized = false;
        try {
            // A failed mkdirs only logs a warning, and start() carries on.
            if (!homeDir.exists() && !homeDir.mkdirs()) {
                LOG.warn("Could not create manifoldcf.home directory: {}", homeDir.getAbsolutePath());
            }

            // A config file path already set as a system property wins; otherwise properties.xml
            // under the home directory is used and published as that property.
            String configFile = System.getProperty("org.apache.manifoldcf.configfile");
            if (configFile == null) {
                File propsFile = new File(homeDir, "properties.xml");
                configFile = propsFile.getPath();
                System.setProperty("org.apache.manifoldcf.configfile", configFile);
            }
            // Bundled defaults are copied only when the target file is missing, so edited files in
            // the home directory survive restarts.
            ensureResourceCopied("/properties.xml", new File(configFile));
            ensureResourceCopied("/connectors.xml", new File(homeDir, "connectors.xml"));

            if (System.getProperty("org.apache.manifoldcf.logconfigfile") == null) {
                File logFile = new File(homeDir, "logging.xml");
                System.setProperty("org.apache.manifoldcf.logconfigfile", logFile.getPath());
            }
            ensureResourceCopied("/logging.xml", new File(System.getProperty("org.apache.manifoldcf.logconfigfile")));

            IThreadContext tc = ThreadContextFactory.make();
            ManifoldCF.initializeEnvironment(tc);
            initialized = true;
            ManifoldCF.createSystemDatabase(tc);
            ManifoldCF.installTables(tc);
            ManifoldCF.installSystemTables(tc);
            ManifoldCF.registerThisAgent(tc);
            ManifoldCF.reregisterAllConnectors(tc);
            // Clears the shutdown signal that stop() asserts, so that signal is not left set when
            // the new daemon begins.
            AgentsDaemon.clearAgentsShutdownSignal(tc);

            agentsDaemon = new AgentsDaemon(ManifoldCF.getProcessID());
            // runAgents and then stopAgents run on this thread with a thread context made here. An
            // exception is only logged and ends the thread, after which isDaemonAlive() turns
            // false and health reports down.
            agentsDaemonThread = new Thread(() -> {
                try {
                    IThreadContext daemonTc = ThreadContextFactory.make();
                    agentsDaemon.runAgents(daemonTc);
                    agentsDaemon.stopAgents(daemonTc);
                } catch (Exception e) {
                    LOG.error("ManifoldCF AgentsDaemon terminated with error", e);
                }
            }, "AgentsDaemonThread");
            agentsDaemonThread.start();
            LOG.info("ManifoldCF AgentsDaemon started (home={})", homeDir.getAbsolutePath());
        } catch (Exception e) {
            // Resetting the flag lets a later start() retry, and stop() then returns early, so an
            // environment that came up before the failure is cleaned up here.
            if (initialized) {
                ManifoldCF.cleanUpEnvironment(ThreadContextFactory.make());
            }
            running.set(false);
            throw new IllegalStateException("Failed to bootstrap ManifoldCF environment", e);
        }
    }

    @Override
    public void stop() {
        // Only one caller, and only after a successful start(), gets past this check; with
        // bootstrap disabled stop() does nothing.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        IThreadContext tc = ThreadContextFactory.make();
        try {
            if (agentsDaemonThread != null) {
                AgentsDaemon.assertAgentsShutdownSignal(tc);
                // Waits at most 30 seconds; the thread reference is dropped even if the daemon is
                // still running.
                agentsDaemonThread.join(30000L);
                agentsDaemonThread = null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the cleanup in finally still runs.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Error while stopping ManifoldCF AgentsDaemon", e);
        } finally {
            // Runs whenever this call cleared the running flag, even if signalling or joining
            // failed.
            ManifoldCF.cleanUpEnvironment(tc);
            LOG.info("ManifoldCF environment stopped cleanly");
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    public boolean isBootstrapEnabled() {
        return bootstrapEnabled;
    }

    public boolean isDaemonAlive() {
        // False before start() and after a stop() that reached the join, because the thread field
        // is null then.
        return agentsDaemonThread != null && agentsDaemonThread.isAlive();
    }

    private void ensureResourceCopied(final String resourceName, final File targetFile) throws Exception {
        // Existing files are never overwritten.
        if (targetFile.exists()) {
            return;
        }

        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (InputStream is = getClass().getResourceAsStream(resourceName);
             FileOutputStream os = new FileOutputStream(targetFile)) {
            // If the resource is absent, the output stream has already created the target, so an
            // empty file is left and later calls keep it.
            if (is != null) {
                is.transferTo(os);
            }
        }
    }
}
