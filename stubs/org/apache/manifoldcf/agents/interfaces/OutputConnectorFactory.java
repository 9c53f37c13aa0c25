/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The configuration hooks of output connector classes.
 */
package org.apache.manifoldcf.agents.interfaces;

import org.apache.manifoldcf.core.interfaces.ConnectorFactory;

public final class OutputConnectorFactory extends ConnectorFactory {
    private OutputConnectorFactory() {
    }
}
