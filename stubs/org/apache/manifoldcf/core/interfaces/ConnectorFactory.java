/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The configuration hooks of a connector class named in connectors.xml, called without a stored
 * connection; a class that connectors.xml does not name is refused.
 */
package org.apache.manifoldcf.core.interfaces;

import java.util.List;
import java.util.Locale;

import org.apache.manifoldcf.crawler.system.Store;

public class ConnectorFactory {
    protected ConnectorFactory() {
    }

    protected static IConnector connector(final String className) throws ManifoldCFException {
        if (!Store.isInstalled(className)) {
            throw new ManifoldCFException("Connector class '" + className + "' is not installed");
        }
        return Store.newConnector(className);
    }

    public static void viewConfiguration(final IThreadContext tc, final String className, final IHTTPOutput out,
            final Locale locale, final ConfigParams parameters) throws ManifoldCFException {
        connector(className).viewConfiguration(tc, out, locale, parameters);
    }

    public static void outputConfigurationHeader(final IThreadContext tc, final String className,
            final IHTTPOutput out, final Locale locale, final ConfigParams parameters, final List<String> tabs)
            throws ManifoldCFException {
        connector(className).outputConfigurationHeader(tc, out, locale, parameters, tabs);
    }

    public static void outputConfigurationBody(final IThreadContext tc, final String className,
            final IHTTPOutput out, final Locale locale, final ConfigParams parameters, final String tabName)
            throws ManifoldCFException {
        connector(className).outputConfigurationBody(tc, out, locale, parameters, tabName);
    }

    public static String processConfigurationPost(final IThreadContext tc, final String className,
            final IPostParameters postParameters, final Locale locale, final ConfigParams parameters)
            throws ManifoldCFException {
        return connector(className).processConfigurationPost(tc, postParameters, locale, parameters);
    }
}
