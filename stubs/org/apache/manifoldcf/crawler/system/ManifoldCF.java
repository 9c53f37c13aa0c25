/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The crawler's setup calls and its command entry points, all over the in-memory Store.
 */
package org.apache.manifoldcf.crawler.system;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.manifoldcf.core.interfaces.Configuration;
import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;

public class ManifoldCF extends org.apache.manifoldcf.core.system.ManifoldCF {
    protected ManifoldCF() {
    }

    /** Empties the store, which stands for the database. */
    public static void createSystemDatabase(final IThreadContext threadContext) {
        Store.clear();
    }

    /** The store's tables exist once it is created, so there is nothing more to install. */
    public static void installTables(final IThreadContext threadContext) {
    }

    public static void installSystemTables(final IThreadContext threadContext) {
    }

    public static void registerThisAgent(final IThreadContext threadContext) {
        synchronized (Store.class) {
            Store.AGENTS.add(getProcessID());
        }
    }

    /** Registers the connectors and authorization domains listed in connectors.xml. */
    public static void reregisterAllConnectors(final IThreadContext threadContext) throws ManifoldCFException {
        File directory = getConfigDirectory();
        if (directory == null) {
            throw new ManifoldCFException("The environment is not initialized");
        }
        Store.readConnectors(new File(directory, "connectors.xml"));
    }

    /** Forgets the settings and everything stored. */
    public static void cleanUpEnvironment(final IThreadContext threadContext) {
        Store.clear();
        org.apache.manifoldcf.core.system.ManifoldCF.cleanUpEnvironment(threadContext);
    }

    /** One step of the agents over the store; the agents daemon calls it. */
    public static void crawlStep() {
        Store.crawlStep();
    }

    /** Nothing here ever takes the system down for maintenance. */
    public static boolean checkMaintenanceUnderway() {
        return false;
    }

    public static int executeReadCommand(final IThreadContext tc, final Configuration output, final String path,
            final Map<String, List<String>> queryParameters, final IAuthorizer authorizer) throws ManifoldCFException {
        return Commands.read(tc, output, path, queryParameters, authorizer);
    }

    public static int executeWriteCommand(final IThreadContext tc, final Configuration output, final String path,
            final Configuration input, final IAuthorizer authorizer) throws ManifoldCFException {
        return Commands.write(tc, output, path, input, authorizer);
    }

    public static int executePostCommand(final IThreadContext tc, final Configuration output, final String path,
            final Configuration input, final IAuthorizer authorizer) throws ManifoldCFException {
        return Commands.post(tc, output, path, input, authorizer);
    }

    public static int executeDeleteCommand(final IThreadContext tc, final Configuration output, final String path,
            final IAuthorizer authorizer) throws ManifoldCFException {
        return Commands.delete(tc, output, path, authorizer);
    }
}
