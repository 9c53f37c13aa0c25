/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * What every kind of connection offers: its kind, connector class and configuration.
 */
package org.apache.manifoldcf.core.interfaces;

public interface IConnection {
    /** repository, output, transformation, authority, mapping or notification. */
    String getKind();

    String getClassName();

    ConfigParams getConfigParams();
}
