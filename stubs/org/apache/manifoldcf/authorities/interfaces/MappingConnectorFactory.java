/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The configuration hooks of mapping connector classes.
 */
package org.apache.manifoldcf.authorities.interfaces;

import org.apache.manifoldcf.core.interfaces.ConnectorFactory;

public final class MappingConnectorFactory extends ConnectorFactory {
    private MappingConnectorFactory() {
    }
}
